// Part of the stand-in for the Spotify App Remote SDK (not served here; see README):
// a subscription the in-memory player can push events into.
package com.spotify.android.appremote.api;

import com.spotify.protocol.client.Subscription;

final class Feed<T> extends Subscription<T> {

    final SpotifyAppRemote owner;

    Feed(SpotifyAppRemote owner) {
        this.owner = owner;
    }

    void push(T event) {
        deliver(event);
    }
}
