// Part of the stand-in for the Spotify App Remote SDK (not served here; see README):
// the player of the "Spotify app", kept in memory for the whole process.
package com.spotify.android.appremote.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.spotify.protocol.client.Subscription;
import com.spotify.protocol.types.Artist;
import com.spotify.protocol.types.Capabilities;
import com.spotify.protocol.types.PlayerContext;
import com.spotify.protocol.types.PlayerState;
import com.spotify.protocol.types.Track;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Nothing is really played. A URI names a context: a track URI ("spotify:track:...") is a context
 * of that one track; any other URI (playlist, album, ...) a context of CONTEXT_TRACKS made-up
 * tracks. Every track lasts TRACK_MS. The position grows with the elapsed time while playing; at
 * the end of a track the next one starts, and after the last one the player stops, paused at the
 * start of the context's first track. Subscribers hear of every change of track, pause state or
 * position jump (not of steady progress); context subscribers hear of every play and every change
 * of context.
 */
final class Player {

    static final long TRACK_MS = 180000;
    static final int CONTEXT_TRACKS = 10;

    private static Player instance;

    static synchronized Player get() {
        if (instance == null) {
            instance = new Player();
        }
        return instance;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable trackEnd = new Runnable() {
        @Override
        public void run() {
            onTrackEnd();
        }
    };

    private final List<Feed<PlayerState>> stateFeeds = new ArrayList<>();
    private final List<Feed<PlayerContext>> contextFeeds = new ArrayList<>();
    private final List<Feed<?>> allFeeds = new ArrayList<>();

    private String contextUri = "";
    private String contextTitle = "";
    private String contextType = "";
    private int trackCount;
    private int index = -1;
    private boolean playing;
    private long basePosition;
    private long startedAt;

    private Player() {
    }

    Capabilities capabilities() {
        return new Capabilities(true);
    }

    // ----- commands -----

    synchronized void play(String uri) {
        if (uri == null || uri.length() == 0) {
            return;
        }
        setContext(uri);
        startTrack(0);
        notifyContext();
        notifyState();
    }

    synchronized void skipToIndex(String uri, int trackIndex) {
        if (uri == null || uri.length() == 0) {
            return;
        }
        boolean newContext = !uri.equals(contextUri);
        if (newContext) {
            setContext(uri);
        }
        startTrack(Math.max(0, Math.min(trackIndex, trackCount - 1)));
        if (newContext) {
            notifyContext();
        }
        notifyState();
    }

    synchronized void pause() {
        if (!playing) {
            return;
        }
        basePosition = position();
        playing = false;
        main.removeCallbacks(trackEnd);
        notifyState();
    }

    synchronized void resume() {
        if (playing || index < 0) {
            return;
        }
        playing = true;
        startedAt = now();
        scheduleTrackEnd();
        notifyState();
    }

    synchronized void seekTo(long positionMs) {
        if (index < 0) {
            return;
        }
        basePosition = Math.max(0, Math.min(positionMs, TRACK_MS));
        startedAt = now();
        if (playing) {
            scheduleTrackEnd();
        }
        notifyState();
    }

    synchronized void skipNext() {
        if (index < 0) {
            return;
        }
        if (index + 1 < trackCount) {
            startTrack(index + 1);
        } else {
            stopAtStart();
        }
        notifyState();
    }

    /** More than 3 s into a track this restarts it; otherwise it goes to the track before. */
    synchronized void skipPrevious() {
        if (index < 0) {
            return;
        }
        if (position() > 3000 || index == 0) {
            basePosition = 0;
            startedAt = now();
            if (playing) {
                scheduleTrackEnd();
            }
        } else {
            startTrack(index - 1);
        }
        notifyState();
    }

    // ----- queries and subscriptions -----

    synchronized PlayerState state() {
        return new PlayerState(track(), index < 0 ? 0 : position(), playing ? 1f : 0f);
    }

    synchronized Subscription<PlayerState> subscribeToState(SpotifyAppRemote owner) {
        return subscribe(owner, stateFeeds, state());
    }

    synchronized Subscription<PlayerContext> subscribeToContext(SpotifyAppRemote owner) {
        return subscribe(owner, contextFeeds, context());
    }

    /** The capabilities never change here: the subscriber hears them once. */
    synchronized Subscription<Capabilities> subscribeToCapabilities(SpotifyAppRemote owner) {
        return subscribe(owner, null, capabilities());
    }

    /** A feed of the owner's that hears the current value at once, and later changes if in feeds. */
    private <T> Subscription<T> subscribe(SpotifyAppRemote owner, List<Feed<T>> feeds, T current) {
        Feed<T> feed = new Feed<>(owner);
        if (owner.isConnected()) {
            if (feeds != null) {
                feeds.add(feed);
            }
            allFeeds.add(feed);
            feed.push(current);
        } else {
            feed.cancel();
        }
        return feed;
    }

    synchronized void cancelFeeds(SpotifyAppRemote owner) {
        for (Iterator<Feed<?>> it = allFeeds.iterator(); it.hasNext(); ) {
            Feed<?> feed = it.next();
            if (feed.owner == owner || feed.isCanceled()) {
                feed.cancel();
                it.remove();
            }
        }
        prune(stateFeeds);
        prune(contextFeeds);
    }

    // ----- inside -----

    private void setContext(String uri) {
        contextUri = uri;
        contextType = typeOf(uri);
        String id = uri.substring(uri.lastIndexOf(':') + 1);
        contextTitle = ("track".equals(contextType) ? "Track " : capitalized(contextType) + " ") + id;
        trackCount = "track".equals(contextType) ? 1 : CONTEXT_TRACKS;
    }

    private static String typeOf(String uri) {
        if (uri.contains(":playlist:")) {
            return "playlist";
        }
        String[] parts = uri.split(":");
        return parts.length >= 3 ? parts[1] : "track";
    }

    private static String capitalized(String s) {
        return s.length() == 0 ? s : s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
    }

    private Track track() {
        if (index < 0) {
            return null;
        }
        if (trackCount == 1) {
            return new Track(contextUri, contextTitle, new Artist("Unknown artist"), TRACK_MS);
        }
        String id = contextUri.substring(contextUri.lastIndexOf(':') + 1);
        return new Track(String.format(Locale.US, "spotify:track:%s%02d", id, index + 1),
                String.format(Locale.US, "%s, track %d", contextTitle, index + 1),
                new Artist("Unknown artist"), TRACK_MS);
    }

    private PlayerContext context() {
        return new PlayerContext(contextUri, contextTitle, contextType);
    }

    private void startTrack(int trackIndex) {
        index = trackIndex;
        basePosition = 0;
        startedAt = now();
        playing = true;
        scheduleTrackEnd();
    }

    private void stopAtStart() {
        main.removeCallbacks(trackEnd);
        index = 0;
        basePosition = 0;
        playing = false;
    }

    private long position() {
        long position = playing ? basePosition + (now() - startedAt) : basePosition;
        return Math.min(position, TRACK_MS);
    }

    private void scheduleTrackEnd() {
        main.removeCallbacks(trackEnd);
        main.postDelayed(trackEnd, Math.max(0, TRACK_MS - position()));
    }

    private synchronized void onTrackEnd() {
        if (!playing || index < 0) {
            return;
        }
        if (position() < TRACK_MS) {
            scheduleTrackEnd();
            return;
        }
        skipNext();
    }

    private void notifyState() {
        prune(stateFeeds);
        PlayerState state = state();
        for (Feed<PlayerState> feed : stateFeeds) {
            feed.push(state);
        }
    }

    private void notifyContext() {
        prune(contextFeeds);
        PlayerContext context = context();
        for (Feed<PlayerContext> feed : contextFeeds) {
            feed.push(context);
        }
    }

    private void prune(List<? extends Feed<?>> feeds) {
        for (Iterator<? extends Feed<?>> it = feeds.iterator(); it.hasNext(); ) {
            Feed<?> feed = it.next();
            if (feed.isCanceled() || !feed.owner.isConnected()) {
                it.remove();
                allFeeds.remove(feed);
            }
        }
    }

    private static long now() {
        return SystemClock.uptimeMillis();
    }
}
