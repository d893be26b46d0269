/*
 * Timebar display modes as int codes; the ordinary modes are 0 to 4.
 */
package com.garvaren.android.sdk.swig;

public final class TentacleTimebarMode {
  public final static int TentacleTimebarModeTimecode = 0;
  public final static int TentacleTimebarModeTimer = 1;
  public final static int TentacleTimebarModeStopwatch = 2;
  public final static int TentacleTimebarModeMessage = 3;
  public final static int TentacleTimebarModeSlate = 4;
  /**
   * Codes 251 to 254 sit just under 255, far from 0 to 4, so a range check for the ordinary modes
   * excludes them.
   */
  public final static int TentacleTimebarModeSlateCalibration = 251;
  public final static int TentacleTimebarModeRaw = 252;
  public final static int TentacleTimebarModeBrightness = 253;
  public final static int TentacleTimebarModeMenu = 254;
}
