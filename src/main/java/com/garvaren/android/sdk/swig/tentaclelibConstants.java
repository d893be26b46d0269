/*
 * Shared sizes, time thresholds and frame rates, available unqualified in tentaclelib because it
 * implements this interface.
 */
package com.garvaren.android.sdk.swig;

public interface tentaclelibConstants {
  public final static int TENTACLE_ADVERTISEMENT_IDENTIFIER_LENGTH_MAX = 37;
  public final static int TENTACLE_ADVERTISEMENT_NAME_LENGTH_MAX = 16;
  public final static int TENTACLE_ADVERTISEMENT_STRING_LENGTH = 104;
  public final static double TENTACLE_DEVICE_DISAPPEARED_THRESHOLD = 10.0;
  public final static int TENTACLE_DEVICE_RSSI_CACHE_SIZE_MAX = 5;
  public final static int TENTACLE_DEVICE_TIMECODE_CACHE_SIZE_MAX = 10;
  public final static double TENTACLE_DEVICE_UNAVAILABLE_THRESHOLD = 600.0;
  /**
   * These are 24000/1001 and 30000/1001 as doubles; for example, 30000 / 1001 = 29.97002997...
   */
  public final static double TENTACLE_FPS_23_98 = 23.976023976023978;
  public final static double TENTACLE_FPS_29_97 = 29.97002997002997;
  /**
   * Multiplying seconds by this gives microseconds: 1.5 s × 1000000.0 = 1,500,000.
   */
  public final static double TENTACLE_MICROSECONDS_PER_SECOND = 1000000.0;
  public final static int TENTACLE_TIMECODE_STRING_LENGTH = 35;
}
