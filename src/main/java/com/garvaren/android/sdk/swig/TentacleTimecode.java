/*
 * Wraps a native timecode struct whose address is held in swigCPtr. Each getter and setter passes
 * that address to tentaclelibJNI, which reads or writes one field in native memory, so the values
 * are not stored on the Java side. swigCMemOwn records whether this wrapper must free that memory.
 * delete frees it at most once and zeroes the address, and finalize calls delete for wrappers that
 * are never deleted by hand.
 */
package com.garvaren.android.sdk.swig;

public class TentacleTimecode {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  /**
   * Keeps the given native pointer as it is; passing true for cMemoryOwn makes this wrapper
   * responsible for freeing it.
   */
  public TentacleTimecode(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public TentacleTimecode() {
    this(tentaclelibJNI.new_TentacleTimecode(), true);
  }

  /**
   * Returns 0 for null, so a native call given a null wrapper receives address 0.
   */
  public static long getCPtr(TentacleTimecode obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Hands the address, and the duty to free it, to the caller. Ownership is cleared before delete
   * runs, so delete zeroes swigCPtr without freeing anything. It throws when this wrapper does not
   * own the memory, and returns 0 for null.
   */
  public static long swigRelease(TentacleTimecode obj) {
    long ptr = 0;
    if (obj != null) {
      if (!obj.swigCMemOwn)
        throw new RuntimeException("Cannot release ownership as memory is not owned");
      ptr = obj.swigCPtr;
      obj.swigCMemOwn = false;
      obj.delete();
    }
    return ptr;
  }

  /**
   * Because it is synchronized and clears ownership before freeing, a finalizer call and a user
   * call cannot free the memory twice. A second call sees swigCPtr as 0 and returns.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        tentaclelibJNI.delete_TentacleTimecode(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public void setHour(short value) {
    tentaclelibJNI.TentacleTimecode_hour_set(swigCPtr, this, value);
  }

  public short getHour() {
    return tentaclelibJNI.TentacleTimecode_hour_get(swigCPtr, this);
  }

  public void setMinute(short value) {
    tentaclelibJNI.TentacleTimecode_minute_set(swigCPtr, this, value);
  }

  public short getMinute() {
    return tentaclelibJNI.TentacleTimecode_minute_get(swigCPtr, this);
  }

  public void setSecond(short value) {
    tentaclelibJNI.TentacleTimecode_second_set(swigCPtr, this, value);
  }

  public short getSecond() {
    return tentaclelibJNI.TentacleTimecode_second_get(swigCPtr, this);
  }

  public void setFrame(short value) {
    tentaclelibJNI.TentacleTimecode_frame_set(swigCPtr, this, value);
  }

  public short getFrame() {
    return tentaclelibJNI.TentacleTimecode_frame_get(swigCPtr, this);
  }

  public void setReceivedTimestamp(double value) {
    tentaclelibJNI.TentacleTimecode_receivedTimestamp_set(swigCPtr, this, value);
  }

  public double getReceivedTimestamp() {
    return tentaclelibJNI.TentacleTimecode_receivedTimestamp_get(swigCPtr, this);
  }

  public void setMicrosecond(long value) {
    tentaclelibJNI.TentacleTimecode_microsecond_set(swigCPtr, this, value);
  }

  public long getMicrosecond() {
    return tentaclelibJNI.TentacleTimecode_microsecond_get(swigCPtr, this);
  }

}
