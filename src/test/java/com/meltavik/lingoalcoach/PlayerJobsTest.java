/*
 * Drives the player screens through their web bridges under Robolectric, with no real page. Each
 * test starts activities, calls the bridge methods a page would call, and lets Page run the main
 * looper and answer the evals that native code sends back. The assertions then read loaded page
 * URLs, view state, started Intents, toasts and the evaluated expressions. Most tests load the
 * home activity first because openPlayer asks its page for a token and the current language before
 * the player Intent is started. That language's level reaches the player URL as langlevel.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

/** The player, the player home, dictionary info, the support form, history and cast. */
public class PlayerJobsTest extends AppTestBase {
    /**
     * URL-encoded subtitle URL. The player takes its last path segment as the video id, so the
     * player page URL gets v=v42.
     */
    private static final String VIDEO = "https%3A%2F%2Fvideo.example%2Fsubs%2Fv42";
    /**
     * Encoded YouTube watch URL without the id. Tests append one, and that id becomes v= on the
     * player-yt.html page (yt1 gives v=yt1).
     */
    private static final String YOUTUBE = "https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3D";

    /**
     * The shadow keeps the last URL given to the view. Because RecordingWebView passes every load
     * on, this can be a javascript: URL sent after the page itself.
     */
    private static String url(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Reads a label's shown text, such as the player's elapsed and remaining time.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The home page calls native.openPlayer(args); the Intent it starts. */
    private static Intent openPlayer(HomeActivity home, String args) {
        bridge(home.webView).openPlayer(args);
        // Answers the home page's questions: the token, and the current language as JSON. Its
        // level 3 shows up as langlevel=3 in the player URL, and every other eval gets the empty
        // string.
        new Page().play(e -> e.contains("JWTToken") ? "tok"
                : e.contains("currentLanguage") ? "{\"name\":\"Svenska\",\"level\":\"3\"}" : "");
        // The Intent is taken off the home activity's started-activity queue, so each call
        // consumes it. It is null if nothing was started.
        return shadowOf(home).getNextStartedActivity();
    }

    /** The play/pause overlay page calls its own bridge. */
    private static void overlay(PlayerActivity player, String name, Object... args) throws Exception {
        // The overlay web view registers its own interface under "native", separate from the main
        // web view's.
        Object bridge = shadowOf((WebView) player.findViewById(R.id.playpauseWebView)).getJavascriptInterface("native");
        // Methods are matched by name only, so every public method with that name is invoked with
        // the given arguments.
        for (Method method : bridge.getClass().getMethods())
            if (method.getName().equals(name))
                method.invoke(bridge, args);
    }

    /** A video switch button is tapped; the page closes and goes back; the Intent started, if any. */
    private static Intent leave(PlayerActivity player, int button) {
        player.findViewById(button).performClick();
        // The tap alone does not leave: native code first asks the page to close, and the test
        // checks that request was evaluated.
        assertTrue(new Page().play().evaluated("window.poly.page.onClose('')"));
        // Only after the page answers with backHome does the player move on, either starting the
        // neighbouring video's activity or showing a toast.
        bridge(player.webView).backHome();
        new Page().play();
        return shadowOf(player).getNextStartedActivity();
    }

    /** The text of the toast shown; then its time runs out. */
    private static String toast() {
        // The toast's text is read first. Idling 9 s of looper time then lets this toast's
        // duration run out before the test goes on.
        String text = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        return text;
    }

    private static int icon(ImageButton button) {
        // Identifies the drawable by the resource id Robolectric recorded when it was created.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playerFromOpenPlayerFollowsThePageTheOverlayAndTheTurn() throws Exception {
        // Home page ready, then openPlayer, then a player built from that Intent. After that the
        // page reports time and play state, the overlay and menu send commands, media is driven,
        // the device turns and the player closes.
        HomeActivity home = (HomeActivity) launch().get();
        new Page().load(home.webView, Page::ready);
        Intent intent = openPlayer(home, "url=article://a2&subtitleUrl=" + VIDEO + "&title=Nyheter&duration=1800");
        // setup() takes the activity through create, start and resume. The controller is kept for
        // the configuration change further down.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity player = controller.get();
        // v42 comes from the subtitle URL and langlevel 3 from the language JSON. The false flags
        // follow from a portrait, non-cast, non-audio start.
        assertEquals("file:///android_asset/www/player.html?isNewDesign=true&v=v42&langlevel=3"
                + "&landscape=false&castSender=false&audio=false&audiobook=false", url(player.webView));
        WebView overlay = player.findViewById(R.id.playpauseWebView);
        assertEquals("file:///android_asset/www/player-playpause.html", url(overlay));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        new Page().load(player.webView, Page::ready);

        // 754000 of 1800000 ms: the elapsed 754 s reads 12:34 and the remaining 1046 s reads
        // 17:26. The slider's max and progress take the raw milliseconds.
        bridge(player.webView).updateSlider(754000, 1800000);
        // Playing switches the button to the pause icon and hides the play/pause overlay.
        bridge(player.webView).playerPlay(true, 30);
        idle();
        assertEquals("12:34", text(player, R.id.player_from));
        assertEquals("17:26", text(player, R.id.player_to));
        SeekBar slider = player.findViewById(R.id.player_seeker);
        assertEquals(1800000, slider.getMax());
        assertEquals(754000, slider.getProgress());
        assertEquals(R.drawable.v2_pause, icon(player.findViewById(R.id.player_next_button)));
        assertEquals(View.GONE, overlay.getVisibility());

        // Both overlay calls and the menu tap queue evals, and one Page.play collects them all.
        // This includes the pause that onTogglePlay sends while the player is playing.
        overlay(player, "onTogglePlay");
        overlay(player, "onOpenSettings");
        player.findViewById(R.id.action_menu).performClick();
        Page page = new Page().play();
        assertTrue(page.evaluated.toString(), page.evaluated.contains("window.poly.playerPause()"));
        assertTrue(page.evaluated.contains("window.poly.openMenu('video', '', 'PlayerActivity')"));
        // onOpenSettings starts the player settings page in a new activity, and its URL travels as
        // the url extra.
        assertEquals("file:///android_asset/www/settings-player.html?isAndroid=true",
                shadowOf(player).getNextStartedActivity().getStringExtra("url"));

        // The media calls drive a VideoView held as the first child of the video container. Its
        // URI, playing flag and position are then read back through the same bridge.
        bridge(player.webView).exoMediaSetSrc("https://video.example/v42.m3u8");
        bridge(player.webView).exoMediaPlay();
        bridge(player.webView).exoMediaSetCurrentTime(5000);
        new Page().play();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(R.id.video_view_player)).getChildAt(0);
        assertEquals("https://video.example/v42.m3u8", shadowOf(video).getVideoURIString());
        assertTrue(bridge(player.webView).exoMediaGetPlaying());
        assertEquals(5000, bridge(player.webView).exoMediaGetCurrentTime());

        Configuration landscape = new Configuration(player.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The orientation change is delivered to the live activity, which is not recreated:
        // controller.get() still returns the same player.
        controller.configurationChange(landscape);
        assertTrue(new Page().play().evaluated("window.poly.orientationChanged('landscape')"));
        assertEquals(player, controller.get());
        // In landscape the web view is aligned to the bottom and no longer laid out below the
        // video. The video container fills the height, and the play button takes the white pause
        // icon.
        int[] rules = ((RelativeLayout.LayoutParams) player.webView.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(0, rules[RelativeLayout.BELOW]);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.findViewById(R.id.video_view_player).getLayoutParams().height);
        assertEquals(R.drawable.player_pause_player_white, icon(player.findViewById(R.id.player_next_button)));

        // Back does not finish the activity by itself. The page is asked to close, and only its
        // closePlayer call finishes the player.
        player.onBackPressed();
        assertTrue(new Page().play().evaluated("window.poly.page.onClose('')"));
        bridge(player.webView).closePlayer();
        new Page().play();
        assertTrue(player.isFinishing());
    }

    @Test
    public void playerHomeOpensItsDeepLinkToolbarAndMenuAndGoesBack() {
        PlayBestActivity best = start(PlayBestActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("sprakplay://open?program=abc&episode=12")));
        assertTrue(url(best.webView), url(best.webView).startsWith("file:///android_asset/www/ionic2/www/index.html"
                + "?isSprakkraft=true&isNewDesign=true&guiLang=en&start=coach-home&appName="));
        // Loading the ready page makes native code set culture data on window.poly.users.
        assertTrue(new Page().load(best.webView, Page::ready).evaluated("window.poly.users.setCultureData("));
        bridge(best.webView).onShowPage("page=player-home&title=");
        // Once player-home is shown, showProgram receives the link's program and episode as quoted
        // strings.
        assertTrue(new Page().play().evaluated.contains("window.poly.showProgram('abc', '12')"));

        // One play collects both the settings tap and the categories tap. The categories tap also
        // switches its icon to the filled one.
        best.findViewById(R.id.action_settings_player_best).performClick();
        best.findViewById(R.id.player_best_categories).performClick();
        Page page = new Page().play();
        assertTrue(page.evaluated.toString(), page.evaluated("window.poly.openSettings()"));
        assertTrue(page.evaluated("window.poly.openCategories()"));
        assertEquals(R.drawable.categories_filled_player, icon(best.findViewById(R.id.player_best_categories)));
        Page.sleep(1100); // taps are debounced for a second
        best.findViewById(R.id.player_best_history_button).performClick();
        Intent history = shadowOf(best).getNextStartedActivity();
        assertEquals(PlayHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("file:///android_asset/www/ionic2/www/index.html?start=history", history.getStringExtra("url"));

        // On a program page the bottom toolbar is shown and the settings item is no longer among
        // the views.
        bridge(best.webView).onShowPage("page=program&title=Agenda");
        new Page().play();
        assertEquals(View.VISIBLE, best.findViewById(R.id.toolbar_bottom_player_best).getVisibility());
        assertEquals(null, best.findViewById(R.id.action_settings_player_best));
        best.onBackPressed();
        // Back on a program page asks the page to pop its view. Even when the page answers close,
        // this activity keeps running.
        assertTrue(new Page().play(e -> e.equals("window.poly.popView()") ? "close" : "").evaluated("window.poly.popView()"));
        assertFalse(best.isFinishing());
        bridge(best.webView).onShowPage("page=player-home&title=");
        new Page().play();
        best.onBackPressed();
        // Back on player-home moves the task to the back instead of finishing.
        assertTrue(shadowOf(best).isTaskMovedToBack());

        // The startPage and openPath extras become start=grammar and a trailing path=verbs in the
        // page URL.
        PlayGrammarActivity grammar = start(PlayGrammarActivity.class,
                new Intent().putExtra("startPage", "grammar").putExtra("openPath", "verbs"));
        assertTrue(url(grammar.webView), url(grammar.webView).contains("&start=grammar&"));
        assertTrue(url(grammar.webView).endsWith("&path=verbs"));
        new Page().load(grammar.webView, Page::ready);
        bridge(grammar.webView).onShowPage("page=grammar&title=");
        new Page().play();
        grammar.onBackPressed();
        // Here the close answer to popView does finish the activity, unlike on the player home's
        // program page.
        new Page().play(e -> e.equals("window.poly.popView()") ? "close" : "");
        assertTrue(grammar.isFinishing());
    }

    @Test
    public void dictInfoSupportFormAndHistoryShowTheirPagesAndClose() {
        // Each extra maps to a query parameter. The lemma keeps its word: prefix, and wordForm is
        // sent as word.
        PlayDictInfoActivity info = start(PlayDictInfoActivity.class, new Intent().putExtra("startPage", "dict-info")
                .putExtra("lemma", "word:hus").putExtra("pos", "nn").putExtra("grade", 2).putExtra("wordForm", "husen"));
        assertEquals("file:///android_asset/www/ionic2/www/index.html?start=dict-info&lemma=word:hus&pos=nn&grade=2&word=husen",
                url(info.webView));
        new Page().load(info.webView, Page::ready);
        // playerOpenIonic starts a history activity whose page URL carries the given start
        // parameter.
        bridge(info.webView).playerOpenIonic("start=history");
        idle();
        PlayHistoryActivity history = start(PlayHistoryActivity.class, shadowOf(info).getNextStartedActivity());
        assertEquals("file:///android_asset/www/ionic2/www/index.html?start=history", url(history.webView));

        // The first back, with popView answered by the empty string, leaves the activity open. The
        // second, answered close, finishes it.
        info.onBackPressed();
        new Page().play();
        assertFalse(info.isFinishing());
        info.onBackPressed();
        new Page().play(e -> e.equals("window.poly.popView()") ? "close" : "");
        assertTrue(info.isFinishing());

        PlayHelpActivity support = start(PlayHelpActivity.class,
                new Intent().putExtra("url", "file:///android_asset/www/support.html"));
        assertEquals("file:///android_asset/www/support.html", url(support.webView));
        // Loading the support page evaluates window.poly={isAndroid:true}.
        assertTrue(new Page().load(support.webView, Page::ready).evaluated.contains("window.poly={isAndroid:true}"));
        assertFalse(support.isFinishing());
        // Loading again, with body text that reads as a thank-you, finishes the form and shows the
        // message-sent toast.
        new Page().load(support.webView, e -> e.equals("document.body.textContent") ? "Thank you for writing" : Page.ready(e));
        assertTrue(support.isFinishing());
        assertEquals(support.getString(R.string.Message_Support_Message_Sent), toast());
    }

    @Test
    public void saveItemSavesTheVideoToTheList() throws Exception {
        HomeActivity home = (HomeActivity) launch().get();
        new Page().load(home.webView, Page::ready);
        PlayerActivity player = start(PlayerActivity.class,
                openPlayer(home, "url=article://a2&subtitleUrl=" + VIDEO + "&title=Nyheter"));
        // Saving first asks the page whether the user is signed in. When the answer is true, a
        // confirm dialog appears.
        shadowOf(player).clickMenuItem(R.id.action_save_player);
        new Page().play(e -> e.contains("isSignedIn") ? "true" : "");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.confirm_save_video), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the page supplies the current article id, and the resulting addPosted
        // expression is kept in the static deferredExp.
        new Page().play(e -> e.contains("currentArticleId") ? "a2" : "");
        assertTrue(HomeBaseActivity.deferredExp, HomeBaseActivity.deferredExp.startsWith("window.poly.addPosted('a2', '2', "));
    }

    @Test
    public void castCodeRunsWithoutADeviceAndTheRouteButtonStaysHidden() throws Exception {
        HomeActivity home = (HomeActivity) launch().get();
        new Page().load(home.webView, Page::ready);
        PlayerActivity player = start(PlayerActivity.class,
                openPlayer(home, "url=article://a2&subtitleUrl=" + VIDEO + "&title=Nyheter&duration=1800"));
        new Page().load(player.webView, Page::ready);
        // The menu is reached through the ActionMenuView that is the parent of the action_menu
        // view.
        ActionMenuView menuView = (ActionMenuView) ((View) player.findViewById(R.id.action_menu).getParent());
        // With no cast device, the media route item stays hidden.
        assertFalse(menuView.getMenu().findItem(R.id.media_route_menu_item).isVisible());

        // Cast commands run without a device: no setCastPlaying is evaluated and the button keeps
        // its play icon.
        bridge(player.webView).playerPlayCast(true);
        bridge(player.webView).setStepByStep(true);
        bridge(player.webView).playerSeek(5000);
        Page page = new Page().play();
        assertFalse(page.evaluated.toString(), page.evaluated("setCastPlaying"));
        assertEquals(R.drawable.v2_play, icon(player.findViewById(R.id.player_next_button)));
    }

    // Rules

    @Test
    public void playerPageUrlFollowsTheMode() throws Exception {
        HomeActivity home = (HomeActivity) launch().get();
        new Page().load(home.webView, Page::ready);
        // Both Intents are built before any player starts, and each openPlayer consumes the Intent
        // it caused.
        Intent youTube = openPlayer(home, "url=article://y1&subtitleUrl=" + YOUTUBE + "yt1&title=Lektion");
        Intent video = openPlayer(home, "url=article://a2&subtitleUrl=" + VIDEO + "&title=Nyheter");

        // A YouTube link selects player-yt.html and hides both the native video view and the
        // overlay.
        PlayerActivity player = start(PlayerActivity.class, youTube);
        assertEquals("file:///android_asset/www/player-yt.html?isNewDesign=true&v=yt1&langlevel=3"
                + "&landscape=false&castSender=false&audio=false&audiobook=false", url(player.webView));
        assertEquals(View.GONE, player.findViewById(R.id.video_view_player).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.playpauseWebView).getVisibility());

        // An audiobook, as the reader opens it.
        player = start(PlayerActivity.class, new Intent().putExtra("url", "article://book1")
                .putExtra("isAudio", true).putExtra("isAudiobook", true));
        // Opened without openPlayer, the audiobook gets an empty v and langlevel=1, and it is held
        // in portrait.
        assertEquals("file:///android_asset/www/player.html?isNewDesign=true&v=&langlevel=1"
                + "&landscape=false&castSender=false&audio=true&audiobook=true", url(player.webView));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_settings_button).getVisibility());

        // setQualifiers stays in force for the rest of this test, so the next player starts in
        // landscape and gets landscape=true. The overlay is hidden there too.
        RuntimeEnvironment.setQualifiers("+land");
        player = start(PlayerActivity.class, video);
        assertTrue(url(player.webView), url(player.webView).contains("&landscape=true&castSender=false&"));
        assertEquals(View.GONE, player.findViewById(R.id.playpauseWebView).getVisibility());
    }

    @Test
    public void sliderClampsTimesAndShowsMinutesAndSeconds() throws Exception {
        HomeActivity home = (HomeActivity) launch().get();
        new Page().load(home.webView, Page::ready);
        PlayerActivity player = start(PlayerActivity.class,
                openPlayer(home, "url=article://a2&subtitleUrl=" + VIDEO + "&title=Nyheter"));
        new Page().load(player.webView, Page::ready);
        JSToNative page = bridge(player.webView);
        SeekBar slider = player.findViewById(R.id.player_seeker);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        // Created before the drags, so it sees every eval from here on, including the final seek.
        Page seeks = new Page();

        // No time reported yet: a seek is dropped.
        drag.onStartTrackingTouch(slider);
        // With no time reported yet, releasing the thumb evaluates no seek, so seeks.evaluated
        // ends up holding only the later one.
        drag.onStopTrackingTouch(slider);
        // 65000 of 600000 ms: 65 s reads 01:05 and the remaining 535 s reads 08:55.
        page.updateSlider(65000, 600000);
        idle();
        assertEquals("01:05", text(player, R.id.player_from));
        assertEquals("08:55", text(player, R.id.player_to));
        // A time past the duration is clamped to it: 10:00 elapsed, 00:00 left, and progress
        // 600000.
        page.updateSlider(700000, 600000);
        idle();
        assertEquals("10:00", text(player, R.id.player_from));
        assertEquals("00:00", text(player, R.id.player_to));
        assertEquals(600000, slider.getProgress());
        // A negative time, a zero duration and a duration above 10^9 ms are all dropped, so the
        // label stays at 10:00.
        page.updateSlider(-1, 600000);
        page.updateSlider(1000, 0);
        page.updateSlider(1000, 1000 * 1000 * 1000 + 1);
        idle();
        assertEquals("10:00", text(player, R.id.player_from));

        // While the thumb is dragged the labels stay; on release the page seeks.
        drag.onStartTrackingTouch(slider);
        // Updates during the drag are ignored, so the label does not jump to 00:30.
        page.updateSlider(30000, 600000);
        idle();
        assertEquals("10:00", text(player, R.id.player_from));
        slider.setProgress(240000);
        // Release sends the thumb's position, so progress 240000 becomes playerSetTime(240000,
        // true).
        drag.onStopTrackingTouch(slider);
        seeks.play();
        assertEquals("[window.poly.playerSetTime(240000, true)]", seeks.evaluated.toString());
    }

    @Test
    public void nextAndPreviousVideoFollowVideosJsonAndStopAtItsEnds() throws Exception {
        HomeActivity home = (HomeActivity) launch().get();
        new Page().load(home.webView, Page::ready);
        // Builds a three-entry list, a1 to a3. Each durationSec is the index followed by 00,
        // giving 100, 200 and 300.
        StringBuilder videos = new StringBuilder("[");
        for (int i = 1; i <= 3; i++)
            videos.append(i == 1 ? "" : ",").append(String.format("{\"articleId\":\"a%d\",\"urlVideo\":"
                    + "\"https://www.youtube.com/watch?v=y%d\",\"episodeTitle\":\"Part %d\",\"durationSec\":%d00}", i, i, i, i));
        // The list is written through the home bridge as videos.json, and the player later finds
        // its neighbouring videos in it.
        bridge(home.webView).writeFile("written", "videos.json", videos.append("]").toString());
        new Page().play();
        // showVideoSwitches=1 makes the player show its next and previous buttons.
        Intent second = openPlayer(home, "url=article://a2&subtitleUrl=" + YOUTUBE + "y2&title=Two&showVideoSwitches=1");

        PlayerActivity player = start(PlayerActivity.class, second);
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_next_video_button).getVisibility());
        // From a2, next opens the entry before it in the list, a1. That Intent carries a1's URL,
        // title and duration 100, and the switches flag is passed on.
        Intent next = leave(player, R.id.player_next_video_button);
        assertTrue(player.isFinishing());
        assertEquals("article://a1", next.getStringExtra("url"));
        assertEquals("https://www.youtube.com/watch?v=y1", next.getStringExtra("subtitleUrl"));
        assertEquals("Part 1", next.getStringExtra("title"));
        assertEquals(100, next.getExtras().get("duration"));
        assertTrue(next.getBooleanExtra("showVideoSwitches", false));

        player = start(PlayerActivity.class, next);
        assertTrue(url(player.webView).contains("&v=y1&"));
        // From a1, the first entry, next starts nothing and shows the last-video toast, and the
        // player stays open.
        assertNull(leave(player, R.id.player_next_video_button));
        assertEquals(player.getString(R.string.last_video), toast());
        assertFalse(player.isFinishing());

        // From a2, previous goes the other way, to a3 with duration 300. From a3 it stops with the
        // first-video toast.
        Intent previous = leave(start(PlayerActivity.class, second), R.id.player_prev_video_button);
        assertEquals("article://a3", previous.getStringExtra("url"));
        assertEquals(300, previous.getExtras().get("duration"));
        player = start(PlayerActivity.class, previous);
        assertNull(leave(player, R.id.player_prev_video_button));
        assertEquals(player.getString(R.string.first_video), toast());
        assertFalse(player.isFinishing());
    }

    @Test
    public void deepLinkIsOpenedOnceWhenTheHomePageShows() {
        // The link comes URL-encoded in a notification extra and has no episode, so showProgram
        // receives the string 'null'.
        ActivityController<PlayBestActivity> controller = Robolectric.buildActivity(PlayBestActivity.class,
                new Intent().putExtra("urlFromNotification", "sprakplay%3A%2F%2Fopen%3Fprogram%3Dabc")).setup();
        PlayBestActivity best = controller.get();
        new Page().load(best.webView, Page::ready);
        bridge(best.webView).onShowPage("page=player-home&title=");
        assertTrue(new Page().play().evaluated.contains("window.poly.showProgram('abc', 'null')"));

        // Showing player-home again after another page does not repeat the link: it is used once.
        bridge(best.webView).onShowPage("page=program&title=Agenda");
        bridge(best.webView).onShowPage("page=player-home&title=");
        assertFalse(new Page().play().evaluated("showProgram"));

        // A new Intent's link is held rather than shown at once. It appears the next time
        // player-home is shown.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sprakplay://open?program=xyz&episode=3")));
        assertFalse(new Page().play().evaluated("showProgram"));
        bridge(best.webView).onShowPage("page=player-home&title=");
        assertTrue(new Page().play().evaluated.contains("window.poly.showProgram('xyz', '3')"));
    }
}
