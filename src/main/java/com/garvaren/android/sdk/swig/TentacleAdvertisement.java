/*
 * Java handle over one native advertisement record, holding its address and an ownership flag. The
 * no-argument constructor allocates the record through tentaclelibJNI and owns it, while the
 * address constructor owns it only when told to. delete frees an owned record once and zeroes the
 * address, finalize calls delete as a fallback, and swigRelease hands the address out while giving
 * up ownership. Each accessor forwards the stored address and this wrapper to one tentaclelibJNI
 * call, so values live natively; timecode and userBits come back as non-owning wrappers.
 */
package com.garvaren.android.sdk.swig;

public class TentacleAdvertisement {
  /**
   * Native address; 0 means none, and it is also the value delete leaves behind. Because it is
   * transient, it is not written by Java serialization.
   */
  private transient long swigCPtr;
  /**
   * When true, delete frees the native record. It is true after the no-argument constructor and
   * false for wrappers built by TentacleDevice.getAdvertisement, so those never free the record
   * they view.
   */
  protected transient boolean swigCMemOwn;

  /**
   * Keeps cPtr as given, with no allocation, and records whether this wrapper is responsible for
   * freeing it.
   */
  public TentacleAdvertisement(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Allocates a fresh native record and owns it, so it is freed by delete, or by finalize if
   * delete is never called.
   */
  public TentacleAdvertisement() {
    this(tentaclelibJNI.new_TentacleAdvertisement(), true);
  }

  /**
   * Null-safe address lookup used by setters that take this type; null maps to 0.
   */
  public static long getCPtr(TentacleAdvertisement obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Moves ownership to the caller. For example, if obj owns address P, the call returns P, obj is
   * left with address 0, and the record is not freed. A null argument returns 0.
   */
  public static long swigRelease(TentacleAdvertisement obj) {
    long ptr = 0;
    if (obj != null) {
      // A borrowed wrapper cannot hand out an address as if it owned it, so this throws instead.
      if (!obj.swigCMemOwn) {
        throw new RuntimeException("Cannot release ownership as memory is not owned");
      }
      ptr = obj.swigCPtr;
      // The flag is cleared before delete, so delete only zeroes the pointer and skips the native
      // free.
      obj.swigCMemOwn = false;
      obj.delete();
    }
    return ptr;
  }

  /**
   * Fallback cleanup during garbage collection. If delete already ran, the address is 0 and this
   * call does nothing.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void finalize() {
    delete();
  }

  /**
   * Idempotent: the first call frees an owned record and zeroes the address, and later calls see 0
   * and return. synchronized keeps an explicit call and finalize from both freeing the same
   * record.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is dropped before the native free, so a repeat call cannot reach the free a
        // second time.
        swigCMemOwn = false;
        tentaclelibJNI.delete_TentacleAdvertisement(swigCPtr);
      }
      // Zeroed even when not owned, so a borrowed wrapper also stops using the address after
      // delete.
      swigCPtr = 0;
    }
  }

  /**
   * Each accessor in this class reads or writes one native field on every call. Nothing is cached
   * in Java, so a get always reflects the current native value.
   */
  public void setValid(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_valid_set(swigCPtr, this, value);
  }

  public boolean getValid() {
    return tentaclelibJNI.TentacleAdvertisement_valid_get(swigCPtr, this);
  }

  /**
   * The value travels as a Java short, range -32768 to 32767; there is no range check on the Java
   * side.
   */
  public void setVersion(short value) {
    tentaclelibJNI.TentacleAdvertisement_version_set(swigCPtr, this, value);
  }

  public short getVersion() {
    return tentaclelibJNI.TentacleAdvertisement_version_get(swigCPtr, this);
  }

  public void setPacketType(int value) {
    tentaclelibJNI.TentacleAdvertisement_packetType_set(swigCPtr, this, value);
  }

  public int getPacketType() {
    return tentaclelibJNI.TentacleAdvertisement_packetType_get(swigCPtr, this);
  }

  public void setProductId(int value) {
    tentaclelibJNI.TentacleAdvertisement_productId_set(swigCPtr, this, value);
  }

  public int getProductId() {
    return tentaclelibJNI.TentacleAdvertisement_productId_get(swigCPtr, this);
  }

  public void setIcon(short value) {
    tentaclelibJNI.TentacleAdvertisement_icon_set(swigCPtr, this, value);
  }

  public short getIcon() {
    return tentaclelibJNI.TentacleAdvertisement_icon_get(swigCPtr, this);
  }

  public void setLinkMode(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_linkMode_set(swigCPtr, this, value);
  }

  public boolean getLinkMode() {
    return tentaclelibJNI.TentacleAdvertisement_linkMode_get(swigCPtr, this);
  }

  /**
   * Any int passes through unchecked, as with the other int fields here.
   */
  public void setWirelessSyncStatus(int value) {
    tentaclelibJNI.TentacleAdvertisement_wirelessSyncStatus_set(swigCPtr, this, value);
  }

  public int getWirelessSyncStatus() {
    return tentaclelibJNI.TentacleAdvertisement_wirelessSyncStatus_get(swigCPtr, this);
  }

  public void setWirelessSyncUpdateFlag(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_wirelessSyncUpdateFlag_set(swigCPtr, this, value);
  }

  public boolean getWirelessSyncUpdateFlag() {
    return tentaclelibJNI.TentacleAdvertisement_wirelessSyncUpdateFlag_get(swigCPtr, this);
  }

  public void setSyncPrimaryCapable(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_syncPrimaryCapable_set(swigCPtr, this, value);
  }

  public boolean getSyncPrimaryCapable() {
    return tentaclelibJNI.TentacleAdvertisement_syncPrimaryCapable_get(swigCPtr, this);
  }

  public void setLegacySyncEHardware(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_legacySyncEHardware_set(swigCPtr, this, value);
  }

  public boolean getLegacySyncEHardware() {
    return tentaclelibJNI.TentacleAdvertisement_legacySyncEHardware_get(swigCPtr, this);
  }

  /**
   * Any int passes through unchecked; TentacleAdvertisementSource defines named ints 0 and 1.
   */
  public void setSource(int value) {
    tentaclelibJNI.TentacleAdvertisement_source_set(swigCPtr, this, value);
  }

  public int getSource() {
    return tentaclelibJNI.TentacleAdvertisement_source_get(swigCPtr, this);
  }

  /**
   * The string is handed straight to tentaclelibJNI; there is no Java-side length or null check.
   */
  public void setIdentifier(String value) {
    tentaclelibJNI.TentacleAdvertisement_identifier_set(swigCPtr, this, value);
  }

  public String getIdentifier() {
    return tentaclelibJNI.TentacleAdvertisement_identifier_get(swigCPtr, this);
  }

  /**
   * Held as a separate native field; setIdentifier above does not change it.
   */
  public void setIdentifierLength(int value) {
    tentaclelibJNI.TentacleAdvertisement_identifierLength_set(swigCPtr, this, value);
  }

  public int getIdentifierLength() {
    return tentaclelibJNI.TentacleAdvertisement_identifierLength_get(swigCPtr, this);
  }

  /**
   * Passes the value's native address via getCPtr, so a null value sends address 0, along with the
   * wrapper itself.
   */
  public void setTimecode(TentacleTimecode value) {
    tentaclelibJNI.TentacleAdvertisement_timecode_set(swigCPtr, this, TentacleTimecode.getCPtr(value), value);
  }

  /**
   * Returns null for address 0; otherwise it returns a new non-owning wrapper each call. Two calls
   * give distinct Java objects over the same address, and deleting either one frees nothing.
   */
  public TentacleTimecode getTimecode() {
    long cPtr = tentaclelibJNI.TentacleAdvertisement_timecode_get(swigCPtr, this);
    return (cPtr == 0) ? null : new TentacleTimecode(cPtr, false);
  }

  public void setDropFrame(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_dropFrame_set(swigCPtr, this, value);
  }

  public boolean getDropFrame() {
    return tentaclelibJNI.TentacleAdvertisement_dropFrame_get(swigCPtr, this);
  }

  public void setFrameRateInt(int value) {
    tentaclelibJNI.TentacleAdvertisement_frameRateInt_set(swigCPtr, this, value);
  }

  public int getFrameRateInt() {
    return tentaclelibJNI.TentacleAdvertisement_frameRateInt_get(swigCPtr, this);
  }

  public void setNtsc(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_ntsc_set(swigCPtr, this, value);
  }

  public boolean getNtsc() {
    return tentaclelibJNI.TentacleAdvertisement_ntsc_get(swigCPtr, this);
  }

  /**
   * Same pattern as setTimecode: a null value sends address 0.
   */
  public void setUserBits(TentacleAdvertisementUserBits value) {
    tentaclelibJNI.TentacleAdvertisement_userBits_set(swigCPtr, this, TentacleAdvertisementUserBits.getCPtr(value), value);
  }

  /**
   * Non-owning like getTimecode: the returned wrapper's delete only zeroes its own pointer.
   */
  public TentacleAdvertisementUserBits getUserBits() {
    long cPtr = tentaclelibJNI.TentacleAdvertisement_userBits_get(swigCPtr, this);
    return (cPtr == 0) ? null : new TentacleAdvertisementUserBits(cPtr, false);
  }

  /**
   * Unchecked int; TentacleAudioLevel defines named ints 0 to 3.
   */
  public void setAudioLevel(int value) {
    tentaclelibJNI.TentacleAdvertisement_audioLevel_set(swigCPtr, this, value);
  }

  public int getAudioLevel() {
    return tentaclelibJNI.TentacleAdvertisement_audioLevel_get(swigCPtr, this);
  }

  public void setGreenMode(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_greenMode_set(swigCPtr, this, value);
  }

  public boolean getGreenMode() {
    return tentaclelibJNI.TentacleAdvertisement_greenMode_get(swigCPtr, this);
  }

  /**
   * Carried as a Java byte, range -128 to 127.
   */
  public void setAudioInputPeakLevel0(byte value) {
    tentaclelibJNI.TentacleAdvertisement_audioInputPeakLevel0_set(swigCPtr, this, value);
  }

  public byte getAudioInputPeakLevel0() {
    return tentaclelibJNI.TentacleAdvertisement_audioInputPeakLevel0_get(swigCPtr, this);
  }

  public void setAudioInputPeakLevel1(byte value) {
    tentaclelibJNI.TentacleAdvertisement_audioInputPeakLevel1_set(swigCPtr, this, value);
  }

  public byte getAudioInputPeakLevel1() {
    return tentaclelibJNI.TentacleAdvertisement_audioInputPeakLevel1_get(swigCPtr, this);
  }

  public void setClippedChannel0(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_clippedChannel0_set(swigCPtr, this, value);
  }

  public boolean getClippedChannel0() {
    return tentaclelibJNI.TentacleAdvertisement_clippedChannel0_get(swigCPtr, this);
  }

  public void setClippedChannel1(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_clippedChannel1_set(swigCPtr, this, value);
  }

  public boolean getClippedChannel1() {
    return tentaclelibJNI.TentacleAdvertisement_clippedChannel1_get(swigCPtr, this);
  }

  public void setAudioMediaIndex(int value) {
    tentaclelibJNI.TentacleAdvertisement_audioMediaIndex_set(swigCPtr, this, value);
  }

  public int getAudioMediaIndex() {
    return tentaclelibJNI.TentacleAdvertisement_audioMediaIndex_get(swigCPtr, this);
  }

  /**
   * Carried as a signed 64-bit Java long.
   */
  public void setAudioRecordingTime(long value) {
    tentaclelibJNI.TentacleAdvertisement_audioRecordingTime_set(swigCPtr, this, value);
  }

  public long getAudioRecordingTime() {
    return tentaclelibJNI.TentacleAdvertisement_audioRecordingTime_get(swigCPtr, this);
  }

  /**
   * Carried as a Java short with no range check.
   */
  public void setBattery(short value) {
    tentaclelibJNI.TentacleAdvertisement_battery_set(swigCPtr, this, value);
  }

  public short getBattery() {
    return tentaclelibJNI.TentacleAdvertisement_battery_get(swigCPtr, this);
  }

  public void setCharging(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_charging_set(swigCPtr, this, value);
  }

  public boolean getCharging() {
    return tentaclelibJNI.TentacleAdvertisement_charging_get(swigCPtr, this);
  }

  public void setRemainingRecordTime(short value) {
    tentaclelibJNI.TentacleAdvertisement_remainingRecordTime_set(swigCPtr, this, value);
  }

  public short getRemainingRecordTime() {
    return tentaclelibJNI.TentacleAdvertisement_remainingRecordTime_get(swigCPtr, this);
  }

  public void setStereo(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_stereo_set(swigCPtr, this, value);
  }

  public boolean getStereo() {
    return tentaclelibJNI.TentacleAdvertisement_stereo_get(swigCPtr, this);
  }

  public void setFloatAudio(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_floatAudio_set(swigCPtr, this, value);
  }

  public boolean getFloatAudio() {
    return tentaclelibJNI.TentacleAdvertisement_floatAudio_get(swigCPtr, this);
  }

  public void setLowCutEnabled(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_lowCutEnabled_set(swigCPtr, this, value);
  }

  public boolean getLowCutEnabled() {
    return tentaclelibJNI.TentacleAdvertisement_lowCutEnabled_get(swigCPtr, this);
  }

  public void setLimiterEnabled(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_limiterEnabled_set(swigCPtr, this, value);
  }

  public boolean getLimiterEnabled() {
    return tentaclelibJNI.TentacleAdvertisement_limiterEnabled_get(swigCPtr, this);
  }

  public void setLimiterEngaged(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_limiterEngaged_set(swigCPtr, this, value);
  }

  public boolean getLimiterEngaged() {
    return tentaclelibJNI.TentacleAdvertisement_limiterEngaged_get(swigCPtr, this);
  }

  public void setConnectable(boolean value) {
    tentaclelibJNI.TentacleAdvertisement_connectable_set(swigCPtr, this, value);
  }

  public boolean getConnectable() {
    return tentaclelibJNI.TentacleAdvertisement_connectable_get(swigCPtr, this);
  }

  /**
   * Carried as a Java byte, range -128 to 127.
   */
  public void setRssi(byte value) {
    tentaclelibJNI.TentacleAdvertisement_rssi_set(swigCPtr, this, value);
  }

  public byte getRssi() {
    return tentaclelibJNI.TentacleAdvertisement_rssi_get(swigCPtr, this);
  }

  /**
   * Like identifier, the string is paired with a separately stored length, nameLength.
   */
  public void setName(String value) {
    tentaclelibJNI.TentacleAdvertisement_name_set(swigCPtr, this, value);
  }

  public String getName() {
    return tentaclelibJNI.TentacleAdvertisement_name_get(swigCPtr, this);
  }

  /**
   * Not updated by setName here; it changes only through this setter.
   */
  public void setNameLength(int value) {
    tentaclelibJNI.TentacleAdvertisement_nameLength_set(swigCPtr, this, value);
  }

  public int getNameLength() {
    return tentaclelibJNI.TentacleAdvertisement_nameLength_get(swigCPtr, this);
  }

  public void setDeviceStateTrackE(int value) {
    tentaclelibJNI.TentacleAdvertisement_deviceStateTrackE_set(swigCPtr, this, value);
  }

  public int getDeviceStateTrackE() {
    return tentaclelibJNI.TentacleAdvertisement_deviceStateTrackE_get(swigCPtr, this);
  }

  public void setDeviceStateSyncE(int value) {
    tentaclelibJNI.TentacleAdvertisement_deviceStateSyncE_set(swigCPtr, this, value);
  }

  public int getDeviceStateSyncE() {
    return tentaclelibJNI.TentacleAdvertisement_deviceStateSyncE_get(swigCPtr, this);
  }

  public void setTimebarMode(int value) {
    tentaclelibJNI.TentacleAdvertisement_timebarMode_set(swigCPtr, this, value);
  }

  public int getTimebarMode() {
    return tentaclelibJNI.TentacleAdvertisement_timebarMode_get(swigCPtr, this);
  }

  /**
   * Last field pair; like the other int fields, the value passes through unchecked.
   */
  public void setSpeechQuality(int value) {
    tentaclelibJNI.TentacleAdvertisement_speechQuality_set(swigCPtr, this, value);
  }

  public int getSpeechQuality() {
    return tentaclelibJNI.TentacleAdvertisement_speechQuality_get(swigCPtr, this);
  }

}
