// Stand-in for the Spotify App Remote SDK's CallResult (not served here; see README).
package com.spotify.protocol.client;

import android.os.Handler;
import android.os.Looper;

/**
 * The answer to one request: either a result or an error, known when the object is made.
 * Each callback set here is called once, on the main looper.
 */
public class CallResult<T> {

    public interface ResultCallback<T> {
        void onResult(T data);
    }

    private final T result;
    private final Throwable error;

    /** Made by the stand-in's remote (an anonymous subclass); error == null means success. */
    protected CallResult(T result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public CallResult<T> setResultCallback(final ResultCallback<T> callback) {
        if (callback != null && error == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
        return this;
    }

    public CallResult<T> setErrorCallback(final ErrorCallback callback) {
        if (callback != null && error != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
        return this;
    }
}
