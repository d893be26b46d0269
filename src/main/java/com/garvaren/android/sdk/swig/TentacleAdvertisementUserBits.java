/*
 * Java handle over a native user-bits record, with the same lifecycle as TentacleAdvertisement:
 * the no-argument constructor allocates and owns, delete frees an owned record once, finalize
 * falls back to delete, and swigRelease gives up ownership. TentacleAdvertisement.getUserBits
 * returns these as non-owning views.
 */
package com.garvaren.android.sdk.swig;

public class TentacleAdvertisementUserBits {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public TentacleAdvertisementUserBits(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public TentacleAdvertisementUserBits() {
    this(tentaclelibJNI.new_TentacleAdvertisementUserBits(), true);
  }

  public static long getCPtr(TentacleAdvertisementUserBits obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Throws for a non-owning wrapper. For an owning one it returns the address and leaves the
   * wrapper at address 0 without freeing the record.
   */
  public static long swigRelease(TentacleAdvertisementUserBits obj) {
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
   * Safe to call repeatedly: later calls see address 0 and return.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        tentaclelibJNI.delete_TentacleAdvertisementUserBits(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setAvailable(boolean value) {
    tentaclelibJNI.TentacleAdvertisementUserBits_available_set(swigCPtr, this, value);
  }

  public boolean getAvailable() {
    return tentaclelibJNI.TentacleAdvertisementUserBits_available_get(swigCPtr, this);
  }

  public void setFormat(int value) {
    tentaclelibJNI.TentacleAdvertisementUserBits_format_set(swigCPtr, this, value);
  }

  public int getFormat() {
    return tentaclelibJNI.TentacleAdvertisementUserBits_format_get(swigCPtr, this);
  }

  /**
   * Carried as a Java short with no range check.
   */
  public void setBinaryGroup(short value) {
    tentaclelibJNI.TentacleAdvertisementUserBits_binaryGroup_set(swigCPtr, this, value);
  }

  public short getBinaryGroup() {
    return tentaclelibJNI.TentacleAdvertisementUserBits_binaryGroup_get(swigCPtr, this);
  }

  /**
   * Carried as a signed 64-bit Java long; the value is forwarded unchanged.
   */
  public void setUserBits(long value) {
    tentaclelibJNI.TentacleAdvertisementUserBits_userBits_set(swigCPtr, this, value);
  }

  public long getUserBits() {
    return tentaclelibJNI.TentacleAdvertisementUserBits_userBits_get(swigCPtr, this);
  }

}
