/*
 * Wraps the Spotify App Remote and authorization SDKs so the app's web page can drive Spotify
 * playback, and reports every result back by posting JavaScript through the main NativeToJS
 * handler. connect checks for the Spotify app and offers a store dialog if it is missing, then
 * opens a remote connection; onConnected subscribes to capabilities, player context and player
 * state before the caller's callback runs. The player-state callback caches track, pause flag,
 * duration and position in fields, and sendCurrentState pushes that cache to the page. Playlist
 * import arms addingPlaylist after a delay, so the next playlist context Spotify reports is
 * forwarded to the page. Token login is split between getSpotifyUserToken and onActivityResult,
 * which expects the activity result for REQUEST_AUTH_CODE to be forwarded to it.
 */
package com.meltavik.lingoalcoach;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.spotify.android.appremote.api.ConnectionParams;
import com.spotify.android.appremote.api.Connector;
import com.spotify.android.appremote.api.SpotifyAppRemote;
import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.client.ErrorCallback;
import com.spotify.protocol.client.Subscription;
import com.spotify.protocol.types.Capabilities;
import com.spotify.protocol.types.PlayerContext;
import com.spotify.protocol.types.PlayerState;
import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SpotifyApiHost {

    private Context context;
    private String USER_TOKEN;
    /**
     * Used both by the App Remote connection parameters and by the token request, so both flows
     * send the same redirect.
     */
    private static final String REDIRECT_URI = "com.meltavik.lingoal.sprakkraft://callback";

    /**
     * Passed to openLoginActivity and matched again in onActivityResult to recognise the login
     * result among other activity results.
     */
    public final static int REQUEST_AUTH_CODE = 1337;

    public SpotifyApiHost(Context context) {
        this.context = context;
    }

    /**
     * Returns true when the package lookup succeeds. Otherwise it shows a dialog on the current
     * activity and returns false at once, without waiting for the user's choice, so connect aborts
     * even if the user goes on to install.
     */
    public boolean checkInstalled() {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.spotify.music", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Resources res = context.getResources();
            String msg = res.getString(R.string.Spotify_confirm_install);

            AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity)
                    .setMessage(msg)
                    .setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(res.getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Install Spotify

                    final String referrer = "adjust_campaign=" + context.getPackageName() + "&adjust_tracker=ndjczk&utm_source=adjust_preinstall";

                    // The market scheme is tried first; if no activity handles it,
                    // ActivityNotFoundException falls back to the web store page with the same id
                    // and referrer.
                    try {
                        Uri uri = Uri.parse("market://details").buildUpon()
                                .appendQueryParameter("id", "com.spotify.music")
                                .appendQueryParameter("referrer", referrer)
                                .build();
                        PolyApplication.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));

                    } catch (ActivityNotFoundException anfe) {
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details").buildUpon()
                                .appendQueryParameter("id", "com.spotify.music")
                                .appendQueryParameter("referrer", referrer)
                                .build();
                        PolyApplication.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                }
            });
            builder.setNegativeButton(res.getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing
                }
            });
            builder.show();
            return false;
        }
    }

    private static final String TAG = "SpotifyApiHost";

    /**
     * Live connection; null before the first successful connect and after disconnect. Most
     * commands check it and isConnected before use.
     */
    private SpotifyAppRemote mSpotifyAppRemote;

    /**
     * True from the start of a connect attempt until one of its listener callbacks runs; onFailure
     * reads the old value to decide whether the page is told about the error.
     */
    private boolean isConnecting;

    /**
     * Cache of the last player state, in the form sendCurrentState sends. Strings are kept
     * non-null (empty when unknown); duration and position are milliseconds as given by the SDK.
     */
    private String trackUri = "";
    private String title = "";
    private String artist = "";
    private long duration = 0;
    private long position = 0;
    private boolean paused = true;

    /**
     * URIs last requested through playInt; the context callback compares incoming context URIs
     * with them, and playbackEnded clears both.
     */
    private String playingPlaylistUri = "";
    private String playingTrackUri = "";
    private boolean playingStarted;

    /**
     * Armed by prepareToAddPlaylist after its delay and cleared by play and by most context
     * events.
     */
    private boolean addingPlaylist;

    /**
     * Clears the requested URIs, pauses Spotify and notifies the page. Each property in the script
     * is guarded, so it does nothing if the page has no playbackEnded hook.
     */
    private void playbackEnded() {
        playingPlaylistUri = "";
        playingTrackUri = "";
        mSpotifyAppRemote.getPlayerApi().pause();
        PolyApplication.mainNativeToJS.handler.post(new Runnable() {
            public void run() {
                String js = "window.poly.songPlayer && window.poly.songPlayer.playbackEnded && window.poly.songPlayer.playbackEnded()";
                PolyApplication.mainNativeToJS.eval(js, Utils.getHomeHost());
            }
        });
    }

    /**
     * Connects, showing the auth view if needed, pauses, and only sets addingPlaylist 2000 ms
     * later. Context events within those two seconds find the flag off and are not forwarded as a
     * chosen playlist.
     */
    public void prepareToAddPlaylist() {
        connect(true, new Runnable() {
            @Override
            public void run() {
                pause();
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        addingPlaylist = true;
                        // Cancelling after the single run ends the Timer's background thread.
                        timer.cancel();
                    }
                }, 2000);
            }
        });
    }

    /**
     * Does nothing without a live connection. On the song-player page a title containing "silent
     * track" in any case, e.g. "Silent Track 30s", is treated as the end of playback:
     * playbackEnded runs and no state is sent.
     */
    public void sendCurrentState() {
        if (mSpotifyAppRemote == null || !mSpotifyAppRemote.isConnected()) {
            return;
        }
        if (PolyApplication.currentActivity.getCurrPage().equals("song-player")) {
            if (title.toLowerCase().contains("silent track")) {
                playbackEnded();
                return;
            }
        }
        PolyApplication.mainNativeToJS.handler.post(new Runnable() {
            public void run() {
                // Strings are escaped because they go inside single-quoted JavaScript literals;
                // Locale.US keeps numbers in ASCII digits, e.g. duration 215000 and position 4200
                // print as is.
                String js = String.format(Locale.US, "window.poly.songPlayer && window.poly.songPlayer.songStateChanged && window.poly.songPlayer.songStateChanged('%s', '%s', '%s', %s, %s, %s)",
                        Utils.escape(trackUri),
                        Utils.escape(title),
                        Utils.escape(artist),
                        duration,
                        position,
                        paused ? "true" : "false"
                    );
                PolyApplication.mainNativeToJS.eval(js, Utils.getHomeHost());
            }
        });
    }

    private Subscription<PlayerState> mPlayerStateSubscription;
    @SuppressLint("SetTextI18n")
    private final Subscription.EventCallback<PlayerState> mPlayerStateEventCallback = new Subscription.EventCallback<PlayerState>() {
        @Override
        public void onEvent(PlayerState playerState) {
            boolean changed = false;
            // No track means nothing is loaded: the cache is reset, and a change is reported only
            // if a track URI was cached before.
            if (playerState.track == null) {
                if (SpotifyApiHost.this.trackUri != null && SpotifyApiHost.this.trackUri.length() != 0) {
                    changed = true;
                }
                SpotifyApiHost.this.trackUri = "";
                SpotifyApiHost.this.title = "";
                SpotifyApiHost.this.artist = "";
                SpotifyApiHost.this.duration = 0;
                SpotifyApiHost.this.position = 0;
                SpotifyApiHost.this.paused = true;
            } else {
                String uri = playerState.track.uri;
                if (uri == null) {
                    uri = "";
                }
                // A speed of zero or below counts as paused, e.g. 0.0 gives paused and 1.0 gives
                // playing.
                boolean paused = playerState.playbackSpeed <= 0.0f;
                long duration = playerState.track.duration;
                // The comparison must run before the assignments below overwrite the cache, or no
                // change would ever be seen.
                if (!uri.equals(SpotifyApiHost.this.trackUri) || paused != SpotifyApiHost.this.paused || duration != SpotifyApiHost.this.duration) {
                    changed = true;
                }

                SpotifyApiHost.this.trackUri = uri;
                SpotifyApiHost.this.title = playerState.track.name;
                if (SpotifyApiHost.this.title == null) {
                    SpotifyApiHost.this.title = "";
                }
                // Artist and name may each be null; both cases end as an empty string.
                SpotifyApiHost.this.artist = playerState.track.artist != null ? playerState.track.artist.name : "";
                if (SpotifyApiHost.this.artist == null) {
                    SpotifyApiHost.this.artist = "";
                }
                SpotifyApiHost.this.duration = duration;
                SpotifyApiHost.this.paused = paused;

                SpotifyApiHost.this.position = playerState.playbackPosition;
            }

            if (changed) {
                sendCurrentState();
            }
        }
    };

    private Subscription<PlayerContext> mPlayerContextSubscription;
    @SuppressLint("SetTextI18n")
    private final Subscription.EventCallback<PlayerContext> mPlayerContextEventCallback = new Subscription.EventCallback<PlayerContext>() {
        @Override
        public void onEvent(PlayerContext data) {
            if (data.uri.equals(playingPlaylistUri) || data.uri.equals(playingTrackUri)) {
                playingStarted = true;
            }
            if (addingPlaylist) {
                if (data.type.equals("playlist")) {
                    // Requires text after "playlist:". For "spotify:playlist:abc" the split gives
                    // two parts; for a URI ending in "playlist:" the trailing empty part is
                    // dropped, leaving one, and the early return leaves addingPlaylist armed and
                    // sends no state.
                    String[] components = data.uri.split("playlist:");
                    if (components.length < 2) {
                        return;
                    }
                    PolyApplication.mainNativeToJS.handler.post(new Runnable() {
                        public void run() {
                            String js = String.format(Locale.US,
                                    "window.poly.addPlaylist && window.poly.addPlaylist('%s', '%s')",
                                    Utils.escape(data.uri), Utils.escape(data.title));
                            PolyApplication.mainNativeToJS.eval(js, Utils.getHomeHost());
                        }
                    });
                }
            }
            // Any other context event disarms the flag, so only the first context after arming can
            // be imported; a non-playlist context disarms it without importing.
            addingPlaylist = false;
            sendCurrentState();
        }
    };

    private Subscription<Capabilities> mCapabilitiesSubscription;

    /**
     * Shared by all subscriptions and capability queries; errors are only logged.
     */
    private final ErrorCallback mErrorCallback = new ErrorCallback() {
        @Override
        public void onError(Throwable throwable) {
            logError(throwable, "Boom!");
        }
    };

    /**
     * No-op unless connected; clearing the field makes later commands see null and take their
     * reconnect path.
     */
    public void disconnect() {
        if (mSpotifyAppRemote == null || !mSpotifyAppRemote.isConnected()) {
            return;
        }

        Log.d(TAG, "Disconnect Spotify");

        SpotifyAppRemote.disconnect(mSpotifyAppRemote);
        mSpotifyAppRemote = null;
    }

    /**
     * Checks in order: a missing client id returns silently; an existing connection runs the
     * callback synchronously; a null callback returns here, before any install check or connection
     * attempt.
     */
    public void connect(boolean showAuthView, Runnable callback) {
        final String spotifyClientId = context.getResources().getString(R.string.spotify_client_id);
        if (spotifyClientId == null || spotifyClientId.trim().length() == 0) {
            return;
        }

        if (mSpotifyAppRemote != null && mSpotifyAppRemote.isConnected()) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        if (callback == null) {
            return;
        }

        // checkInstalled has already shown the install dialog; the callback is not run.
        if (!checkInstalled()) {
            JSToNative.sendLogEvent("spotifyConnect", "result=not-installed");
            return;
        }

        Log.d(TAG, "Connect Spotify");
        ConnectionParams connectionParams = new ConnectionParams.Builder(spotifyClientId)
                .setRedirectUri(REDIRECT_URI)
                .showAuthView(showAuthView)
                .build();

        // Set before connecting so onFailure can tell a failed attempt from a later connection
        // loss.
        isConnecting = true;
        SpotifyAppRemote.connect(PolyApplication.currentActivity, connectionParams,
            new Connector.ConnectionListener() {

                @Override
                public void onConnected(SpotifyAppRemote spotifyAppRemote) {
                    isConnecting = false;
                    Log.d(TAG, "Spotify connected");
                    JSToNative.sendLogEvent("spotifyConnect", "result=connected");
                    // The remote must be stored before onConnected, because the subscriptions it
                    // sets up read mSpotifyAppRemote. The callback runs last, once everything is
                    // ready. A connection that an earlier attempt opened meanwhile is closed.
                    if (mSpotifyAppRemote != null && mSpotifyAppRemote != spotifyAppRemote)
                        SpotifyAppRemote.disconnect(mSpotifyAppRemote);
                    mSpotifyAppRemote = spotifyAppRemote;
                    SpotifyApiHost.this.onConnected();
                    callback.run();
                }

                @Override
                public void onFailure(Throwable error) {
                    // Captured before clearing: only a failure during an attempt reaches
                    // spotifyError, while a failure after onConnected cleared the flag goes to the
                    // debug log alone.
                    boolean wasConnecting = isConnecting;
                    isConnecting = false;
                    Log.d(TAG, String.format("Connection failed: %s", error));
                    JSToNative.sendLogEvent("spotifyConnect", "result=failed");
                    onDisconnected();
                    PolyApplication.mainNativeToJS.handler.post(new Runnable() {
                        public void run() {
                            PolyApplication.mainNativeToJS.eval(String.format("window.poly.users.core.debugLog('%s')", Utils.escape(error.toString())), Utils.getHomeHost());
                            if (wasConnecting) {
                                PolyApplication.mainNativeToJS.eval(String.format("window.poly.spotifyError('%s')", Utils.escape(error.toString())), Utils.getHomeHost());
                            }
                        }
                    });
                }
            });
    }

    /**
     * For each of the three subscriptions, an active previous one is cancelled before subscribing
     * again on the current remote, so a reconnect does not leave two callbacks feeding the same
     * fields.
     */
    private void onConnected() {
        if (mCapabilitiesSubscription != null && !mCapabilitiesSubscription.isCanceled()) {
            mCapabilitiesSubscription.cancel();
            mCapabilitiesSubscription = null;
        }
        // Stored as a Subscription so the next onConnected can cancel it; its event callback is
        // empty and only errors are handled.
        mCapabilitiesSubscription =
                (Subscription<Capabilities>)
                        mSpotifyAppRemote
                                .getUserApi()
                                .subscribeToCapabilities()
                                .setEventCallback(
                                        new Subscription.EventCallback<Capabilities>() {
                                            @Override
                                            @SuppressLint("SetTextI18n")
                                            public void onEvent(Capabilities capabilities) {
                                            }
                                        })
                                .setErrorCallback(mErrorCallback);

        // One-shot capability query whose result is only logged.
        mSpotifyAppRemote
                .getUserApi()
                .getCapabilities()
                .setResultCallback(
                        new CallResult.ResultCallback<Capabilities>() {
                            @Override
                            public void onResult(Capabilities capabilities) {
                                logMessage(String.format("Can play on demand: %s", capabilities.canPlayOnDemand));
                            }
                        })
                .setErrorCallback(mErrorCallback);

        if (mPlayerContextSubscription != null && !mPlayerContextSubscription.isCanceled()) {
            mPlayerContextSubscription.cancel();
            mPlayerContextSubscription = null;
        }
        mPlayerContextSubscription =
                (Subscription<PlayerContext>)
                        mSpotifyAppRemote
                                .getPlayerApi()
                                .subscribeToPlayerContext()
                                .setEventCallback(mPlayerContextEventCallback)
                                .setErrorCallback(mErrorCallback);

        if (mPlayerStateSubscription != null && !mPlayerStateSubscription.isCanceled()) {
            mPlayerStateSubscription.cancel();
            mPlayerStateSubscription = null;
        }
        // Feeds mPlayerStateEventCallback; the lifecycle callback only logs start and stop.
        mPlayerStateSubscription =
                (Subscription<PlayerState>)
                        mSpotifyAppRemote
                                .getPlayerApi()
                                .subscribeToPlayerState()
                                .setEventCallback(mPlayerStateEventCallback)
                                .setLifecycleCallback(
                                        new Subscription.LifecycleCallback() {
                                            @Override
                                            public void onStart() {
                                                logMessage("Event: start");
                                            }

                                            @Override
                                            public void onStop() {
                                                logMessage("Event: end");
                                            }
                                        })
                                .setErrorCallback(mErrorCallback);
    }

    private void onDisconnected() {
    }

    private void logMessage(String msg) {
        Log.d(TAG, msg);
    }

    private void logError(Throwable throwable, String msg) {
        Log.e(TAG, msg, throwable);
    }

    /**
     * Builds "cb(result)" with result inserted as raw JavaScript, so callers pass literals such as
     * "-1" or a number; an empty result gives "cb()". The passed NativeToJS only supplies the
     * handler, while evaluation goes through mainNativeToJS on the given WebView.
     */
    private void callBack(NativeToJS nativeToJS, String cb, WebView host, final String result) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String js = cb + "(" + result + ")";
                PolyApplication.mainNativeToJS.eval(js, host);
            }
        });
    }

    /**
     * Answers asynchronously with the playback position in milliseconds, or -1 when not connected
     * or when the query fails.
     */
    public void getCurrentTime(NativeToJS nativeToJS, String cb, WebView host) {
        if (mSpotifyAppRemote == null || !mSpotifyAppRemote.isConnected()) {
            callBack(nativeToJS, cb, host, "-1");
            return;
        }

        mSpotifyAppRemote
                .getPlayerApi()
                .getPlayerState()
                .setResultCallback(
                        new CallResult.ResultCallback<PlayerState>() {
                            @Override
                            public void onResult(PlayerState playerState) {
                                callBack(nativeToJS, cb, host, Long.toString(playerState.playbackPosition));
                            }
                        })
                .setErrorCallback(new ErrorCallback() {
                    @Override
                    public void onError(Throwable throwable) {
                        callBack(nativeToJS, cb, host, "-1");
                    }
                });
    }

    /**
     * Resets playingStarted and disarms playlist import. With a null runnable it plays at once on
     * the existing remote without connecting; otherwise it connects first, possibly prompting, and
     * runs the runnable after the play command is issued.
     */
    public void play(String uri, boolean retainCtxt, Runnable runnable) {
        playingStarted = false;
        addingPlaylist = false;

        if (runnable == null) {
            playInt(uri, retainCtxt, null);
            return;
        }

        connect(true, new Runnable() {
            @Override
            public void run() {
                playInt(uri, retainCtxt, runnable);
            }
        });
    }

    /**
     * A URI containing "playlist" counts as a playlist. retainCtxt keeps the other recorded URI:
     * after playing a playlist, a track played with retainCtxt true leaves playingPlaylistUri set,
     * so context events for either match.
     */
    private void playInt(String uri, boolean retainCtxt, Runnable runnable) {
        if (uri.contains("playlist")) {
            this.playingPlaylistUri = uri;
            if (!retainCtxt) {
                this.playingTrackUri = "";
            }
        } else {
            if (!retainCtxt) {
                this.playingPlaylistUri = "";
            }
            this.playingTrackUri = uri;
        }
        mSpotifyAppRemote.getPlayerApi().play(uri);
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Checks only for null, not for a live connection.
     */
    public void pause() {
        if (mSpotifyAppRemote == null) {
            return;
        }
        mSpotifyAppRemote.getPlayerApi().pause();
    }

    /**
     * When not connected this calls connect with a null callback, and the resume request itself is
     * dropped.
     */
    public void resume() {
        if (mSpotifyAppRemote == null || !mSpotifyAppRemote.isConnected()) {
            connect(true, null);
            return;
        }

        mSpotifyAppRemote.getPlayerApi().resume();
    }

    public void seekTo(long newPosition) {
        if (mSpotifyAppRemote == null || !mSpotifyAppRemote.isConnected()) {
            connect(true, null);
            return;
        }

        // Resuming first makes a seek also start playback if it was paused.
        mSpotifyAppRemote.getPlayerApi().resume();
        mSpotifyAppRemote.getPlayerApi().seekTo(newPosition);
    }

    /**
     * Positive counts skip forward and negative counts skip back; the same reconnect path as
     * resume applies.
     */
    public void skipNext(int skips) {
        if (mSpotifyAppRemote == null || !mSpotifyAppRemote.isConnected()) {
            connect(true, null);
            return;
        }

        // Uses the cached position: at 5000 ms, a request of -1 becomes -2, so the first
        // skipPrevious restarts the current track and the second reaches the previous one.
        if (skips < 0) {
            // More than 3 seconds into the track: add one extra step back
            if (this.position > 3000) {
                skips--;
            }
        }
    
        // Commands are issued back to back without waiting for results; zero issues none.
        while (skips != 0) {
            if (skips > 0) {
                mSpotifyAppRemote.getPlayerApi().skipNext();
                skips--;
            } else {
                mSpotifyAppRemote.getPlayerApi().skipPrevious();
                skips++;
            }
        }
    }

    /**
     * Jumps directly to the given track index within the playlist.
     */
    public void playListFromIndex(String playlistUri, int index) {
        if (mSpotifyAppRemote == null || !mSpotifyAppRemote.isConnected()) {
            connect(true, null);
            return;
        }

        mSpotifyAppRemote.getPlayerApi().skipToIndex(playlistUri, index);
    }

    /**
     * Asks Spotify whether on-demand play is allowed. If so, cb is called with no arguments;
     * otherwise a log event is sent and, unless silent, a premium-required toast is shown. cb is
     * not called in that case, nor when not connected or when the query fails; action is only
     * logged.
     */
    public void checkPlayOnDemand(NativeToJS nativeToJS, String cb, boolean silent, String action, WebView host) {
        Log.d(TAG, "checkPlayOnDemand: " + "action: " + action);

        if (mSpotifyAppRemote == null || !mSpotifyAppRemote.isConnected() ) {
            return;
        }

        mSpotifyAppRemote
                .getUserApi()
                .getCapabilities()
                .setResultCallback(
                        new CallResult.ResultCallback<Capabilities>() {
                            @Override
                            public void onResult(Capabilities capabilities) {
                                Log.d(TAG, "checkPlayOnDemand: " + capabilities.canPlayOnDemand);

                                if (capabilities.canPlayOnDemand) {
                                    callBack(nativeToJS, cb, host, "");
                                } else {
                                    JSToNative.sendLogEvent("spotifyFreeAccount", "");
                                    if (!silent) {
                                        Resources res = context.getResources();
                                        Utils.showToast(res.getString(R.string.Message_RequiresPremiumSpotify), false, false);
                                    }
                                }
                            }
                        })
                .setErrorCallback(mErrorCallback);

    }

    /**
     * Opens the Spotify login to request a user token with the given scopes.
     * The result arrives in onActivityResult.
     */
    public void getSpotifyUserToken(String[] scopes) {
        // A missing client id returns without opening anything.
        final String spotifyClientId = context.getResources().getString(R.string.spotify_client_id);
        if (spotifyClientId == null || spotifyClientId.trim().length() == 0) {
            return;
        }

        // The TOKEN response type asks for an access token directly, with no code exchange.
        AuthorizationRequest.Builder builder =
                new AuthorizationRequest.Builder(spotifyClientId,
                        AuthorizationResponse.Type.TOKEN,
                        REDIRECT_URI);

        builder.setScopes(scopes);
        AuthorizationRequest request = builder.build();

        AuthorizationClient.openLoginActivity(PolyApplication.currentActivity, REQUEST_AUTH_CODE, request);
    }

    /**
     * Ignores other request codes. A token is stored and passed to onUserTokenResult as a quoted
     * string, an error calls it with no argument, and any other response type sends nothing to the
     * page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_AUTH_CODE) {
            final AuthorizationResponse response = AuthorizationClient.getResponse(resultCode, intent);

            switch (response.getType()) {
                case TOKEN:
                    USER_TOKEN = response.getAccessToken();

                    PolyApplication.mainNativeToJS.handler.post(new Runnable() {
                        public void run() {
                            PolyApplication.mainNativeToJS.eval("window.poly.onUserTokenResult && window.poly.onUserTokenResult('"+USER_TOKEN+"')", Utils.getHomeHost());
                        }
                    });
                    break;

                case ERROR:
                    PolyApplication.mainNativeToJS.handler.post(new Runnable() {
                        public void run() {
                            PolyApplication.mainNativeToJS.eval("window.poly.onUserTokenResult && window.poly.onUserTokenResult()", Utils.getHomeHost());
                        }
                    });
                    break;

                default:
                    // Do nothing
            }
        }
    }
}
