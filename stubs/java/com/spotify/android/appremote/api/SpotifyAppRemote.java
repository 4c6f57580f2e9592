// Stand-in for the Spotify App Remote SDK's SpotifyAppRemote (not served here; see README).
package com.spotify.android.appremote.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/**
 * A connection to the Spotify app. Connecting needs the Spotify app (package com.spotify.music)
 * to be installed; the player behind it is the in-memory one shared by all connections of the
 * process (see Player).
 */
public class SpotifyAppRemote {

    private static final String SPOTIFY_PACKAGE = "com.spotify.music";

    private volatile boolean connected = true;
    private final PlayerApi playerApi = new PlayerApi(this);
    private final UserApi userApi = new UserApi(this);

    private SpotifyAppRemote() {
    }

    /** Answers the listener on the main looper: onConnected with a new remote, or onFailure. */
    public static void connect(Context context, ConnectionParams params,
                               final Connector.ConnectionListener listener) {
        Throwable failure = null;
        if (params == null || params.clientId == null || params.clientId.trim().length() == 0) {
            failure = new IllegalArgumentException("Spotify connection: no client id");
        } else if (params.redirectUri == null || params.redirectUri.length() == 0) {
            failure = new IllegalArgumentException("Spotify connection: no redirect URI");
        } else {
            try {
                context.getPackageManager().getPackageInfo(SPOTIFY_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                failure = new IllegalStateException("Spotify app is not installed", e);
            }
        }
        final Throwable error = failure;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onConnected(new SpotifyAppRemote());
                } else {
                    listener.onFailure(error);
                }
            }
        });
    }

    /** Ends the connection; its subscriptions are cancelled. The music keeps its state. */
    public static void disconnect(SpotifyAppRemote remote) {
        if (remote == null || !remote.connected) {
            return;
        }
        remote.connected = false;
        Player.get().cancelFeeds(remote);
    }

    public boolean isConnected() {
        return connected;
    }

    public PlayerApi getPlayerApi() {
        return playerApi;
    }

    public UserApi getUserApi() {
        return userApi;
    }
}
