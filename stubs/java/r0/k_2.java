// Stand-in for the text-recognition library's (minified) type: a task whose outcome is set once.
package r0;

import java.util.ArrayList;
import java.util.List;

public class k_2 extends e_2 {
  /** Queued listeners. */
  public final Queue b = new Queue();
  private boolean done;
  private Object result;
  private Exception error;

  public final class Queue {
    private final List<h_2> pending = new ArrayList<>();

    /** Queues a listener; it is delivered by the next i() after the outcome is known. */
    public void a(h_2 listener) { synchronized (k_2.this) { pending.add(listener); } }
  }

  /** Delivers the queued listeners, in order, if the outcome is known; else they go when it is set. */
  public synchronized void i() {
    if (!done) return;
    List<h_2> now = new ArrayList<>(b.pending);
    b.pending.clear();
    for (h_2 l : now) l.deliver(this, result, error);
  }

  public void setResult(Object value) { finish(value, null); }

  public void setException(Exception e) { finish(null, e); }

  private synchronized void finish(Object value, Exception e) {
    if (done) throw new IllegalStateException("task already complete");
    result = value;
    error = e;
    done = true;
    i();
  }
}
