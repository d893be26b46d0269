/*
 * Names the int state codes reported for a TrackE device as static final ints, compared with == or
 * used in a switch. The ordinary states run 0 to 16, and the SD and error states start at 128. Any
 * other int that arrives matches no name, so a switch needs a default branch.
 */
package com.garvaren.android.sdk.swig;

public final class TentacleDeviceStateTrackE {
  public final static int TentacleDeviceStateTrackEPowerOff = 0;
  public final static int TentacleDeviceStateTrackEStartup = 1;
  public final static int TentacleDeviceStateTrackEStandby = 2;
  public final static int TentacleDeviceStateTrackEReady = 3;
  public final static int TentacleDeviceStateTrackERecording = 4;
  public final static int TentacleDeviceStateTrackEPlayback = 5;
  public final static int TentacleDeviceStateTrackEReadTc = 6;
  public final static int TentacleDeviceStateTrackEWirelessSync = 7;
  public final static int TentacleDeviceStateTrackESdCardCheck = 8;
  public final static int TentacleDeviceStateTrackESdCardFormatting = 9;
  public final static int TentacleDeviceStateTrackESdCardSpeedTest = 10;
  public final static int TentacleDeviceStateTrackESdCardReaderMode = 11;
  public final static int TentacleDeviceStateTrackESdCardFull = 12;
  public final static int TentacleDeviceStateTrackEBleFileTransfer = 13;
  public final static int TentacleDeviceStateTrackEUsbAudioInterface = 14;
  public final static int TentacleDeviceStateTrackELinkMode = 15;
  public final static int TentacleDeviceStateTrackESleep = 16;
  /**
   * From 128 on, every value has bit 7 set (128 = 0x80, 145 = 0x91), and none of 0 to 16 does. So
   * (state & 0x80) != 0 holds for exactly the codes named from here down.
   */
  public final static int TentacleDeviceStateTrackENoSd = 128;
  public final static int TentacleDeviceStateTrackESdWrongFormat = 129;
  public final static int TentacleDeviceStateTrackESdReadWriteError = 130;
  public final static int TentacleDeviceStateTrackESdIncompatibleError = 131;
  public final static int TentacleDeviceStateTrackESdIndexError = 132;
  public final static int TentacleDeviceStateTrackESdUnknownError = 133;
  public final static int TentacleDeviceStateTrackESdCardNotReadyError = 134;
  public final static int TentacleDeviceStateTrackECodecCommunicationError = 144;
  public final static int TentacleDeviceStateTrackERecordingError = 145;
}
