// Stand-in for the Spotify App Remote SDK's PlayerApi (not served here; see README).
package com.spotify.android.appremote.api;

import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.client.Subscription;
import com.spotify.protocol.types.PlayerContext;
import com.spotify.protocol.types.PlayerState;

/**
 * Controls the in-memory player (see Player). Commands sent through a remote that is no longer
 * connected are ignored.
 */
public class PlayerApi {

    private final SpotifyAppRemote remote;

    PlayerApi(SpotifyAppRemote remote) {
        this.remote = remote;
    }

    public void play(String uri) {
        if (remote.isConnected()) {
            Player.get().play(uri);
        }
    }

    public void pause() {
        if (remote.isConnected()) {
            Player.get().pause();
        }
    }

    public void resume() {
        if (remote.isConnected()) {
            Player.get().resume();
        }
    }

    public void seekTo(long positionMs) {
        if (remote.isConnected()) {
            Player.get().seekTo(positionMs);
        }
    }

    public void skipNext() {
        if (remote.isConnected()) {
            Player.get().skipNext();
        }
    }

    public void skipPrevious() {
        if (remote.isConnected()) {
            Player.get().skipPrevious();
        }
    }

    public void skipToIndex(String uri, int index) {
        if (remote.isConnected()) {
            Player.get().skipToIndex(uri, index);
        }
    }

    public CallResult<PlayerState> getPlayerState() {
        if (!remote.isConnected()) {
            return new CallResult<PlayerState>(null, new IllegalStateException("Spotify: not connected")) {
            };
        }
        return new CallResult<PlayerState>(Player.get().state(), null) {
        };
    }

    /** Tells the subscriber the current state at once, then every change. */
    public Subscription<PlayerState> subscribeToPlayerState() {
        return Player.get().subscribeToState(remote);
    }

    /** Tells the subscriber the current context at once, then every time something is played. */
    public Subscription<PlayerContext> subscribeToPlayerContext() {
        return Player.get().subscribeToContext(remote);
    }
}
