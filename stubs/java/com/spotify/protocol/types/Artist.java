// Stand-in for the Spotify App Remote SDK's Artist type (not served here; see README).
package com.spotify.protocol.types;

public class Artist {
    public final String name;

    public Artist(String name) {
        this.name = name;
    }
}
