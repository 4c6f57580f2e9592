/*
 * Runs the lesson player screen. A local player page in the main WebView drives subtitles and
 * playback. In portrait, an EMVideoView and a transparent play/pause page sit above that page and
 * forward taps back to it. Launch extras choose the page variant, the mode and the layout, and
 * selectLayout rearranges the views whenever the orientation changes. The page reports progress
 * and play state through updateSlider and playerPlay, which keep the seek bar, buttons and
 * tracking in step. When a Cast session starts, the listener polls the page for its stream, loads
 * that stream on the receiver, sets the static startCast flag and recreates the activity so the
 * next onCreate runs in cast mode. Static fields carry cast state across that recreation.
 */
package com.meltavik.lingoalcoach;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionBarContextView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends HTMLBaseActivity implements BGHelp.BGHelpDelegate {
    /**
     * Reassigned in every onCreate. PolyCastChannel reaches the activity through this field
     * because the static channel outlives the instance that created it, so receiver messages go to
     * the newest instance.
     */
    private static PlayerActivity thisActivity = null;
    /**
     * Fixed for the life of an instance. It is copied from startCast at the top of onCreate, and
     * onDestroy clears it after tearing the cast session down.
     */
    private static boolean isCast = false;
    /**
     * Set by the cast listener just before it calls recreate(). The next onCreate consumes it, and
     * onDestroy checks it so that a destroy caused by that recreation keeps the session listener
     * registered.
     */
    private static boolean startCast = false;
    private static boolean isAudio = false;
    private static boolean isAudiobook = false;
    /**
     * The cast objects are static so that they outlive the recreate() that switches the activity
     * into cast mode.
     */
    private static CastSession castSession = null;
    /**
     * Reassigned in every onCreate to the video view of the current layout.
     */
    public static EMVideoView emVideoView;

    private static SessionManager sessionManager = null;
    private static SessionManagerListener<CastSession> sessionManagerListener = null;
    private static PolyCastChannel castChannel = null;
    private static RemoteMediaClient remoteMediaClient = null;
    /**
     * Both values are parsed from the page's "format|url" source string and read by startCast. A
     * format of "dash" selects the DASH content type; any other format selects the HLS content
     * type.
     */
    private static String videoFormat = "";
    private static String videoUrl = "";

    private View bottomToolbar;
    private View actionBarFiller;
    private TextView titleView;
    private ActionMenuItemView btnHelp;
    private ActionMenuItemView btnSave;
    private ActionMenuItemView btnShare;
    private ImageButton btnNext;
    private ProgressBar progressBar;
    private SeekBar slider;
    private TextView txtFrom;
    private TextView txtTo;
    private WebView playpauseWebView;

    private int duration = 0;
    private String programId = "";
    private String episodeId = "";
    /**
     * Stays at -1 until the page first reports a time through updateSlider. Until then,
     * onStopTrackingTouch ignores seeks.
     */
    private int currDuration = -1;
    /**
     * Current playback position in milliseconds, clamped to currDuration. It is the time passed to
     * pause and stop tracking.
     */
    private int currTime = 0;
    private String url = "";
    /**
     * Launch extra holding a JSON string. It is parsed in onCreate and forwarded unchanged in the
     * cast custom data.
     */
    private String lang = "{}";
    private String token = "";
    private String title = "";
    private String normalizedTitle = "";
    /**
     * Reset to false in onStart. After that it is driven by playerPlay and by play, pause and seek
     * cast messages, and it gates pause tracking and button icons.
     */
    private boolean playing;
    /**
     * True once playback has started since onCreate or the last onClose. It gates pause tracking
     * in playerPlay and the handling of the receiver's "finished" message.
     */
    private boolean played;
    /**
     * Defaults to true. The first onLoaded clears it, so only later resumes and page loads trigger
     * refreshPlayer.
     */
    private boolean fromBrowser;
    private boolean destroyed;
    /**
     * Kept across state restoration through onSaveInstanceState and pushed back into jsToNative on
     * every onResume.
     */
    private String initialData = "";
    private String subtitleUrl;
    private String videoId;
    private String langlevel;
    private boolean isLandscape;
    /**
     * True when subtitleUrl contains the YouTube host. That selects the YouTube page and hides
     * both the native video view and the play/pause page.
     */
    private boolean isYouTube;
    private boolean showVideoSwitches;
    private JSONObject otherData;
    /**
     * Written in onStop. onConfigurationChanged compares against it to decide between recreating
     * and relayouting in place.
     */
    private int lastOrientation = -1;
    private int currentOrientation = -1;

    private String seriesTitle = "";
    private String episodeTitle = "";

    // true while the user drags the seek bar
    private boolean sliderTouched;

    /**
     * Non-null only while recreateIfNeeded's one-second polling timer is running. The null check
     * prevents a second timer from starting.
     */
    private CountDownTimer recreateCountDown;

    /**
     * The three help coordinate strings are supplied by the play/pause page through setHelpCoords.
     * updateHelp uses them when help points at that page instead of the main one.
     */
    private String helpCoordsBubbles = "";
    private String helpCoordsStepByStep = "";
    private String helpCoordsTest = "";
    /**
     * Stays true when the lang extra is not valid JSON, because the assignment sits inside the
     * parsing try block.
     */
    private boolean useExoMedia = true;

    /**
     * Lets the page start media playback without a tap. The setting exists only on API 17 and
     * later, hence the runtime check.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void init17() {
        // requires API 17
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Allow autoplay without a user gesture
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    /**
     * The order here matters. Cast flags are read before anything else, the theme is set before
     * super.onCreate, and the extras are read before the page URL and layout that depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        thisActivity = this;
        // Consumes the flag left by startCast before the previous instance was recreated, so only
        // this one instance starts in cast mode.
        isCast = startCast;
        startCast = false;

        // Android applies a theme only if it is set before super.onCreate inflates the window
        // decor.
        setTheme(R.style.PolyPlayerLandscapeTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        webView = findViewById(R.id.webViewPlayer);
        bottomToolbar = findViewById(R.id.toolbar_bottom_player);
        actionBarFiller = findViewById(R.id.action_bar_filler_player);

        Bundle extras = getIntent().getExtras();
        // An Intent without extras would fail here, since getExtras() returns null in that case.
        fromBrowser = extras.getBoolean("fromBrowser", true);
        subtitleUrl = extras.getString("subtitleUrl", "");
        url = extras.getString("url", "");
        lang = extras.getString("lang", "");
        token = extras.getString("token", "");
        isYouTube = subtitleUrl.contains("//www.youtube.com");

        String[] subs;
        if (subtitleUrl.contains("?v="))
            subs = subtitleUrl.split("\\?v=");
        else
            subs = subtitleUrl.split("/");

        videoId = subs.length > 0 ? subs[subs.length - 1] : "";
        langlevel = extras.getString("langlevel", "1");
        String otherDataStr = extras.getString("otherData", "{}");
        duration = extras.getInt("duration", 0);
        programId = extras.getString("programId", "");
        episodeId = extras.getString("episodeId", "");
        title = extras.getString("title", "");
        seriesTitle = extras.getString("seriesTitle", "");
        episodeTitle = extras.getString("episodeTitle", "");
        isAudio = extras.getBoolean("isAudio", false);
        isAudiobook = extras.getBoolean("isAudiobook", false);
        showVideoSwitches = extras.getBoolean("showVideoSwitches", false);

        // The Cast session manager is only obtained for non-audio content and not in cast mode. If
        // CastContext throws, both statics are nulled, which later hides the cast button in
        // onCreateOptionsMenu.
        if (Utils.isCastEnabled() && !isAudio && !isCast) {
            try {
                sessionManager = CastContext.getSharedInstance(this).getSessionManager();
                setupCastListener();
            } catch (Exception e) {
                sessionManager = null;
                sessionManagerListener = null;
            }
        }

        try {
            JSONObject json = new JSONObject(lang);
            if (json.has("name")) {
                @SuppressWarnings("unused")
                String langName = json.getString("name");
            }
            // Reached only when lang parses as JSON. Otherwise the catch skips it and useExoMedia
            // keeps its default of true.
            useExoMedia = Utils.isSprakkraft() || !Utils.isPlayer();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Starts as an empty object so that later has() checks still work when the otherData extra
        // is malformed.
        otherData = new JSONObject();
        try {
            otherData = new JSONObject(otherDataStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        emVideoView = findViewById(R.id.video_view_player);
        playpauseWebView = findViewById(R.id.playpauseWebView);

        currentOrientation = getResources().getConfiguration().orientation;
        // Uses the orientation at creation time. selectLayout updates it later.
        isLandscape = (currentOrientation == Configuration.ORIENTATION_LANDSCAPE);

        playpauseWebView.setBackgroundColor(Color.TRANSPARENT);

        // The native video view and play/pause page are used only for non-YouTube content in the
        // native-player mode. Otherwise both are hidden and the main page handles video itself.
        if (!isYouTube && useExoMedia) {
            playpauseWebView.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                playpauseWebView.getSettings().setSafeBrowsingEnabled(false);
            }
            playpauseWebView.getSettings().setJavaScriptEnabled(true);
            playpauseWebView.getSettings().setDomStorageEnabled(true);
            // The play/pause page is a local asset that calls back through the "native" interface
            // below, so it needs JavaScript and DOM storage enabled.
            playpauseWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

            // WebView runs @JavascriptInterface methods on a background thread. For that reason
            // each callback posts its work to the GUI handler or to nativeToJS.handler instead of
            // touching views directly.
            playpauseWebView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void onTogglePlay() {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            togglePlay();
                        }
                    });
                }

                @JavascriptInterface
                public void onOpenSettings() {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            openSettings(isYouTube, false);
                        }
                    });
                }

                @JavascriptInterface
                public void onToggleStepByStep() {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            toggleStepByStep();
                        }
                    });
                }

                @JavascriptInterface
                public void onToggleAutoBubbles() {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            toggleAutoBubbles();
                        }
                    });
                }

                // Forwards the direction argument unchanged to the main page's onPlayNext.
                @JavascriptInterface
                public void onPlayNext(final int dir) {
                    nativeToJS.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            nativeToJS.eval(String.format(Locale.US, "window.poly.onPlayNext(%d)", dir), webView);
                        }
                    });
                }

                @JavascriptInterface
                public void onTest() {
                    nativeToJS.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            nativeToJS.eval("window.poly.test(false)", webView);
                        }
                    });
                }

                // Stores coordinates by type for updateHelp. Unknown types are ignored, and no
                // posting is needed because only fields are written.
                @JavascriptInterface
                public void setHelpCoords(String type, String coords) {
                    if (type.equals("settings"))
                        helpCoordsBubbles = coords;
                    else if (type.equals("toggle-mode"))
                        helpCoordsStepByStep = coords;
                    else if (type.equals("player-test"))
                        helpCoordsTest = coords;
                }
            }, "native");

            // Tapping the video surface toggles playback the same way the toolbar button does.
            emVideoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    togglePlay();
                }
            });
        }
        else {
            emVideoView.setVisibility(View.GONE);
            playpauseWebView.setVisibility(View.GONE);
        }

        // Shows a geo-blocked message when otherData sets "geoBlockedSweden", and a generic
        // unavailable message otherwise. It then returns false.
        emVideoView.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError() {
                boolean geoBlockedSweden = false;
                try {
                    if (otherData.has("geoBlockedSweden")) {
                        geoBlockedSweden = otherData.getBoolean("geoBlockedSweden");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Utils.showToast(getResources().getString(geoBlockedSweden?R.string.Message_geo_blocked_Sweden:R.string.Message_video_unavailable),
                        true, true);
                return false;
            }
        });

        ImageButton btnPlayerNext = findViewById(R.id.player_next_video_button);
        btnPlayerNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are dropped while blocked(3000) returns true. goToNext sets leaveTo to -1
                // before onClose; goToPrev sets it to +1.
                if (blocked(3000))
                    return;

                goToNext();
            }
        });

        ImageButton btnPlayerPrev = findViewById(R.id.player_prev_video_button);
        btnPlayerPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blocked(3000))
                    return;

                goToPrev();
            }
        });

        // The previous and next video buttons are shown only when the launch extra asks for them,
        // as onLeave does when it opens the neighbouring video.
        if (showVideoSwitches) {
            btnPlayerNext.setVisibility(View.VISIBLE);
            btnPlayerPrev.setVisibility(View.VISIBLE);
        }

        // The base class is finished first, so that webView, nativeToJS and jsToNative exist
        // before the listeners and settings below use them.
        super.afterCreate();
        listenToWebView(webView);
        init17();

        // After a restore, the saved page data is pushed back into jsToNative. On a fresh start,
        // the current data is captured so it can be saved later.
        if (savedInstanceState != null) {
            initialData = savedInstanceState.getString("initialData");
            jsToNative.setInitialData(initialData);
        }
        else {
            initialData = jsToNative.getInitialData();
        }

        progressBar = findViewById(R.id.progress_bar_player);

        // The Swiss variant takes precedence over the YouTube variant, and all variants share the
        // same query template.
        String htmlFileName = "player.html?isNewDesign=true&v=%s&langlevel=%s";
        if (Utils.isSwiss())
            htmlFileName = "player-srg.html?isNewDesign=true&v=%s&langlevel=%s";
        else if (isYouTube)
            htmlFileName = "player-yt.html?isNewDesign=true&v=%s&langlevel=%s";

        webView.loadUrl(String.format("file:///android_asset/www/" + htmlFileName +
                        "&landscape=%s&castSender=%s&audio=%s&audiobook=%s%s%s",
                videoId, langlevel,
                (isLandscape && !isCast)?"true":"false",
                isCast?"true":"false",
                isAudio?"true":"false",
                isAudiobook?"true":"false",
                Utils.isSwiss()?"&isSwiss=true":"",
                Utils.isFinn()?"&isFinn=true":""));
        playpauseWebView.loadUrl("file:///android_asset/www/player-playpause.html");

        btnNext = findViewById(R.id.player_next_button);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        slider = findViewById(R.id.player_seeker);
        // Seek bar units are milliseconds, because updateSlider sets its max to currDuration and
        // its progress to currTime.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, updateSlider stores times but stops moving the thumb. Tracking
                // is paused at the old position when playback was running.
                sliderTouched = true;
                if (playing) {
                    Comscore.notifyPause(currTime);
                }
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, tracking restarts at the new position if playback was running. The
                // seek then goes either to the receiver as a "seek" message with the millisecond
                // time, or to the page with playerSetTime.
                sliderTouched = false;
                if (currDuration <= 0)
                    return;
                final int time = slider.getProgress();
                if (playing) {
                    Comscore.notifyPlay(time);
                }
                if (isCast)
                    sendCastMessage("seek", time);
                else {
                    nativeToJS.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            nativeToJS.eval(String.format(Locale.US,
                                    "window.poly.playerSetTime(%d, true)", time), webView);
                        }
                    });
                }
            }
        });

        ImageButton btnPlayerSettings = findViewById(R.id.player_settings_button);
        btnPlayerSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings(isYouTube, false);
            }
        });
        // The settings button is made visible here only for audio content.
        if (isAudio) {
            btnPlayerSettings.setVisibility(View.VISIBLE);
        }

        txtFrom = findViewById(R.id.player_from);
        txtTo = findViewById(R.id.player_to);

        // register BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        receiver = new ScreenReceiver();

        registerReceiver(receiver, intentFilter);

        currTime = 0;
        played = false;

        // Cast and audio sessions are locked to portrait. That is also why the page's landscape
        // parameter is false in cast mode.
        if (isCast || isAudio) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // animate is false because the page is still loading and would not yet handle
        // orientationChanged.
        selectLayout(currentOrientation, false);

        Comscore.openVideo(otherData);
        // The normalized title returned here is the key for all later media play, stop and close
        // tracking calls.
        normalizedTitle = Adobe.openVideo(otherData, duration);

        HashMap<String, Object> map = Adobe.getLastStateMap();
        map.put("svt_avsnitt", episodeId);
        map.put("svt_langd", duration);
        map.put("svt_vstart", "manuell");
        map.put("event5", "event5");
        Adobe.trackAction("sprakplay.svt.se.openvideo", map);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved before the super call, so it is included in the bundle that onCreate reads back.
        outState.putString("initialData", initialData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // lastOrientation stays -1 until the first onStop, so while the activity remains in the
        // foreground the layout is switched in place. If the activity was stopped in portrait (1)
        // and the configuration now reports landscape (2), it is recreated instead.
        if (lastOrientation != -1 && newConfig.orientation != lastOrientation)
            recreate();
        else
            selectLayout(newConfig.orientation, true);
    }

    /**
     * Rebuilds the layout for one orientation. Landscape shows the page full-screen over a
     * full-size video with transparent bars. Portrait shows a 16:9 video above the page and a
     * coloured toolbar with a title. The open dictionary popup is always closed first, and the
     * options menu is invalidated so onCreateOptionsMenu picks the white or normal menu.
     */
    private void selectLayout(int orientation, boolean animate) {
        currentOrientation = orientation;

        isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // make sure dict is closed
        DictPopupWindow.close(true, true);

        RelativeLayout.LayoutParams params;

        invalidateOptionsMenu();
        ActionBar actionBar = getSupportActionBar();

        // Colours depend on the app variant. The dark variant uses one colour for both the bar and
        // the title background, the non-player variant uses separate bar and title colours, and
        // the player variant uses a single shared colour.
        String bgColor;
        String titleBgColor;
        if (Utils.isDark())
            bgColor = titleBgColor = "#000000";
        else if (!Utils.isPlayer()) {
            bgColor = Utils.isComm() ? "#192150" : "#4b87f5";
            titleBgColor = "#c3e4ff";
        }
        else
            bgColor = titleBgColor = "#c3eebb";
        // In landscape the status bar is translucent, the action bar and bottom toolbar are
        // transparent, and the page is stretched from the parent's top to its bottom over the
        // video.
        if (isLandscape) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (actionBar != null)
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            bottomToolbar.setBackgroundColor(Color.parseColor("#00000000"));

            if (isYouTube)
                emVideoView.setVisibility(View.GONE);
            else {
                android.view.ViewGroup.LayoutParams lp = emVideoView.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                emVideoView.setLayoutParams(lp);
            }
            playpauseWebView.setVisibility(View.GONE);

            actionBarFiller.setVisibility(View.GONE);
            params = (RelativeLayout.LayoutParams)webView.getLayoutParams();
            params.removeRule(RelativeLayout.BELOW);
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            webView.setLayoutParams(params);

            // The portrait title view is detached from its parent and forgotten, so portrait can
            // add a fresh one through Utils.addTitleView.
            if (titleView != null && titleView.getParent() != null)
                ((ViewGroup)titleView.getParent()).removeView(titleView);
            titleView = null;
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (actionBar != null)
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(bgColor)));

            // The video is sized to the usable width at 16:9 using integer division. For example,
            // a width of 1080 gives a height of 9720 / 16 = 607.
            if (!isCast && !isAudio) {
                Point usableSize = Utils.getAppUsableScreenSize();
                android.view.ViewGroup.LayoutParams lp = emVideoView.getLayoutParams();
                lp.height = (usableSize.x * 9) / 16;
                lp.width = usableSize.x;
                emVideoView.setLayoutParams(lp);

                playpauseWebView.setVisibility(useExoMedia ? View.VISIBLE : View.GONE);
            }

            actionBarFiller.setVisibility(View.VISIBLE);
            params = (RelativeLayout.LayoutParams)webView.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Without a native video (cast, YouTube, audio or web-only playback), the page is
            // pinned to the top and both native views are hidden. Otherwise it sits below the
            // video view. In both cases it ends above the bottom toolbar.
            if (isCast || isYouTube || isAudio || !useExoMedia) {
             params.removeRule(RelativeLayout.BELOW);
             params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

             emVideoView.setVisibility(View.GONE);
             playpauseWebView.setVisibility(View.GONE);
            } else {
                params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.BELOW, R.id.video_view_player);
            }
            params.addRule(RelativeLayout.ABOVE, R.id.toolbar_bottom_player);
            webView.setLayoutParams(params);

            bottomToolbar.setBackgroundColor(Color.parseColor(titleBgColor));
            titleView = Utils.addTitleView(this, title);
        }

        // setStatusBarColor exists only from API 21. The title is switched to white text for the
        // dark and comm variants.
        if ((Utils.isDark() || Utils.isComm()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(bgColor));
            if (titleView != null)
                titleView.setTextColor(Color.WHITE);
        }

        updateButtons();

        // Only relayouts after creation tell the page about the new orientation, posted on the
        // nativeToJS handler like every other eval.
        if (animate)
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    nativeToJS.eval(
                            String.format("window.poly.orientationChanged('%s')",
                                    isLandscape ? "landscape" : "portrait"),
                            webView
                    );
                }
            });

        // Portrait is where the contextual action bar may end up displaced, so the check that may
        // recreate the activity starts only there.
        if (!isLandscape)
            recreateIfNeeded();
    }

    /**
     * Chooses play or pause from the current playing flag. The dictionary popup is closed before
     * playing. In cast mode the receiver gets the command. Otherwise the page runs playerNext to
     * play or playerPause to pause.
     */
    private void togglePlay() {
        if (!playing)
            DictPopupWindow.close(true, true);
        if (isCast) {
            if (!playing)
                sendCastMessage("play");
            else
                sendCastMessage("pause");
        }
        else {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!playing)
                        nativeToJS.eval("window.poly.playerNext()", webView);
                    else
                        nativeToJS.eval("window.poly.playerPause()", webView);
                }
            });
        }
    }

    /**
     * Does nothing until the page has reported that it is ready.
     */
    public void pausePlayer() {
        if (!isReady)
            return;

        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval("window.poly.playerPause()", webView);
            }
        });
    }

    /**
     * The play/pause page mirrors the mode, so it is refreshed after the main page has toggled.
     */
    private void toggleStepByStep() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval("window.poly.toggleStepByStep()", webView);
                updateStepByStep();
            }
        });
    }

    private void toggleAutoBubbles() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval("window.poly.toggleAutoBubbles()", webView);
                updateStepByStep();
            }
        });
    }

    /**
     * In landscape the play/pause page is hidden, so there is nothing to update.
     */
    private void updateStepByStep() {
        if (isLandscape) return;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                playpauseWebView.loadUrl("javascript:window.poly.updateStepByStep()");
            }
        });
    }

    /**
     * destroyed is set first so that a refreshPlayer posted later does nothing. Cast teardown and
     * the receiver unregistration run before super.onDestroy, and webView is nulled afterwards so
     * runnables still queued see null and return.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        if (receiver != null)
            unregisterReceiver(receiver);
        // Leaving cast mode stops the receiver, detaches the listener and message channel, and
        // clears every static cast field. remoteMediaClient.stop has its own try so that its
        // failure does not skip the rest of the cleanup.
        if (isCast) {
            isCast = false;
            try {
                sendCastMessage("stop");
                sessionManager.removeSessionManagerListener(sessionManagerListener, CastSession.class);
                castSession.removeMessageReceivedCallbacks(castChannel.getNamespace());
                castSession = null;
                castChannel = null;
                try {
                    remoteMediaClient.stop();
                } catch (Exception e) {}
                remoteMediaClient = null;
                sessionManagerListener = null;
                sessionManager = null;
            }
            catch (Exception e) {}
        }
        else if(!startCast) {
            try {
                if (sessionManager != null) {
                    sessionManager.removeSessionManagerListener(sessionManagerListener, CastSession.class);
                    sessionManagerListener = null;
                    sessionManager = null;
                }
            } catch (Exception e) {}
        }

        Utils.destroyWebView(playpauseWebView);

        super.onDestroy();
        webView = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The page reports its real state through playerPlay, so the icons start in the paused
        // state on every start.
        playing = false;
        updateButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused only when the screen is still on. A pause caused by the screen
        // turning off leaves audio running. The runnable rechecks webView because onDestroy may
        // null it first.
        if (playing && receiver.wasScreenOn)
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (webView == null)
                            return;
                        nativeToJS.eval("window.poly.playerPause()", webView);
                    } catch(Exception e){}
                }
            });
    }

    @Override
    protected void onStop() {
        // Records the orientation for onConfigurationChanged, and stops any pending recreate check
        // so it cannot call recreate() on a stopped activity.
        lastOrientation = currentOrientation;
        if (recreateCountDown != null) {
            recreateCountDown.cancel();
            recreateCountDown = null;
        }
        super.onStop();
    }

    private boolean toBeRefreshed;
    @Override
    protected void onResume() {
        super.onResume();

        // Set again below when the page is not ready yet, and consumed by the next onLoaded.
        toBeRefreshed = false;

        // Finishes without any refresh or tracking when the app asked to return to the dashboard.
        if (PolyApplication.returnToDashboard) {
            finish();
            return;
        }
        else if (!fromBrowser) {
            if (!DictPopupWindow.isOpen() && !DictPopupWindow.willOpen) {
                if (isReady)
                    refreshPlayer();
                else
                    toBeRefreshed = true;
            } else
                try {
                    emVideoView.seekTo(emVideoView.getCurrentPosition() + 1);
                }
                catch (Exception e) {}
        }

        jsToNative.setInitialData(initialData);

        // Missing otherData keys leave empty strings, so the state string still has the form
        // "svtplay.se:program:<program>:<episode>".
        try {
            String programTitle = "";
            String episodeName = "";
            String tags = "";

            if (otherData.has("normalizedProgramTitle"))
                programTitle = otherData.getString("normalizedProgramTitle");
            if (otherData.has("normalizedEpisodeTitle"))
                episodeName = otherData.getString("normalizedEpisodeTitle");
            if (otherData.has("tags"))
                tags = otherData.getString("tags");

            String tracking = String.format("svtplay.se:program:%s:%s", programTitle, episodeName);

            Adobe.trackState(tracking, "videoepisod:avsnitt", tags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLoadProgress(WebView view, int progress) {
        // In cast mode the load bar is capped at 90, for example 95 becomes 90. It stays short of
        // full until the receiver's "playing" message or onPageReady hides it.
        if (isCast && progress > 90)
            progress = 90;
        progressBar.setProgress(progress);
    }

    @Override
    protected void onLoaded(WebView webView, String url) {
        super.onLoaded(webView, url);
        // The first load only clears fromBrowser. Later loads run a refresh that onResume deferred
        // because the page was not ready.
        if (fromBrowser)
            fromBrowser = false;
        else if (toBeRefreshed)
            refreshPlayer();
    }

    private void refreshPlayer() {
        // Refreshing is skipped after destroy and while the dictionary is open or opening.
        if (destroyed || DictPopupWindow.isOpen() || DictPopupWindow.willOpen) {
            return;
        }
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval("window.poly.refresh()", webView);
            }
        });
    }

    @Override
    protected void onPageReady() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Inflates the white menu in landscape and the normal menu in portrait. Item visibility
     * depends on the app variant. The cast button is set up only outside cast mode when Cast is
     * enabled, a session manager exists and the content is not audio.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(isLandscape ? R.menu.menu_player_white: R.menu.menu_player, menu);
        menu.findItem(R.id.action_share_player).setVisible(Utils.isShareEnabled() && Utils.isPlayer());
        menu.findItem(R.id.action_settings_player).setVisible(Utils.isPlayer());
        MenuItem feedback = menu.findItem(R.id.action_feedback_player);
        if (!showFeedbackButton() ||
                Utils.isPoc() ||
                !Utils.isPlayer())
            feedback.setVisible(false);
        MenuItem help = menu.findItem(R.id.action_help_player);
        if (Utils.isPoc())
            help.setVisible(false);
        MenuItem mediaRouteItem = menu.findItem(R.id.media_route_menu_item);

        // Posted so that the lookups run after the inflated items have been placed in the action
        // bar. updateHelp uses these views as help anchors.
        PolyApplication.getGuiHandler().post(new Runnable() { public void run() {
            btnHelp = findViewById(R.id.action_help_player);
            btnShare = findViewById(R.id.action_share_player);
            btnSave = findViewById(R.id.action_save_player);
        }});

        if (isCast) {
            mediaRouteItem.setVisible(false);
        } else if (!Utils.isCastEnabled() || sessionManager == null || isAudio) {
            mediaRouteItem.setVisible(false);
        } else {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
            MediaRouteButton mediaRouteButton = (MediaRouteButton) MenuItemCompat.getActionView(mediaRouteItem);
            Drawable mediaRouteButtonDrawable = getMediaRouteButtonDrawable(this);
            // The cast icon is tinted to match the other action bar icons: one colour for dark,
            // white in landscape, another colour otherwise.
            DrawableCompat.setTint(
                    mediaRouteButtonDrawable,
                    Utils.isDark() ? Color.parseColor("#D1D1D1") : isLandscape ? Color.WHITE : Color.parseColor("#005000"));
            mediaRouteButton.setRemoteIndicatorDrawable(mediaRouteButtonDrawable);
        }
        return true;
    }

    /**
     * Takes the drawable at index 2 of the MediaRouteButton styleable as resolved under the
     * MediaRouter theme. The TypedArray is recycled before returning, as TypedArray requires.
     */
    private static Drawable getMediaRouteButtonDrawable(Context context) {
        TypedArray styledAttributes = new ContextThemeWrapper(context, R.style.Theme_MediaRouter)
                .obtainStyledAttributes(
                        null,
                        android.support.v7.mediarouter.R.styleable.MediaRouteButton,
                        R.attr.mediaRouteButtonStyle,
                        0);
        Drawable drawable = styledAttributes.getDrawable(2);
        styledAttributes.recycle();
        return drawable;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                if (blocked(2000))
                    return true;
                onBackPressed();
                return true;
            case R.id.action_feedback_player:
                if (blocked(1000))
                    return true;
                if (!showFeedbackButton())
                    return true;
                sendFeedback(true);
                return true;
            case R.id.action_help_player:
                // The page is paused first on the nativeToJS handler. The cast pause, the help
                // list rebuild and the first help step then run on the GUI thread in that order.
                nativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nativeToJS.eval("window.poly.playerPause()", webView);
                        PolyApplication.getGuiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (isCast)
                                    sendCastMessage("pause");
                                updateHelp();
                                BGHelp.showFirstHelp();
                            }
                        });
                    }
                });
                return true;
            case R.id.action_menu:
                if (blocked(1000))
                    return true;
                nativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nativeToJS.eval("window.poly.openMenu('video', '', 'PlayerActivity')", webView);
                    }
                });
                return true;
            case R.id.action_settings_player:
                if (blocked(1000))
                    return true;
                openSettings(isYouTube, false);
                return true;
            case R.id.action_share_player:
                // Pauses only when playing. The player variant shares by program and episode id,
                // other variants by title.
                nativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (playing)
                            nativeToJS.eval("window.poly.playerPause()", webView);
                    }
                });
                if (Utils.isPlayer())
                    doShare(1, "", programId, episodeId);
                else
                    share(2, title, "", "");
                return true;
            case R.id.action_save_player:
                saveArticle(2);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the settings page URL from the static isAudio and the Swiss flag, and starts it from
     * the application's current activity. That lets the play/pause page and executeDeferred call
     * it too.
     */
    public static void openSettings(boolean isYouTube, boolean isWebFinn) {
        Intent intent = new Intent(PolyApplication.currentActivity, HTMLContentActivity.class);
        intent.putExtra("url",
                "file:///android_asset/www/settings-player.html?isAndroid=true" +
                        (isAudio ? "&audio=true" : "") +
                        (Utils.isSwiss() ? "&isSwiss=true" : ""));
        PolyApplication.currentActivity.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Goes through onClose so tracking is closed, then marks the home screen as returned-to.
        onClose();
        HomeBaseActivity.returnedFromOther = true;
    }

    @Override
    protected void onLeave() {
        if (isAudiobook) {
            finish();
        }
        else if (!isYouTube || leaveTo == 0)
            super.onLeave();
        else {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    DictPopupWindow.close(false);
                    BGHelp.close();

                    String videosJson = JSToNative.readFileInt("videos.json");
                    try {
                        Intent intent = new Intent(PolyApplication.currentActivity.getApplicationContext(), PlayerActivity.class);

                        JSONArray videos = new JSONArray(videosJson);
                        for (int i = 0; i < videos.length(); i++) {
                            JSONObject video = videos.getJSONObject(i);
                            String articleId = video.getString("articleId");
                            if (!("article://" + articleId).equals(url))
                                continue;
                            // leaveTo is -1 for the next button and +1 for the previous one. For
                            // example, the current entry at i = 3 with leaveTo -1 opens entry 2.
                            // An index outside the list resets leaveTo, shows last_video when
                            // index <= i and first_video otherwise, and keeps this player open.
                            int index = i + leaveTo;
                            if (index >= videos.length() || index < 0) {
                                leaveTo = 0;
                                String msg = index <= i ?
                                        getString(R.string.last_video) :
                                        getString(R.string.first_video);
                                Utils.showToast(msg, false, false);
                                return;
                            }
                            video = videos.getJSONObject(index);
                            articleId = "article://" + video.getString("articleId");
                            String urlVideo = video.getString("urlVideo");
                            String episodeTitle = video.getString("episodeTitle");
                            int durationSec = video.getInt("durationSec");
                            intent.putExtra("url", articleId);
                            intent.putExtra("subtitleUrl", urlVideo);
                            intent.putExtra("title", episodeTitle);
                            // durationSec is passed as the int that onCreate reads from
                            // "duration" with getInt.
                            intent.putExtra("duration", durationSec);
                            intent.putExtra("showVideoSwitches", true);
                            break;
                        }
                        leaveTo = 0;
                        finish();
                        // Zero transitions around finish and startActivity make the switch to the
                        // next video appear in place.
                        overridePendingTransition(0, 0);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Tells the page the screen is closing. If playback was running, pause and stop are tracked at
     * currTime before the session end and close. played is reset so a later pause does not report
     * again.
     */
    @Override
    protected void onClose() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval("window.poly.page.onClose('')", webView);
            }
        });
        if (playing) {
            Comscore.notifyPause(currTime);
            Adobe.mediaStop(normalizedTitle, currTime);
        }
        Comscore.notifyEnd();
        Adobe.mediaClose(normalizedTitle);
        played = false;
    }

    /**
     * The page reports times in milliseconds. Times past the end are clamped to the duration, and
     * negative times or non-positive durations are ignored. While the user drags, the values are
     * stored but the thumb and labels are left alone. For example, 754000 of 1800000 shows "12:34"
     * elapsed and 1046000 left as "17:26".
     */
    public void updateSlider(int currTime, int currDuration) {
        if (currTime >= currDuration)
            currTime = currDuration;

        if (currTime < 0 || currDuration <=0)
            return;

        this.currDuration = currDuration;
        this.currTime = currTime;

        if (sliderTouched)
            return;
        int durationLeft = currDuration - currTime;
        int secondsElapsed = (currTime % 60000) / 1000;
        int minutesElapsed = currTime / 60000;
        int leftSeconds = (durationLeft % 60000) / 1000;
        int leftMinutes = durationLeft / 60000;

        slider.setMax(currDuration);
        slider.setProgress(currTime);
        txtFrom.setText(String.format(Locale.US, "%02d:%02d", minutesElapsed, secondsElapsed));
        txtTo.setText(String.format(Locale.US, "%02d:%02d", leftMinutes, leftSeconds));
    }

    /**
     * Polls every 100 ms for one second after a portrait layout. If the contextual action bar's
     * top edge sits more than 10% below the visible frame's top, the timer is cancelled and the
     * activity recreated. For example, with rect.top 72 the threshold is 79.2, so a bar at y 80
     * triggers recreation.
     */
    private void recreateIfNeeded() {
        if (recreateCountDown != null)
            return;
        //noinspection ConstantConditions
        recreateCountDown = new CountDownTimer(1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                final ActionBarContextView bar = getWindow().getDecorView().findViewById(R.id.action_context_bar);
                if (bar == null)
                    return;
                int[] loc = new int[2];
                bar.getLocationOnScreen(loc);
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                if (loc[1] > rect.top * 1.1) {
                    onFinish();
                    recreate();
                }
            }

            @Override
            public void onFinish() {
                // Guards against the double call, since onTick calls onFinish itself before
                // recreate and cancel does not clear the field.
                if (recreateCountDown == null)
                    return;
                recreateCountDown.cancel();
                recreateCountDown = null;
            }
        };
        recreateCountDown.start();
    }

    /**
     * Updates the play state, icons and tracking. A timeSeconds of -1 means "use currTime";
     * otherwise seconds are converted, so 30 becomes 30000 ms. A pause within 1500 ms of the end
     * also reports the end of the session.
     */
    public void playerPlay(boolean play, int timeSeconds) {
        playing = play;
        if (play) played = true;
        updateButtons();
        // On a portrait native-player pause, the play/pause page is refreshed and shown again,
        // because updateButtons hides it while playing.
        if (!play && !isYouTube && !isLandscape && !isCast &&
                !isAudio) {
            updateStepByStep();
            playpauseWebView.setVisibility(useExoMedia ? View.VISIBLE : View.GONE);
        }

        // Play tracking uses the converted time, while pause and stop always use currTime.
        int timeMs = timeSeconds == -1 ? currTime : timeSeconds * 1000;
        if (play) {
            Comscore.notifyPlay(timeMs);
            Adobe.mediaPlay(normalizedTitle, timeMs);
        } else if (played) {
            Comscore.notifyPause(currTime);
            Adobe.mediaStop(normalizedTitle, currTime);

            if (currTime > currDuration - 1500)
                Comscore.notifyEnd();
        }
    }

    /**
     * Does nothing outside cast mode.
     */
    public void playerPlayCast(boolean play) {
        if (isCast)
            sendCastMessage(play ? "play" : "pause");
    }

    /**
     * Syncs play icons, action bar and toolbar appearance, and seek bar colours with the playing
     * flag and orientation. In landscape, playing hides the action bar and slides the toolbar
     * away, and pausing brings both back. Portrait always shows both at full opacity.
     */
    private void updateButtons() {
        if (btnNext != null) {
            if (isLandscape)
                btnNext.setImageResource(
                        playing ? R.drawable.player_pause_player_white : R.drawable.player_play_player_white);
            else {
                if (Utils.isPlayer())
                    btnNext.setImageResource(
                            playing ? R.drawable.player_pause_player : R.drawable.player_play_player);
                else
                    btnNext.setImageResource(
                            playing ? R.drawable.v2_pause : R.drawable.v2_play);
            }
        }

        ActionBar actionBar = getSupportActionBar();

        Drawable backButton;
        // The support back arrow is used from API 21, with the bundled arrow as a fallback if
        // loading it throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            backButton = ContextCompat.getDrawable(this, R.drawable.back_arrow_thin);
        else {
            try {
                backButton = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            } catch (Exception e) {
                backButton = ContextCompat.getDrawable(this, R.drawable.back_arrow_thin);
            }
        }

        if (isLandscape) {
            if (actionBar != null) {
                if (playing)
                    actionBar.hide();
                else
                    actionBar.show();
                if (Utils.isPlayer()) {
                    backButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    actionBar.setHomeAsUpIndicator(backButton);
                }
            }
            if (playing)
                Utils.slideView(bottomToolbar, false, false);
            else
                Utils.slideView(bottomToolbar, false, true);

            // The drawable's bounds are saved before the colour filter is applied and restored
            // afterwards, so the seek bar track keeps its size.
            Rect oldBounds = slider.getProgressDrawable().getBounds();
            slider.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
            slider.getProgressDrawable().setBounds(oldBounds);

            txtFrom.setTextColor(Color.WHITE);
            txtTo.setTextColor(Color.WHITE);
        }
        else { // portrait
            if (actionBar != null) {
                actionBar.show();
                String backArrowColor = "";
                if (Utils.isDark())
                    backArrowColor = "#D1D1D1";
                else if (Utils.isPlayer())
                    backArrowColor = "#005000";
                if (backArrowColor.length() != 0) {
                    backButton.setColorFilter(Color.parseColor(backArrowColor), PorterDuff.Mode.SRC_ATOP);
                    actionBar.setHomeAsUpIndicator(backButton);
                }
            }
            bottomToolbar.setVisibility(View.VISIBLE);
            bottomToolbar.setTranslationY(0);
            bottomToolbar.setAlpha(1.0f);

            Rect oldBounds = slider.getProgressDrawable().getBounds();
            slider.getProgressDrawable().setColorFilter(Color.parseColor("#11907F"), PorterDuff.Mode.SRC_ATOP);
            slider.getProgressDrawable().setBounds(oldBounds);
            if (Utils.isDark())
                slider.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);

            txtFrom.setTextColor(Utils.isDark() ? Color.WHITE : Color.BLACK);
            txtTo.setTextColor(Utils.isDark() ? Color.WHITE : Color.BLACK);
        }
        // In portrait the play/pause page is hidden while playing and always hidden for YouTube.
        // playerPlay shows it again on pause.
        if ((playing || isYouTube) && !isLandscape)
            playpauseWebView.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the ten help steps for the current mode. Steps 3–4 target the play/pause page in
     * portrait and steps 5–6 target the page in landscape or cast, so only one pair has its second
     * argument true. The order matters because showHelpFor addresses steps by zero-based index.
     * Step 8 anchors to the dictionary word label when the dictionary is open, and to the help
     * button otherwise.
     */
    private void updateHelp() {
        boolean dictIsOpen = DictPopupWindow.isOpen();
        View wordLabel = DictPopupWindow.getWordLabel();
        boolean usePlayPause = useExoMedia && !isYouTube && !isLandscape;
        BGHelp.Info[] help = new BGHelp.Info[] {
                // 1
                new BGHelp.Info(usePlayPause ? playpauseWebView : webView, true,
                        getResources().getString(R.string.Help_Player_1),
                        usePlayPause ? helpCoordsTest : "player-test"
                ),
                // 2
                new BGHelp.Info(webView, !isLandscape && !isCast,
                        getResources().getString(R.string.Help_Player_2),
                        "player-video"
                ),
                // 3
                new BGHelp.Info(usePlayPause ? playpauseWebView : webView, !isLandscape && !isCast,
                        getResources().getString(R.string.Help_Player_4),
                        usePlayPause ? helpCoordsBubbles : "settings"
                ),
                // 4
                new BGHelp.Info(usePlayPause ? playpauseWebView : webView, !isLandscape && !isCast,
                        getResources().getString(R.string.Help_Player_5),
                        usePlayPause ? helpCoordsStepByStep : "toggle-mode"
                ),
                // 5
                new BGHelp.Info(webView, isLandscape || isCast,
                        getResources().getString(R.string.Help_Player_4),
                        isCast ? "bubbles-mode" : "settings"
                ),
                // 6
                new BGHelp.Info(webView, isLandscape || isCast,
                        getResources().getString(R.string.Help_Player_5),
                        isCast ? "stepbystep-mode" : "toggle-mode"
                ),
                // 7
                new BGHelp.Info(webView, true,
                        getResources().getString(R.string.Help_Reader_1),
                        "reading-knowledge-mode"
                ),
                // 8
                new BGHelp.Info(!dictIsOpen ? btnHelp : wordLabel, dictIsOpen,
                        getResources().getString(R.string.Help_Reader_0),
                        ""
                ),
                // 9
                new BGHelp.Info(btnShare, Utils.isShareEnabled(),
                        getResources().getString(Utils.isPlayer() ? R.string.Help_Player_3 : R.string.Help_Reader_8),
                        ""
                ),
                // 10
                new BGHelp.Info(btnSave, !Utils.isPlayer(),
                        getResources().getString(R.string.Help_Reader_9),
                        ""
                ),
        };
        BGHelp.initWithInfos(help, "");
    }

    /**
     * Cast mode shows no help. The list is rebuilt first so the anchors match the current layout.
     * "dict" opens index 7 (step 8) and "player-subtitle-step" opens index 6 (step 7), each with a
     * fixed 4. Other keys return false.
     */
    @Override
    public boolean showHelpFor(int index, String id, int showCount) {
        if (isCast)
            return false;

        updateHelp();

        if (id.equals("dict")) {
            showHelpAt(7, "dict", 4);
            return true;
        }
        else if (id.equals("player-subtitle-step")) {
            showHelpAt(6, "player-subtitle-step", 4);
            return true;
        }
        return false;
    }

    /**
     * Posted so that BGHelp runs on the GUI thread even when the request arrives from another
     * thread.
     */
    private void showHelpAt(final int index, final String key, final int delay) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                BGHelp.showHelpAt(index, key, delay);
            }
        });
    }

    @Override
    public boolean hasDemo() {
        return false;
    }

    @Override
    public void startDemo() {}


    /**
     * Registers for Cast session events. Both ending and ended finish the player shown now
     * (thisActivity, the cast-mode one after recreate), and only a newly started session begins
     * loading the media. Other events are ignored.
     */
    private void setupCastListener() {
        sessionManagerListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionEnded(CastSession session, int error) {
                thisActivity.finish();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                Log.i("poly", "onSessionStarted");
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
            }

            @Override
            public void onSessionStarting(CastSession session) {
            }

            @Override
            public void onSessionEnding(CastSession session) {
                thisActivity.finish();
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }

            // Stores the session in the static field, resets the retry count and starts polling
            // the page after 100 ms.
            private void onApplicationConnected(CastSession castSession) {
                PlayerActivity.castSession = castSession;

                tryCount = 0;
                nativeToJS.handler.postDelayed(waitForPlayerSource, 100);
            }

            private int tryCount = 0;
            // polls the player page until it exposes its source as "format|url"
            private Runnable waitForPlayerSource = new Runnable() {
                @Override
                public void run() {
                    String src = nativeToJS.eval("window.poly.playerSourceUrl || ''", webView);
                    if (src != null && src.length() != 0) {
                        videoFormat = src.split("\\|")[0];
                        videoUrl = src.split("\\|")[1];
                        if (videoFormat.length() != 0 && videoUrl.length() != 0) {
                            // The server URL, start time and settings are read on the handler
                            // thread, then handed to startCast on the GUI thread.
                            final String finalServerUrl = nativeToJS.eval("localStorage.getItem('newServerUrl')", webView);
                            final String finalStartTime = nativeToJS.eval(String.format("window.poly.playerGetStartTime('%s')", url), webView);
                            final String finalSettings = nativeToJS.eval("window.poly.playerGetSettings()", webView);
                            PolyApplication.getGuiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        startCast(finalServerUrl, finalStartTime, finalSettings);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        return;
                    }
                    if (++tryCount > 20) return;
                    nativeToJS.handler.postDelayed(waitForPlayerSource, 300);
                }
            };

            // Sends the current stream to the receiver with autoplay from 0. The session data
            // (server URL, article url, start time, lang, token and settings) travels as custom
            // JSON. A failure to build the JSON is logged and leaves the object partly filled.
            private void startCast(String serverUrl, String startTime, String settings) {
                Log.i("poly", "startCast");

                JSONObject data = new JSONObject();
                try {
                    data.put("serverUrl", serverUrl);
                    data.put("url", url);
                    data.put("startTime", startTime);
                    data.put("lang", lang);
                    data.put("token", token);
                    data.put("settings", settings);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                MediaMetadata movieMetadata =
                        new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                movieMetadata.putString(MediaMetadata.KEY_TITLE, seriesTitle);
                movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, episodeTitle);

                Log.i("poly", "videoUrl: " + videoUrl);
                MediaInfo mediaInfo = new MediaInfo.Builder(videoUrl)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setContentType(videoFormat.equals("dash") ? "application/dash+xml": "application/x-mpegURL")
                        .setMetadata(movieMetadata)
                        .setStreamDuration(duration)
                        .setCustomData(data)
                        .build();
                remoteMediaClient = castSession.getRemoteMediaClient();
                remoteMediaClient.load(mediaInfo, true, 0).setResultCallback(new ResultCallback());

                // Must be set before recreate(), so that onDestroy keeps the listener and the next
                // onCreate starts in cast mode.
                startCast = true;
                // Save reference to channel for messages back from receiver
                try {
                    castChannel = new PolyCastChannel();
                    // The message channel is registered before recreating. The new instance then
                    // receives receiver messages through the static castChannel and thisActivity.
                    castSession.setMessageReceivedCallbacks(
                            castChannel.getNamespace(), castChannel);
                    recreate();
                } catch (IOException e) {
                    Log.e("poly", "Exception while creating channel", e);
                }
            }

        };
        sessionManager.addSessionManagerListener(
                sessionManagerListener, CastSession.class);
    }

    /**
     * Posted to the page thread. It returns once onDestroy has nulled webView.
     */
    private void setCastPlaying(final boolean set) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView == null)
                    return;
                nativeToJS.eval(
                        String.format("window.poly.setCastPlaying(%s)", set ? "true" : "false"),
                        webView);
            }
        });
    }

    /**
     * -1 means no "time" field is sent.
     */
    private void sendCastMessage(String msg) {
        sendCastMessage(msg, -1);
    }
    /**
     * Sends {"msg": ..., "time": ...} on the custom namespace. A "seek" to 12000 sends
     * {"msg":"seek","time":12000}. Nothing happens without a channel or after destroy. "play" and
     * "seek" mark playback as running and "pause" as stopped, updating icons and the page. Mode
     * toggles and "stop" leave the state unchanged.
     */
    private void sendCastMessage(String msg, int time) {
        if (webView == null)
            return;
        if (castChannel != null) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("msg", msg);
                if (time != -1)
                    obj.put("time", time);
                Log.i("poly", "Sending cast message" + msg);
                castSession.sendMessage(castChannel.getNamespace(), obj.toString());
            } catch (Exception e) {
                Log.e("poly", "Exception while sending message", e);
            }
            boolean play = msg.equals("play") || msg.equals("seek");
            boolean pause = msg.equals("pause");
            if (play || pause) {
                playing = play;
                updateButtons();
                setCastPlaying(play);
            }
        }
    }

    /**
     * Handles JSON from the receiver. "index" (with an optional "duration", default 0) moves the
     * page's subtitle index. "pause" and "playing" update the play state and the page. "playing"
     * also hides the load bar. "finished" closes the player only when playback has started.
     */
    class PolyCastChannel implements Cast.MessageReceivedCallback {
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            Log.i("poly", "Cast message from receiver: " + message);

            try {
                JSONObject obj = new JSONObject(message);
                if (obj.has("index")) {
                    final int index = obj.getInt("index");
                    final int duration = obj.has("duration") ? obj.getInt("duration") : 0;

                    nativeToJS.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            nativeToJS.eval(String.format(Locale.US, "window.poly.playerSetIndex(%d, %d)", index, duration), thisActivity.webView);
                        }
                    });
                } else if (obj.has("pause")) {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            thisActivity.playerPlay(false, -1);
                            thisActivity.setCastPlaying(false);
                        }
                    });
                } else if (obj.has("playing")) {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            thisActivity.playerPlay(true, -1);
                            thisActivity.progressBar.setVisibility(View.GONE);
                            thisActivity.setCastPlaying(true);
                        }
                    });
                } else if (obj.has("finished")) {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!thisActivity.played)
                                return;
                            // currDuration is passed where playerPlay expects seconds, so the
                            // tracked time is multiplied by 1000.
                            thisActivity.playerPlay(false, thisActivity.currDuration);
                            thisActivity.finish();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Must match the namespace the receiver listens on, or messages in either direction are
         * dropped.
         */
        public String getNamespace() {
            return "urn:x-cast:com.meltavik.cast.message";
        }
    }

    /**
     * The mode toggles and seek below are forwarded to the receiver only in cast mode. Otherwise
     * they do nothing.
     */
    public void setStepByStep(boolean set) {
        if (!isCast)
            return;
        sendCastMessage(set ? "stepByStepOn" : "stepByStepOff");
    }

    public void setAutoBubbles(boolean set) {
        if (!isCast)
            return;
        sendCastMessage(set ? "autoBubblesOn" : "autoBubblesOff");
    }

    public void playerSeek(int time) {
        if (!isCast)
            return;
        sendCastMessage("seek", time);
    }

    /**
     * In cast mode, opening the dictionary pauses the receiver and closing it resumes it. Both
     * return false outside cast mode and true when a message was posted.
     */
    @Override
    protected boolean onOpenDict() {
        if (!isCast)
            return false;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                sendCastMessage("pause");
            }
        });
        return true;
    }
    @Override
    protected boolean onCloseDict() {
        if (!isCast)
            return false;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                sendCastMessage("play");
            }
        });
        return true;
    }

    /**
     * Runs the actions the page queued in deferredFunc and clears each name before acting. Share
     * and save are handled only for non-player, non-YouTube content. The base class then handles
     * whatever is left.
     */
    @Override
    protected void executeDeferred() {
        if (deferredFunc.equals("openPlayerSettings")) {
            deferredFunc = "";
            openSettings(isYouTube, false);
        }
        if (!Utils.isPlayer() && !isYouTube) {
            if (deferredFunc.equals("share")) {
                deferredFunc = "";
                share(2, title, "", "");
            }
            if (deferredFunc.equals("save")) {
                deferredFunc = "";
                saveArticle(2);
            }
        }

        super.executeDeferred();
    }

    /**
     * Step for onLeave: -1 from the next button, +1 from previous, 0 for a normal close. onLeave
     * resets it after use.
     */
    private int leaveTo = 0;
    private void goToNext() {
        leaveTo = -1;
        onClose();
    }

    private void goToPrev() {
        leaveTo = +1;
        onClose();
    }

    private ScreenReceiver receiver;
    /**
     * Registered in onCreate and unregistered in onDestroy. wasScreenOn starts true, so onPause
     * pauses as usual until a screen-off broadcast arrives.
     */
    class ScreenReceiver extends BroadcastReceiver {
        public boolean wasScreenOn = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                wasScreenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                wasScreenOn = true;
            }
        }
    }

    /**
     * Only logs the outcome of the media load on the receiver. A failed load leaves the activity
     * in cast mode.
     */
    class ResultCallback extends ResultCallbacks<RemoteMediaClient.MediaChannelResult> {
        @Override
        public void onSuccess(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
            Log.i("poly", "load success status: " + mediaChannelResult.getStatus().toString());
        }

        @Override
        public void onFailure(@NonNull Status status) {
            Log.i("poly", "load failure status: " + status.toString());
        }
    }
}
