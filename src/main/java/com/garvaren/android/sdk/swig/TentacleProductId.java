/*
 * Int product codes 0 to 4; TentacleAdvertisementInit takes the product as a byte, so these are
 * cast with (byte).
 */
package com.garvaren.android.sdk.swig;

public final class TentacleProductId {
  public final static int TentacleProductIdGeneric = 0;
  public final static int TentacleProductIdSyncE = 1;
  public final static int TentacleProductIdTrackE = 2;
  public final static int TentacleProductIdTimebar = 3;
  public final static int TentacleProductIdTrackE2 = 4;
}
