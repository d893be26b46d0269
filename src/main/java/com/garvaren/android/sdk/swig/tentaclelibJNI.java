/*
 * Declares the Java entry points into the native tentacle-lib library, covering advertisement
 * records, timecode values, per-device state and a device cache. Every method is a static native
 * binding. Native structures are reached only through long values holding their addresses, usually
 * passed next to the Java object that wraps the same structure. Creator functions return such
 * addresses, field accessors read and write through them, and delete functions take them back. The
 * static initializer loads the library before any of these methods can run.
 */
package com.garvaren.android.sdk.swig;

/**
 * Every member is static and native, so the class is only a namespace for calls into the loaded
 * library and keeps no Java state of its own. Names follow one scheme: new_X and XMake return a
 * fresh native address, delete_X takes one back, and each X_field_set / X_field_get pair accesses
 * one struct field through the address in jarg1.
 */
public class tentaclelibJNI {
  /**
   * A read-only constant, exposed through a getter with no matching setter.
   */
  public final static native String TENTACLE_MIDI_DEVICE_IDENTIFIER_get();
  /**
   * Returns the address of a new native user-bits record. That address is later handed to
   * delete_TentacleAdvertisementUserBits once, and must not be passed to any method here after
   * that call.
   */
  public final static native long new_TentacleAdvertisementUserBits();
  /**
   * Takes only the bare address, with no wrapper object beside it, unlike the field accessors that
   * follow.
   */
  public final static native void delete_TentacleAdvertisementUserBits(long jarg1);
  /**
   * The Extended variant takes one more trailing int than TentacleAdvertisementInit below; the
   * other arguments line up position for position. Each byte array is followed by its own int,
   * passed as a separate value. The long result is a native address.
   */
  public final static native long TentacleAdvertisementInitExtended(byte[] jarg1, int jarg1_, byte[] jarg2, int jarg2_, byte jarg3, double jarg4, byte[] jarg5, int jarg5_, byte[] jarg6, int jarg6_, int jarg7);
  public final static native long TentacleAdvertisementInit(byte[] jarg1, int jarg1_, byte[] jarg2, int jarg2_, byte jarg3, double jarg4, byte[] jarg5, int jarg5_, byte[] jarg6, int jarg6_);
  /**
   * Both String helpers pass a byte array allocated by the caller to native code and return an
   * int. Nothing on the Java side sizes that array, so the caller chooses its length before the
   * call.
   */
  public final static native int TentacleAdvertisementString(long jarg1, TentacleAdvertisement jarg1_, byte[] jarg2);
  public final static native int TentacleAdvertisementNameString(long jarg1, TentacleAdvertisement jarg1_, byte[] jarg2);
  /**
   * Takes no output argument, so whatever it produces goes wherever the native side writes it, not
   * back to Java.
   */
  public final static native void TentacleAdvertisementPrint(long jarg1, TentacleAdvertisement jarg1_);
  /**
   * Returns a double derived on the native side, separate from the frameRateInt, ntsc and
   * dropFrame fields declared further down.
   */
  public final static native double TentacleAdvertisementGetFrameRate(long jarg1, TentacleAdvertisement jarg1_);
  /**
   * Compares two advertisements. Both addresses must be live, and each is passed together with its
   * own wrapper.
   */
  public final static native boolean TentacleAdvertisementFrameRateEqual(long jarg1, TentacleAdvertisement jarg1_, long jarg2, TentacleAdvertisement jarg2_);
  /**
   * The value argument is a bare long with no wrapper object beside it, unlike struct-valued
   * setters such as TentacleAdvertisement_timecode_set.
   */
  public final static native void TentacleAdvertisementUserBits_userBits_set(long jarg1, TentacleAdvertisementUserBits jarg1_, long jarg2);
  public final static native long TentacleAdvertisementUserBits_userBits_get(long jarg1, TentacleAdvertisementUserBits jarg1_);
  /**
   * format crosses as an int, binaryGroup as a short and available as a boolean. Java performs no
   * range check on any of them before the native write.
   */
  public final static native void TentacleAdvertisementUserBits_format_set(long jarg1, TentacleAdvertisementUserBits jarg1_, int jarg2);
  public final static native int TentacleAdvertisementUserBits_format_get(long jarg1, TentacleAdvertisementUserBits jarg1_);
  public final static native void TentacleAdvertisementUserBits_binaryGroup_set(long jarg1, TentacleAdvertisementUserBits jarg1_, short jarg2);
  public final static native short TentacleAdvertisementUserBits_binaryGroup_get(long jarg1, TentacleAdvertisementUserBits jarg1_);
  public final static native void TentacleAdvertisementUserBits_available_set(long jarg1, TentacleAdvertisementUserBits jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisementUserBits_available_get(long jarg1, TentacleAdvertisementUserBits jarg1_);
  /**
   * One of two no-argument creators for this type; the other is new_TentacleAdvertisement further
   * down.
   */
  public final static native long TentacleAdvertisementMake();
  public final static native void delete_TentacleAdvertisement(long jarg1);
  /**
   * Each _set/_get pair from here down addresses one field of the advertisement at jarg1. The
   * wrapper argument travels with the call, so that object stays referenced for its duration.
   */
  public final static native void TentacleAdvertisement_source_set(long jarg1, TentacleAdvertisement jarg1_, int jarg2);
  public final static native int TentacleAdvertisement_source_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_version_set(long jarg1, TentacleAdvertisement jarg1_, short jarg2);
  public final static native short TentacleAdvertisement_version_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_productId_set(long jarg1, TentacleAdvertisement jarg1_, int jarg2);
  public final static native int TentacleAdvertisement_productId_get(long jarg1, TentacleAdvertisement jarg1_);
  /**
   * identifier and its length are separate fields with separate setters, so changing both takes
   * two distinct calls. The same holds for name and nameLength below.
   */
  public final static native void TentacleAdvertisement_identifierLength_set(long jarg1, TentacleAdvertisement jarg1_, int jarg2);
  public final static native int TentacleAdvertisement_identifierLength_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_identifier_set(long jarg1, TentacleAdvertisement jarg1_, String jarg2);
  public final static native String TentacleAdvertisement_identifier_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_nameLength_set(long jarg1, TentacleAdvertisement jarg1_, int jarg2);
  public final static native int TentacleAdvertisement_nameLength_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_name_set(long jarg1, TentacleAdvertisement jarg1_, String jarg2);
  public final static native String TentacleAdvertisement_name_get(long jarg1, TentacleAdvertisement jarg1_);
  /**
   * frameRateInt, ntsc and dropFrame are three independent fields, each with its own setter.
   */
  public final static native void TentacleAdvertisement_frameRateInt_set(long jarg1, TentacleAdvertisement jarg1_, int jarg2);
  public final static native int TentacleAdvertisement_frameRateInt_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_ntsc_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_ntsc_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_dropFrame_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_dropFrame_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_syncPrimaryCapable_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_syncPrimaryCapable_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_charging_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_charging_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_connectable_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_connectable_get(long jarg1, TentacleAdvertisement jarg1_);
  /**
   * Short-typed fields such as version, battery and remainingRecordTime are not range-checked on
   * the Java side. Any value that fits a Java short is handed straight to native code.
   */
  public final static native void TentacleAdvertisement_battery_set(long jarg1, TentacleAdvertisement jarg1_, short jarg2);
  public final static native short TentacleAdvertisement_battery_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_remainingRecordTime_set(long jarg1, TentacleAdvertisement jarg1_, short jarg2);
  public final static native short TentacleAdvertisement_remainingRecordTime_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_valid_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_valid_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_wirelessSyncUpdateFlag_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_wirelessSyncUpdateFlag_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_speechQuality_set(long jarg1, TentacleAdvertisement jarg1_, int jarg2);
  public final static native int TentacleAdvertisement_speechQuality_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_legacySyncEHardware_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_legacySyncEHardware_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_deviceStateTrackE_set(long jarg1, TentacleAdvertisement jarg1_, int jarg2);
  public final static native int TentacleAdvertisement_deviceStateTrackE_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_deviceStateSyncE_set(long jarg1, TentacleAdvertisement jarg1_, int jarg2);
  public final static native int TentacleAdvertisement_deviceStateSyncE_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_wirelessSyncStatus_set(long jarg1, TentacleAdvertisement jarg1_, int jarg2);
  public final static native int TentacleAdvertisement_wirelessSyncStatus_get(long jarg1, TentacleAdvertisement jarg1_);
  /**
   * audioRecordingTime uses a Java long, the widest integer type in this class.
   */
  public final static native void TentacleAdvertisement_audioRecordingTime_set(long jarg1, TentacleAdvertisement jarg1_, long jarg2);
  public final static native long TentacleAdvertisement_audioRecordingTime_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_greenMode_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_greenMode_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_icon_set(long jarg1, TentacleAdvertisement jarg1_, short jarg2);
  public final static native short TentacleAdvertisement_icon_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_packetType_set(long jarg1, TentacleAdvertisement jarg1_, int jarg2);
  public final static native int TentacleAdvertisement_packetType_get(long jarg1, TentacleAdvertisement jarg1_);
  /**
   * Struct-valued fields take both the address and the wrapper of the value being set. Their
   * getters return a bare address rather than a wrapper object.
   */
  public final static native void TentacleAdvertisement_timecode_set(long jarg1, TentacleAdvertisement jarg1_, long jarg2, TentacleTimecode jarg2_);
  public final static native long TentacleAdvertisement_timecode_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_userBits_set(long jarg1, TentacleAdvertisement jarg1_, long jarg2, TentacleAdvertisementUserBits jarg2_);
  public final static native long TentacleAdvertisement_userBits_get(long jarg1, TentacleAdvertisement jarg1_);
  /**
   * rssi is a Java byte, so its range here is -128 to 127. TentacleDeviceAddRssi below takes an
   * int instead.
   */
  public final static native void TentacleAdvertisement_rssi_set(long jarg1, TentacleAdvertisement jarg1_, byte jarg2);
  public final static native byte TentacleAdvertisement_rssi_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_limiterEngaged_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_limiterEngaged_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_limiterEnabled_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_limiterEnabled_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_lowCutEnabled_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_lowCutEnabled_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_linkMode_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_linkMode_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_stereo_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_stereo_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_floatAudio_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_floatAudio_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_clippedChannel0_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_clippedChannel0_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_clippedChannel1_set(long jarg1, TentacleAdvertisement jarg1_, boolean jarg2);
  public final static native boolean TentacleAdvertisement_clippedChannel1_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_timebarMode_set(long jarg1, TentacleAdvertisement jarg1_, int jarg2);
  public final static native int TentacleAdvertisement_timebarMode_get(long jarg1, TentacleAdvertisement jarg1_);
  /**
   * The two peak-level fields are bytes as well, limited to -128 to 127 on the Java side.
   */
  public final static native void TentacleAdvertisement_audioInputPeakLevel0_set(long jarg1, TentacleAdvertisement jarg1_, byte jarg2);
  public final static native byte TentacleAdvertisement_audioInputPeakLevel0_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_audioInputPeakLevel1_set(long jarg1, TentacleAdvertisement jarg1_, byte jarg2);
  public final static native byte TentacleAdvertisement_audioInputPeakLevel1_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_audioLevel_set(long jarg1, TentacleAdvertisement jarg1_, int jarg2);
  public final static native int TentacleAdvertisement_audioLevel_get(long jarg1, TentacleAdvertisement jarg1_);
  public final static native void TentacleAdvertisement_audioMediaIndex_set(long jarg1, TentacleAdvertisement jarg1_, int jarg2);
  public final static native int TentacleAdvertisement_audioMediaIndex_get(long jarg1, TentacleAdvertisement jarg1_);
  /**
   * The second no-argument creator for advertisements, declared after all field accessors.
   */
  public final static native long new_TentacleAdvertisement();
  /**
   * The timecode delete function comes before its creators, new_TentacleTimecode and
   * TentacleTimecodeMake, which follow the field accessors.
   */
  public final static native void delete_TentacleTimecode(long jarg1);
  /**
   * hour, minute, second and frame are shorts, microsecond is a long and receivedTimestamp is a
   * double.
   */
  public final static native void TentacleTimecode_hour_set(long jarg1, TentacleTimecode jarg1_, short jarg2);
  public final static native short TentacleTimecode_hour_get(long jarg1, TentacleTimecode jarg1_);
  public final static native void TentacleTimecode_minute_set(long jarg1, TentacleTimecode jarg1_, short jarg2);
  public final static native short TentacleTimecode_minute_get(long jarg1, TentacleTimecode jarg1_);
  public final static native void TentacleTimecode_second_set(long jarg1, TentacleTimecode jarg1_, short jarg2);
  public final static native short TentacleTimecode_second_get(long jarg1, TentacleTimecode jarg1_);
  public final static native void TentacleTimecode_frame_set(long jarg1, TentacleTimecode jarg1_, short jarg2);
  public final static native short TentacleTimecode_frame_get(long jarg1, TentacleTimecode jarg1_);
  public final static native void TentacleTimecode_microsecond_set(long jarg1, TentacleTimecode jarg1_, long jarg2);
  public final static native long TentacleTimecode_microsecond_get(long jarg1, TentacleTimecode jarg1_);
  public final static native void TentacleTimecode_receivedTimestamp_set(long jarg1, TentacleTimecode jarg1_, double jarg2);
  public final static native double TentacleTimecode_receivedTimestamp_get(long jarg1, TentacleTimecode jarg1_);
  public final static native long new_TentacleTimecode();
  public final static native long TentacleTimecodeMake();
  /**
   * SecondsAtTimestamp and AtTimestamp take the same arguments, a timecode followed by a double, a
   * boolean and a double. The first returns a plain double and the second returns the address of a
   * timecode.
   */
  public final static native double TentacleTimecodeSecondsAtTimestamp(long jarg1, TentacleTimecode jarg1_, double jarg2, boolean jarg3, double jarg4);
  public final static native long TentacleTimecodeAtTimestamp(long jarg1, TentacleTimecode jarg1_, double jarg2, boolean jarg3, double jarg4);
  /**
   * Takes no existing timecode. It builds one from four plain arguments and returns its address.
   */
  public final static native long TentacleTimecodeFromSeconds(double jarg1, double jarg2, boolean jarg3, double jarg4);
  /**
   * Writes into a caller-supplied byte array and returns an int, like the advertisement String
   * helpers.
   */
  public final static native int TentacleTimecodeString(long jarg1, TentacleTimecode jarg1_, double jarg2, boolean jarg3, byte[] jarg4);
  /**
   * Compares two timecodes, each passed as a live address together with its wrapper.
   */
  public final static native boolean TentacleTimecodeEqual(long jarg1, TentacleTimecode jarg1_, long jarg2, TentacleTimecode jarg2_);
  /**
   * A device embeds an advertisement and a timecode as struct-valued fields, accessed through the
   * same address-plus-wrapper pattern.
   */
  public final static native void TentacleDevice_advertisement_set(long jarg1, TentacleDevice jarg1_, long jarg2, TentacleAdvertisement jarg2_);
  public final static native long TentacleDevice_advertisement_get(long jarg1, TentacleDevice jarg1_);
  public final static native void TentacleDevice_timecode_set(long jarg1, TentacleDevice jarg1_, long jarg2, TentacleTimecode jarg2_);
  public final static native long TentacleDevice_timecode_get(long jarg1, TentacleDevice jarg1_);
  /**
   * timecodeCacheSize, timecodeCacheIndex and startPhaseCounter are writable ints, so a caller can
   * set them to any int value. Nothing on the Java side relates them to one another or to
   * timecodeCache.
   */
  public final static native void TentacleDevice_timecodeCacheSize_set(long jarg1, TentacleDevice jarg1_, int jarg2);
  public final static native int TentacleDevice_timecodeCacheSize_get(long jarg1, TentacleDevice jarg1_);
  public final static native void TentacleDevice_timecodeCacheIndex_set(long jarg1, TentacleDevice jarg1_, int jarg2);
  public final static native int TentacleDevice_timecodeCacheIndex_get(long jarg1, TentacleDevice jarg1_);
  public final static native void TentacleDevice_startPhaseCounter_set(long jarg1, TentacleDevice jarg1_, int jarg2);
  public final static native int TentacleDevice_startPhaseCounter_get(long jarg1, TentacleDevice jarg1_);
  public final static native void TentacleDevice_timecodeCache_set(long jarg1, TentacleDevice jarg1_, long jarg2, TentacleTimecode jarg2_);
  public final static native long TentacleDevice_timecodeCache_get(long jarg1, TentacleDevice jarg1_);
  /**
   * asyncCounter and severeAsyncCounter are plain int fields with no Java-side limits.
   */
  public final static native void TentacleDevice_asyncCounter_set(long jarg1, TentacleDevice jarg1_, int jarg2);
  public final static native int TentacleDevice_asyncCounter_get(long jarg1, TentacleDevice jarg1_);
  public final static native void TentacleDevice_severeAsyncCounter_set(long jarg1, TentacleDevice jarg1_, int jarg2);
  public final static native int TentacleDevice_severeAsyncCounter_get(long jarg1, TentacleDevice jarg1_);
  /**
   * rssiCacheNextIndex is a writable int. rssiCache crosses as a bare long with no wrapper object.
   */
  public final static native void TentacleDevice_rssiCacheNextIndex_set(long jarg1, TentacleDevice jarg1_, int jarg2);
  public final static native int TentacleDevice_rssiCacheNextIndex_get(long jarg1, TentacleDevice jarg1_);
  public final static native void TentacleDevice_rssiCache_set(long jarg1, TentacleDevice jarg1_, long jarg2);
  public final static native long TentacleDevice_rssiCache_get(long jarg1, TentacleDevice jarg1_);
  public final static native long new_TentacleDevice();
  public final static native void delete_TentacleDevice(long jarg1);
  /**
   * AddRssi takes an int although the advertisement rssi field is a byte. GetRssi also returns an
   * int.
   */
  public final static native void TentacleDeviceAddRssi(long jarg1, TentacleDevice jarg1_, int jarg2);
  public final static native int TentacleDeviceGetRssi(long jarg1, TentacleDevice jarg1_);
  /**
   * IsDisappeared and IsUnavailable take a double besides the device. IsSleeping and IsMIDI take
   * the device alone.
   */
  public final static native boolean TentacleDeviceIsDisappeared(long jarg1, TentacleDevice jarg1_, double jarg2);
  public final static native boolean TentacleDeviceIsUnavailable(long jarg1, TentacleDevice jarg1_, double jarg2);
  public final static native boolean TentacleDeviceIsSleeping(long jarg1, TentacleDevice jarg1_);
  public final static native boolean TentacleDeviceIsMIDI(long jarg1, TentacleDevice jarg1_);
  public final static native long TentacleDeviceMake();
  /**
   * All three AtTimestamp variants take a device plus one double. They return a timecode address,
   * a double, and an int with a caller-supplied byte array, respectively.
   */
  public final static native long TentacleDeviceTimecodeAtTimestamp(long jarg1, TentacleDevice jarg1_, double jarg2);
  public final static native double TentacleDeviceSecondsAtTimestamp(long jarg1, TentacleDevice jarg1_, double jarg2);
  public final static native int TentacleDeviceTimecodeStringAtTimestamp(long jarg1, TentacleDevice jarg1_, double jarg2, byte[] jarg3);
  /**
   * Needs both a live device and a live advertisement, and returns a double.
   */
  public final static native double TentacleDeviceUpdateTimecode(long jarg1, TentacleDevice jarg1_, long jarg2, TentacleAdvertisement jarg2_);
  /**
   * The cache functions take no device handle, so they act on state held inside the native
   * library. That state is shared by every caller in the process.
   */
  public final static native long TentacleDeviceCacheGetDevice(int jarg1);
  public final static native int TentacleDeviceCacheGetSize();
  /**
   * Identifier lookups pass a byte array followed by its own int, the same pairing the Init
   * functions use.
   */
  public final static native long TentacleDeviceCacheGetDeviceForIdentifier(byte[] jarg1, int jarg1_);
  public final static native int TentacleDeviceCacheIndexFromIdentifier(byte[] jarg1, int jarg1_);
  /**
   * Hands one advertisement address to the shared cache and returns an int.
   */
  public final static native int TentacleDeviceCacheProcess(long jarg1, TentacleAdvertisement jarg1_);
  /**
   * Takes no arguments and returns nothing.
   */
  public final static native void TentacleDeviceCacheReset();
  public final static native void TentacleDeviceCachePrint(double jarg1);
  /**
   * Unlike the identifier lookups, no int accompanies this byte array.
   */
  public final static native void TentacleLog(byte[] jarg1);
  /**
   * Takes a double, a byte array and a short, and returns an int. It uses no handle, like the
   * cache functions.
   */
  public final static native int TentacleMIDIProcess(double jarg1, byte[] jarg2, short jarg3);

  static {
    // This block runs once, during class initialization, which the JVM triggers on the first call
    // to any static method above. So loading always happens before the first native call.
    try {
      // loadLibrary maps the name to a platform file name, such as libtentacle-lib.so on Linux and
      // Android, and searches the library path for it.
      System.loadLibrary("tentacle-lib");
    } catch (UnsatisfiedLinkError e) {
      // Prints the cause to standard error first, so it is visible even if a caller catches and
      // hides the error.
      System.err.println("Native code library failed to load. \n" + e);
      // Rethrowing makes class initialization fail. Within the same class loader, the JVM then
      // reports NoClassDefFoundError on later uses of this class instead of retrying the load.
      throw e;
    }
  }
}
