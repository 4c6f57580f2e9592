// Stand-in for the Spotify App Remote SDK's Capabilities type (not served here; see README).
package com.spotify.protocol.types;

public class Capabilities {
    public final boolean canPlayOnDemand;

    public Capabilities(boolean canPlayOnDemand) {
        this.canPlayOnDemand = canPlayOnDemand;
    }
}
