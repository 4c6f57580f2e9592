// Stand-in for Google Play services' PendingResult (not served here; see README).
// The stand-ins answer at once, so a PendingResult already holds its result and hands it to the
// callback on the calling thread as soon as one is set.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
