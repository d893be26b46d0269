/*
 * Names the int state codes reported for a SyncE device as static final ints, which are compared
 * with == or used in a switch.
 */
package com.garvaren.android.sdk.swig;

public final class TentacleDeviceStateSyncE {
  public final static int TentacleDeviceStateSyncEPowerOff = 0;
  public final static int TentacleDeviceStateSyncEStartup = 1;
  public final static int TentacleDeviceStateSyncEStandby = 2;
  public final static int TentacleDeviceStateSyncEUnplugged = 3;
  public final static int TentacleDeviceStateSyncEGeneratingTimecode = 4;
  public final static int TentacleDeviceStateSyncEReadingTimecode = 5;
  public final static int TentacleDeviceStateSyncEStopped = 6;
  /**
   * Codes 7 and 10 to 13 have no name here, so a switch over these states needs a default branch.
   */
  public final static int TentacleDeviceStateSyncEFpsDetect = 8;
  public final static int TentacleDeviceStateSyncEWirelessSync = 9;
  public final static int TentacleDeviceStateSyncESleep = 14;
  public final static int TentacleDeviceStateSyncELinkMode = 15;
}
