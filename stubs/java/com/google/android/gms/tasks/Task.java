// Stand-in for the tasks library's type: an outcome that is set once, with listeners run on executors.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/**
 * Has only the three listener methods; the library's Task also has getResult, isComplete and
 * continuations.
 */
public abstract class Task<TResult> {
  public abstract Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener);

  public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener);

  public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);
}
