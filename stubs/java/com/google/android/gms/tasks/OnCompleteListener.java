// Stand-in for the tasks library's type: completion listener.
package com.google.android.gms.tasks;

@FunctionalInterface
public interface OnCompleteListener<TResult> {
  void onComplete(Task<TResult> task);
}
