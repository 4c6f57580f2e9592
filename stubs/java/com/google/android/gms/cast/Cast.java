// Stand-in for Google Cast's Cast (not served here; see README).
package com.google.android.gms.cast;

public final class Cast {
    private Cast() {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
