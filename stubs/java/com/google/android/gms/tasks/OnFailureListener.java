// Stand-in for the tasks library's type: failure listener.
package com.google.android.gms.tasks;

@FunctionalInterface
public interface OnFailureListener {
  void onFailure(Exception e);
}
