// Stand-in for the tasks library's type: task executors.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class TaskExecutors {
  private TaskExecutors() {}

  /** Runs on the main thread, through a Handler. */
  public static final Executor MAIN_THREAD = new Executor() {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override public void execute(Runnable r) {
      if (!handler.post(r)) throw new RejectedExecutionException("looper gone");
    }
  };
}
