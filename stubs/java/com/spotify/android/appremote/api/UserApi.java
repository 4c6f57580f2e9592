// Stand-in for the Spotify App Remote SDK's UserApi (not served here; see README).
package com.spotify.android.appremote.api;

import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.client.Subscription;
import com.spotify.protocol.types.Capabilities;

/** The user behind the stand-in has a premium account: play on demand is allowed. */
public class UserApi {

    private final SpotifyAppRemote remote;

    UserApi(SpotifyAppRemote remote) {
        this.remote = remote;
    }

    public CallResult<Capabilities> getCapabilities() {
        if (!remote.isConnected()) {
            return new CallResult<Capabilities>(null, new IllegalStateException("Spotify: not connected")) {
            };
        }
        return new CallResult<Capabilities>(Player.get().capabilities(), null) {
        };
    }

    /** Tells the subscriber the current capabilities once (they never change here). */
    public Subscription<Capabilities> subscribeToCapabilities() {
        return Player.get().subscribeToCapabilities(remote);
    }
}
