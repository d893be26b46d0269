/*
 * Holds a native address as an opaque handle; it never frees that memory, and swigRelease returns
 * the address without clearing it.
 */
package com.garvaren.android.sdk.swig;

public class SWIGTYPE_p_int {
  /**
   * Address of the native int data; 0 means no object. getCPtr on null also yields 0. transient
   * keeps the address out of Java serialization.
   */
  private transient long swigCPtr;

  /**
   * Stores cPtr as given; the boolean argument is ignored.
   */
  public SWIGTYPE_p_int(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  public SWIGTYPE_p_int() {
    swigCPtr = 0;
  }

  public static long getCPtr(SWIGTYPE_p_int obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Unlike the other wrappers' swigRelease, there is no ownership check here and the handle keeps
   * its address after the call.
   */
  public static long swigRelease(SWIGTYPE_p_int obj) {
    long ptr = 0;
    if (obj != null) {
      ptr = obj.swigCPtr;
    }
    return ptr;
  }
}
