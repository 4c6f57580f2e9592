// Stand-in for the Cast framework's CastSession (not served here; see README).
// There is no Cast device here, so no session ever starts and none is ever made; the members
// below are what a session would offer, answering as a session without a connected receiver.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CastSession extends Session {
    private static final int NOT_CONNECTED = 17;

    private final Map<String, Cast.MessageReceivedCallback> callbacks = new HashMap<>();

    private CastSession() {
    }

    /** Null: without a receiver there is no media channel. */
    public RemoteMediaClient getRemoteMediaClient() {
        return null;
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback)
            throws IOException {
        callbacks.put(namespace, callback);
    }

    public void removeMessageReceivedCallbacks(String namespace) throws IOException {
        callbacks.remove(namespace);
    }

    /** Nothing is sent: the result is a failure. */
    public PendingResult<Status> sendMessage(String namespace, String message) {
        return new PendingResult<Status>(new Status(NOT_CONNECTED));
    }
}
