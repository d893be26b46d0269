// Stand-in for the text-recognition library's (minified) type: an input image.
package G0;

import android.graphics.Bitmap;

public class a_2 {
  public final Bitmap bitmap;

  private a_2(Bitmap bitmap) { this.bitmap = bitmap; }

  /** Makes the input image from a bitmap. */
  public static a_2 a(Bitmap bitmap) { return new a_2(bitmap); }
}
