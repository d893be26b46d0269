// Stand-in for the text-recognition library's (minified) type: an executor running on a looper's thread through a Handler.
package K;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.Executor;

public class i_2 implements Executor {
  private final Handler handler;

  public i_2(Looper looper) { handler = new Handler(looper); }

  @Override public void execute(Runnable r) {
    if (!handler.post(r)) throw new java.util.concurrent.RejectedExecutionException("looper gone");
  }
}
