// Stand-in for the Spotify App Remote SDK's PlayerContext type (not served here; see README).
package com.spotify.protocol.types;

public class PlayerContext {
    /** The URI last played from ("" before anything was played). */
    public final String uri;
    public final String title;
    /** "playlist", "album", "track", ... ("" before anything was played). */
    public final String type;

    public PlayerContext(String uri, String title, String type) {
        this.uri = uri;
        this.title = title;
        this.type = type;
    }
}
