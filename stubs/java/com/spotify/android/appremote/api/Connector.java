// Stand-in for the Spotify App Remote SDK's Connector (not served here; see README).
package com.spotify.android.appremote.api;

public interface Connector {

    interface ConnectionListener {
        void onConnected(SpotifyAppRemote spotifyAppRemote);

        void onFailure(Throwable error);
    }
}
