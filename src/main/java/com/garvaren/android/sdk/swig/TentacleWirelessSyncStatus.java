/*
 * Wireless sync progress as ints: 0 not started, 1 started, then 2 failed or 3 success as the end
 * results.
 */
package com.garvaren.android.sdk.swig;

public final class TentacleWirelessSyncStatus {
  public final static int TentacleWirelessSyncStatusNotStarted = 0;
  public final static int TentacleWirelessSyncStatusStarted = 1;
  public final static int TentacleWirelessSyncStatusFailed = 2;
  public final static int TentacleWirelessSyncStatusSuccess = 3;
}
