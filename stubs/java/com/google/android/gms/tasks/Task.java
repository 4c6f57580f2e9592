// Stand-in for Google Play services' Task (not served here; see README).
// The stand-ins make Tasks that are already complete, with a result or an exception; a listener
// added is called at once on the calling thread.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null) {
            throw new IllegalStateException("task failed", exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
