// Stand-in for the text-recognition library's (minified) type: a listener with the executor it runs on.
package r0;

import java.util.concurrent.Executor;

public final class h_2 {
  private final Executor executor;
  private final Object listener;

  public h_2(Executor executor, d_2 listener) { this.executor = executor; this.listener = listener; }
  public h_2(Executor executor, c_2 listener) { this.executor = executor; this.listener = listener; }
  public h_2(Executor executor, b listener) { this.executor = executor; this.listener = listener; }

  /** Posts the call for the finished task: failure or success listeners only on that outcome, completion always. */
  void deliver(k_2 task, Object result, Exception error) {
    if (listener instanceof d_2 l) { if (error != null) executor.execute(() -> l.a(error)); }
    else if (listener instanceof c_2 l) { if (error == null) executor.execute(() -> l.g(result)); }
    else executor.execute(() -> ((b) listener).c(task));
  }
}
