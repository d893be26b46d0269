// Stand-in for the tasks library's type: success listener.
package com.google.android.gms.tasks;

@FunctionalInterface
public interface OnSuccessListener<TResult> {
  void onSuccess(TResult result);
}
