// Stand-in for the text-recognition library's (minified) type: hands out recognizers.
package i0;

import com.google.mlkit.vision.text.internal.zzn;

public final class g_2 {
  private g_2() {}

  /** Gets a recognizer for the options. */
  public static I0.f_2 a(L0.a_2 options) { return new zzn(options); }
}
