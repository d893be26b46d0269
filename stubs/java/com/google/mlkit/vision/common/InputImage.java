// Stand-in for the text-recognition library's type: an input image.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
  private final Bitmap bitmap;

  private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

  /** Makes the input image from a bitmap; this stand-in reads it upright whatever the rotation. */
  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) { return new InputImage(bitmap); }

  public Bitmap getBitmap() { return bitmap; }
}
