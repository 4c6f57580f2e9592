// Stand-in for the Spotify App Remote SDK's Subscription (not served here; see README).
package com.spotify.protocol.client;

import android.os.Handler;
import android.os.Looper;

/**
 * A stream of events from the player. Events and lifecycle calls arrive on the main looper;
 * after cancel() no more events are delivered.
 */
public class Subscription<T> {

    public interface EventCallback<T> {
        void onEvent(T data);
    }

    public interface LifecycleCallback {
        void onStart();

        void onStop();
    }

    private volatile EventCallback<T> eventCallback;
    private volatile ErrorCallback errorCallback;
    private volatile LifecycleCallback lifecycleCallback;
    private volatile boolean canceled;

    /** Made by the stand-in's remote (its own subclass). */
    protected Subscription() {
    }

    public Subscription<T> setEventCallback(EventCallback<T> callback) {
        eventCallback = callback;
        return this;
    }

    /** Kept; the in-memory player behind the stand-in has no failure to report. */
    public Subscription<T> setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
        return this;
    }

    /** onStart follows at once (the stream is already running) unless cancelled. */
    public Subscription<T> setLifecycleCallback(final LifecycleCallback callback) {
        lifecycleCallback = callback;
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        callback.onStart();
                    }
                }
            });
        }
        return this;
    }

    public void cancel() {
        if (canceled) {
            return;
        }
        canceled = true;
        final LifecycleCallback callback = lifecycleCallback;
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onStop();
                }
            });
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Hands one event to the event callback on the main looper (used by the stand-in's remote). */
    protected void deliver(final T event) {
        post(new Runnable() {
            @Override
            public void run() {
                EventCallback<T> callback = eventCallback;
                if (!canceled && callback != null) {
                    callback.onEvent(event);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
