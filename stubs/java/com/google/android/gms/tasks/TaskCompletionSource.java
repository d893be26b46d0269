// Stand-in for the tasks library's type: makes a task and sets its outcome once.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class TaskCompletionSource<TResult> {
  private final Outcome task = new Outcome();

  public Task<TResult> getTask() { return task; }

  /**
   * Only setResult and setException exist here; the library also has trySetResult and
   * trySetException, which return false instead of throwing once the task is set.
   */
  public void setResult(TResult value) { task.finish(value, null); }

  public void setException(Exception e) { task.finish(null, e); }

  private final class Outcome extends Task<TResult> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean done;
    private TResult result;
    private Exception error;

    @Override public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
      return add(() -> { if (error != null) executor.execute(() -> listener.onFailure(error)); });
    }

    @Override public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
      return add(() -> { if (error == null) executor.execute(() -> listener.onSuccess(result)); });
    }

    @Override public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
      return add(() -> executor.execute(() -> listener.onComplete(this)));
    }

    /** Queues a delivery; it runs now if the outcome is known, else when it is set, in order. */
    private synchronized Task<TResult> add(Runnable delivery) {
      pending.add(delivery);
      deliver();
      return this;
    }

    private synchronized void finish(TResult value, Exception e) {
      if (done) throw new IllegalStateException("task already complete");
      result = value;
      error = e;
      done = true;
      deliver();
    }

    private void deliver() {
      if (!done) return;
      List<Runnable> now = new ArrayList<>(pending);
      pending.clear();
      for (Runnable r : now) r.run();
    }
  }
}
