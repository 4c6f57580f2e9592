// Stand-in for the Spotify App Remote SDK's Track type (not served here; see README).
package com.spotify.protocol.types;

public class Track {
    public final String uri;
    public final String name;
    public final Artist artist;
    /** Milliseconds. */
    public final long duration;

    public Track(String uri, String name, Artist artist, long duration) {
        this.uri = uri;
        this.name = name;
        this.artist = artist;
        this.duration = duration;
    }
}
