// Stand-in for the Spotify App Remote SDK's PlayerState type (not served here; see README).
package com.spotify.protocol.types;

public class PlayerState {
    /** null when nothing is loaded. */
    public final Track track;
    /** Milliseconds into the track. */
    public final long playbackPosition;
    /** 1 while playing, 0 while paused. */
    public final float playbackSpeed;

    public PlayerState(Track track, long playbackPosition, float playbackSpeed) {
        this.track = track;
        this.playbackPosition = playbackPosition;
        this.playbackSpeed = playbackSpeed;
    }
}
