/*
 * Named int constants 0 to 3 for four audio level modes: mic, line, custom and auto mic.
 */
package com.garvaren.android.sdk.swig;

public final class TentacleAudioLevel {
  public final static int TentacleAudioLevelMic = 0;
  public final static int TentacleAudioLevelLine = 1;
  public final static int TentacleAudioLevelCustom = 2;
  public final static int TentacleAudioLevelAutoMic = 3;
}
