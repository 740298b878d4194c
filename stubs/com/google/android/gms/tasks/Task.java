// Stand-in for Google Play services' com.google.android.gms.tasks.Task (not served): the result of
// an asynchronous operation. Only the members the app calls.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /**
     * The listener is called once the task is complete (at once when it already is).
     */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
