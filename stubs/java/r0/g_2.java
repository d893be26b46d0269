// Stand-in for the text-recognition library's (minified) type: task executors.
package r0;

import android.os.Looper;

public final class g_2 {
  private g_2() {}

  /** Runs on the main thread. */
  public static final K.i_2 a = new K.i_2(Looper.getMainLooper());
}
