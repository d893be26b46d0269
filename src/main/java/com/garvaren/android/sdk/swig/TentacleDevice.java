/*
 * Java handle over a native device record that embeds an advertisement, counters, an RSSI cache
 * and timecode fields. Its lifecycle matches TentacleAdvertisement: the no-argument constructor
 * owns, delete frees once, finalize falls back to delete, and swigRelease gives up ownership.
 * Struct-valued getters return non-owning wrappers over addresses inside this record, so those
 * wrappers never free anything. Index and size fields are plain ints with no Java-side bounds
 * checks.
 */
package com.garvaren.android.sdk.swig;

public class TentacleDevice {
  private transient long swigCPtr;
  /**
   * True only for records this wrapper should free; it is cleared by delete and swigRelease.
   */
  protected transient boolean swigCMemOwn;

  public TentacleDevice(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public TentacleDevice() {
    this(tentaclelibJNI.new_TentacleDevice(), true);
  }

  public static long getCPtr(TentacleDevice obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Throws for a non-owning wrapper. For an owning one it returns the address and leaves the
   * wrapper at address 0 without freeing the record.
   */
  public static long swigRelease(TentacleDevice obj) {
    long ptr = 0;
    if (obj != null) {
      if (!obj.swigCMemOwn) {
        throw new RuntimeException("Cannot release ownership as memory is not owned");
      }
      ptr = obj.swigCPtr;
      obj.swigCMemOwn = false;
      obj.delete();
    }
    return ptr;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void finalize() {
    delete();
  }

  /**
   * Zeroes the address even when not owned, so later accessor calls pass 0.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        tentaclelibJNI.delete_TentacleDevice(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Sends the advertisement's native address, 0 for null, together with the wrapper.
   */
  public void setAdvertisement(TentacleAdvertisement value) {
    tentaclelibJNI.TentacleDevice_advertisement_set(swigCPtr, this, TentacleAdvertisement.getCPtr(value), value);
  }

  /**
   * Returns null for address 0; otherwise a new non-owning TentacleAdvertisement is created on
   * every call, and calling delete on it frees nothing.
   */
  public TentacleAdvertisement getAdvertisement() {
    long cPtr = tentaclelibJNI.TentacleDevice_advertisement_get(swigCPtr, this);
    return (cPtr == 0) ? null : new TentacleAdvertisement(cPtr, false);
  }

  public void setAsyncCounter(int value) {
    tentaclelibJNI.TentacleDevice_asyncCounter_set(swigCPtr, this, value);
  }

  public int getAsyncCounter() {
    return tentaclelibJNI.TentacleDevice_asyncCounter_get(swigCPtr, this);
  }

  public void setSevereAsyncCounter(int value) {
    tentaclelibJNI.TentacleDevice_severeAsyncCounter_set(swigCPtr, this, value);
  }

  public int getSevereAsyncCounter() {
    return tentaclelibJNI.TentacleDevice_severeAsyncCounter_get(swigCPtr, this);
  }

  public void setStartPhaseCounter(int value) {
    tentaclelibJNI.TentacleDevice_startPhaseCounter_set(swigCPtr, this, value);
  }

  public int getStartPhaseCounter() {
    return tentaclelibJNI.TentacleDevice_startPhaseCounter_get(swigCPtr, this);
  }

  /**
   * Unlike the other struct setters, only the address is sent, not the wrapper object.
   */
  public void setRssiCache(SWIGTYPE_p_int value) {
    tentaclelibJNI.TentacleDevice_rssiCache_set(swigCPtr, this, SWIGTYPE_p_int.getCPtr(value));
  }

  /**
   * The returned SWIGTYPE_p_int has no accessors, so the cache contents cannot be read from Java
   * through this handle.
   */
  public SWIGTYPE_p_int getRssiCache() {
    long cPtr = tentaclelibJNI.TentacleDevice_rssiCache_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_int(cPtr, false);
  }

  /**
   * Plain int stored natively; nothing in Java ties it to the cache size.
   */
  public void setRssiCacheNextIndex(int value) {
    tentaclelibJNI.TentacleDevice_rssiCacheNextIndex_set(swigCPtr, this, value);
  }

  public int getRssiCacheNextIndex() {
    return tentaclelibJNI.TentacleDevice_rssiCacheNextIndex_get(swigCPtr, this);
  }

  public void setTimecode(TentacleTimecode value) {
    tentaclelibJNI.TentacleDevice_timecode_set(swigCPtr, this, TentacleTimecode.getCPtr(value), value);
  }

  public TentacleTimecode getTimecode() {
    long cPtr = tentaclelibJNI.TentacleDevice_timecode_get(swigCPtr, this);
    return (cPtr == 0) ? null : new TentacleTimecode(cPtr, false);
  }

  /**
   * A null value sends address 0, as with setTimecode.
   */
  public void setTimecodeCache(TentacleTimecode value) {
    tentaclelibJNI.TentacleDevice_timecodeCache_set(swigCPtr, this, TentacleTimecode.getCPtr(value), value);
  }

  /**
   * Non-owning wrapper, new on each call, or null for address 0.
   */
  public TentacleTimecode getTimecodeCache() {
    long cPtr = tentaclelibJNI.TentacleDevice_timecodeCache_get(swigCPtr, this);
    return (cPtr == 0) ? null : new TentacleTimecode(cPtr, false);
  }

  /**
   * Index and size are stored independently; there is no Java check that the index stays below the
   * size.
   */
  public void setTimecodeCacheIndex(int value) {
    tentaclelibJNI.TentacleDevice_timecodeCacheIndex_set(swigCPtr, this, value);
  }

  public int getTimecodeCacheIndex() {
    return tentaclelibJNI.TentacleDevice_timecodeCacheIndex_get(swigCPtr, this);
  }

  public void setTimecodeCacheSize(int value) {
    tentaclelibJNI.TentacleDevice_timecodeCacheSize_set(swigCPtr, this, value);
  }

  public int getTimecodeCacheSize() {
    return tentaclelibJNI.TentacleDevice_timecodeCacheSize_get(swigCPtr, this);
  }

}
