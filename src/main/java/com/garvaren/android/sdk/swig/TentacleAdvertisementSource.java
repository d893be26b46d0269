/*
 * Named int constants in a final holder class: Bluetooth is 0, MIDI is 1.
 */
package com.garvaren.android.sdk.swig;

public final class TentacleAdvertisementSource {
  public final static int TentacleAdvertisementSourceBluetooth = 0;
  public final static int TentacleAdvertisementSourceMIDI = 1;
}
