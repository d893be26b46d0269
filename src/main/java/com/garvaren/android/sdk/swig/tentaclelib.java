/*
 * Static entry points, each of which forwards its call to tentaclelibJNI. A wrapper argument is
 * turned into its native address with getCPtr (0 for null) and passed alongside the wrapper
 * itself. A native struct result is wrapped in a new TentacleAdvertisement, TentacleDevice or
 * TentacleTimecode that is marked as owning that memory. The device cache calls take no handle, so
 * every caller works on one shared native cache: TentacleDeviceCacheProcess feeds advertisements
 * into it, and the other cache calls act on it. Implementing tentaclelibConstants lets the size
 * and frame-rate constants be used here unqualified.
 */
package com.garvaren.android.sdk.swig;

public class tentaclelib implements tentaclelibConstants {
  /**
   * Fetches the identifier from native code on every call; nothing is cached on the Java side.
   */
  public static String getTENTACLE_MIDI_DEVICE_IDENTIFIER() { return tentaclelibJNI.TENTACLE_MIDI_DEVICE_IDENTIFIER_get(); }

  /**
   * Each wrapper is passed next to its address, and a JNI argument stays referenced for the whole
   * call, so no finalizer can free the memory while native code reads it.
   */
  public static boolean TentacleAdvertisementFrameRateEqual(TentacleAdvertisement a, TentacleAdvertisement b) {
    return tentaclelibJNI.TentacleAdvertisementFrameRateEqual(TentacleAdvertisement.getCPtr(a), a, TentacleAdvertisement.getCPtr(b), b);
  }

  public static double TentacleAdvertisementGetFrameRate(TentacleAdvertisement ad) {
    return tentaclelibJNI.TentacleAdvertisementGetFrameRate(TentacleAdvertisement.getCPtr(ad), ad);
  }

  /**
   * Each byte array travels with a separate length, and the Java side never checks a length
   * against its array, so the caller must keep each length within its array. productId is a signed
   * byte, for example (byte) TentacleProductId.TentacleProductIdTrackE, which is 2. The returned
   * wrapper owns the native result and frees it on delete or finalize.
   */
  public static TentacleAdvertisement TentacleAdvertisementInit(byte[] name, int nameLength, byte[] identifier, int identifierLength, byte productId, double frameRate, byte[] cacheIdentifier, int cacheIdentifierLength, byte[] cacheUniqueId, int cacheUniqueIdLength) {
    return new TentacleAdvertisement(tentaclelibJNI.TentacleAdvertisementInit(name, nameLength, identifier, identifierLength, productId, frameRate, cacheIdentifier, cacheIdentifierLength, cacheUniqueId, cacheUniqueIdLength), true);
  }

  /**
   * Works like TentacleAdvertisementInit, but takes flag and status bytes and an int timestamp in
   * place of the cache fields; the same length rule and ownership apply.
   */
  public static TentacleAdvertisement TentacleAdvertisementInitExtended(byte[] name, int nameLength, byte[] identifier, int identifierLength, byte productId, double frameRate, byte[] extendedFlags, int extendedFlagsLength, byte[] extendedStatus, int extendedStatusLength, int timestamp) {
    return new TentacleAdvertisement(tentaclelibJNI.TentacleAdvertisementInitExtended(name, nameLength, identifier, identifierLength, productId, frameRate, extendedFlags, extendedFlagsLength, extendedStatus, extendedStatusLength, timestamp), true);
  }

  public static TentacleAdvertisement TentacleAdvertisementMake() {
    return new TentacleAdvertisement(tentaclelibJNI.TentacleAdvertisementMake(), true);
  }

  /**
   * Native code writes into the caller's array, and its int result is returned unchanged;
   * TENTACLE_ADVERTISEMENT_NAME_LENGTH_MAX (16) is in scope here.
   */
  public static int TentacleAdvertisementNameString(TentacleAdvertisement ad, byte[] string) {
    return tentaclelibJNI.TentacleAdvertisementNameString(TentacleAdvertisement.getCPtr(ad), ad, string);
  }

  public static void TentacleAdvertisementPrint(TentacleAdvertisement ad) {
    tentaclelibJNI.TentacleAdvertisementPrint(TentacleAdvertisement.getCPtr(ad), ad);
  }

  /**
   * Fills the caller's byte array in native code; TENTACLE_ADVERTISEMENT_STRING_LENGTH (104) is in
   * scope here.
   */
  public static int TentacleAdvertisementString(TentacleAdvertisement ad, byte[] string) {
    return tentaclelibJNI.TentacleAdvertisementString(TentacleAdvertisement.getCPtr(ad), ad, string);
  }

  public static void TentacleDeviceAddRssi(TentacleDevice device, int rssi) {
    tentaclelibJNI.TentacleDeviceAddRssi(TentacleDevice.getCPtr(device), device, rssi);
  }

  /**
   * The Java side does no range check on index. Whatever pointer comes back is wrapped as owned,
   * so the returned TentacleDevice frees it on delete or finalize.
   */
  public static TentacleDevice TentacleDeviceCacheGetDevice(int index) {
    return new TentacleDevice(tentaclelibJNI.TentacleDeviceCacheGetDevice(index), true);
  }

  /**
   * Looks a device up by identifier bytes with an explicit length; the result is wrapped as owned,
   * as in TentacleDeviceCacheGetDevice.
   */
  public static TentacleDevice TentacleDeviceCacheGetDeviceForIdentifier(byte[] identifier, int len) {
    return new TentacleDevice(tentaclelibJNI.TentacleDeviceCacheGetDeviceForIdentifier(identifier, len), true);
  }

  public static int TentacleDeviceCacheGetSize() {
    return tentaclelibJNI.TentacleDeviceCacheGetSize();
  }

  /**
   * Returns native code's int unchanged; the value for an identifier that is not found is decided
   * in native code.
   */
  public static int TentacleDeviceCacheIndexFromIdentifier(byte[] identifier, int len) {
    return tentaclelibJNI.TentacleDeviceCacheIndexFromIdentifier(identifier, len);
  }

  public static void TentacleDeviceCachePrint(double secondsAtDawnOfUnix) {
    tentaclelibJNI.TentacleDeviceCachePrint(secondsAtDawnOfUnix);
  }

  /**
   * Hands one advertisement to the shared native device cache; because there is no cache handle,
   * every caller feeds the same cache.
   */
  public static int TentacleDeviceCacheProcess(TentacleAdvertisement advertisement) {
    return tentaclelibJNI.TentacleDeviceCacheProcess(TentacleAdvertisement.getCPtr(advertisement), advertisement);
  }

  /**
   * Takes no arguments and acts on the same shared native cache as the other TentacleDeviceCache
   * calls.
   */
  public static void TentacleDeviceCacheReset() {
    tentaclelibJNI.TentacleDeviceCacheReset();
  }

  public static int TentacleDeviceGetRssi(TentacleDevice device) {
    return tentaclelibJNI.TentacleDeviceGetRssi(TentacleDevice.getCPtr(device), device);
  }

  /**
   * secondsAtDawnOfUnix is passed through as given, and the test runs in native code.
   * TENTACLE_DEVICE_DISAPPEARED_THRESHOLD (10.0) and TENTACLE_DEVICE_UNAVAILABLE_THRESHOLD (600.0)
   * are in scope here.
   */
  public static boolean TentacleDeviceIsDisappeared(TentacleDevice device, double secondsAtDawnOfUnix) {
    return tentaclelibJNI.TentacleDeviceIsDisappeared(TentacleDevice.getCPtr(device), device, secondsAtDawnOfUnix);
  }

  public static boolean TentacleDeviceIsMIDI(TentacleDevice device) {
    return tentaclelibJNI.TentacleDeviceIsMIDI(TentacleDevice.getCPtr(device), device);
  }

  public static boolean TentacleDeviceIsSleeping(TentacleDevice device) {
    return tentaclelibJNI.TentacleDeviceIsSleeping(TentacleDevice.getCPtr(device), device);
  }

  public static boolean TentacleDeviceIsUnavailable(TentacleDevice device, double secondsAtDawnOfUnix) {
    return tentaclelibJNI.TentacleDeviceIsUnavailable(TentacleDevice.getCPtr(device), device, secondsAtDawnOfUnix);
  }

  public static TentacleDevice TentacleDeviceMake() {
    return new TentacleDevice(tentaclelibJNI.TentacleDeviceMake(), true);
  }

  public static double TentacleDeviceSecondsAtTimestamp(TentacleDevice device, double secondsAtDawnOfUnix) {
    return tentaclelibJNI.TentacleDeviceSecondsAtTimestamp(TentacleDevice.getCPtr(device), device, secondsAtDawnOfUnix);
  }

  /**
   * Every call builds a new TentacleTimecode that owns its native memory, which the caller deletes
   * or leaves to the finalizer.
   */
  public static TentacleTimecode TentacleDeviceTimecodeAtTimestamp(TentacleDevice device, double secondsAtDawnOfUnix) {
    return new TentacleTimecode(tentaclelibJNI.TentacleDeviceTimecodeAtTimestamp(TentacleDevice.getCPtr(device), device, secondsAtDawnOfUnix), true);
  }

  /**
   * Writes the timecode text into the caller's array; TENTACLE_TIMECODE_STRING_LENGTH (35) is in
   * scope here.
   */
  public static int TentacleDeviceTimecodeStringAtTimestamp(TentacleDevice device, double secondsAtDawnOfUnix, byte[] string) {
    return tentaclelibJNI.TentacleDeviceTimecodeStringAtTimestamp(TentacleDevice.getCPtr(device), device, secondsAtDawnOfUnix, string);
  }

  /**
   * Passes the device and the advertisement by address and returns native code's double unchanged.
   */
  public static double TentacleDeviceUpdateTimecode(TentacleDevice device, TentacleAdvertisement advertisement) {
    return tentaclelibJNI.TentacleDeviceUpdateTimecode(TentacleDevice.getCPtr(device), device, TentacleAdvertisement.getCPtr(advertisement), advertisement);
  }

  public static void TentacleLog(byte[] string) {
    tentaclelibJNI.TentacleLog(string);
  }

  /**
   * length is a Java short, so it cannot exceed 32767, and it is not compared with data.length on
   * the Java side.
   */
  public static int TentacleMIDIProcess(double secondsAtDawnOfUnix, byte[] data, short length) {
    return tentaclelibJNI.TentacleMIDIProcess(secondsAtDawnOfUnix, data, length);
  }

  /**
   * The input timecode stays with the caller, and the result is a new owned wrapper. frameRate is
   * a double, such as TENTACLE_FPS_29_97 from tentaclelibConstants.
   */
  public static TentacleTimecode TentacleTimecodeAtTimestamp(TentacleTimecode timecode, double secondsAtDawnOfUnix, boolean dropFrame, double frameRate) {
    return new TentacleTimecode(tentaclelibJNI.TentacleTimecodeAtTimestamp(TentacleTimecode.getCPtr(timecode), timecode, secondsAtDawnOfUnix, dropFrame, frameRate), true);
  }

  public static boolean TentacleTimecodeEqual(TentacleTimecode a, TentacleTimecode b) {
    return tentaclelibJNI.TentacleTimecodeEqual(TentacleTimecode.getCPtr(a), a, TentacleTimecode.getCPtr(b), b);
  }

  /**
   * Builds a new owned TentacleTimecode from seconds, the dropFrame flag and frameRate, all of
   * which go straight to native code.
   */
  public static TentacleTimecode TentacleTimecodeFromSeconds(double seconds, double secondsAtDawnOfUnix, boolean dropFrame, double frameRate) {
    return new TentacleTimecode(tentaclelibJNI.TentacleTimecodeFromSeconds(seconds, secondsAtDawnOfUnix, dropFrame, frameRate), true);
  }

  public static TentacleTimecode TentacleTimecodeMake() {
    return new TentacleTimecode(tentaclelibJNI.TentacleTimecodeMake(), true);
  }

  /**
   * Takes addFixedFrames where TentacleTimecodeAtTimestamp takes dropFrame; both values go to
   * native code unchanged.
   */
  public static double TentacleTimecodeSecondsAtTimestamp(TentacleTimecode timecode, double secondsAtDawnOfUnix, boolean addFixedFrames, double frameRate) {
    return tentaclelibJNI.TentacleTimecodeSecondsAtTimestamp(TentacleTimecode.getCPtr(timecode), timecode, secondsAtDawnOfUnix, addFixedFrames, frameRate);
  }

  /**
   * Fills the caller's byte array and returns native code's int unchanged.
   */
  public static int TentacleTimecodeString(TentacleTimecode timecode, double secondsAtDawnOfUnix, boolean dropFrame, byte[] string) {
    return tentaclelibJNI.TentacleTimecodeString(TentacleTimecode.getCPtr(timecode), timecode, secondsAtDawnOfUnix, dropFrame, string);
  }

}
