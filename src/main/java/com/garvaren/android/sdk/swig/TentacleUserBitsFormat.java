/*
 * User-bits format codes; the date layouts are 33 to 38, and Fixed (16) and FromSource (128)
 * follow them, so declaration order is not numeric order.
 */
package com.garvaren.android.sdk.swig;

public final class TentacleUserBitsFormat {
  public final static int TentacleUserBitsFormatDDMMYY = 33;
  public final static int TentacleUserBitsFormatMMDDYY = 34;
  public final static int TentacleUserBitsFormatDDMMYYYY = 35;
  public final static int TentacleUserBitsFormatMMDDYYYY = 36;
  public final static int TentacleUserBitsFormatYYMMDD = 37;
  public final static int TentacleUserBitsFormatYYYYMMDD = 38;
  public final static int TentacleUserBitsFormatFixed = 16;
  public final static int TentacleUserBitsFormatFromSource = 128;
}
