/*
 * Runs the account, sharing, feedback and subscription jobs end to end under Robolectric. Each
 * test drives a screen's `native` bridge the way the page would, then reads what comes back
 * through the expressions recorded by Page, started intents, dialogs, toasts and logs. Page.play()
 * lets queued page work run, and its optional function gives the page's answer to each expression.
 * AppTestBase gives each test a fresh application. startServices and endServices also reset the
 * FileProvider cache, the Spotify host and the billing static, which would otherwise carry over
 * between tests.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.google.android.gms.auth.api.credentials.Credential;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Saved password, Facebook, Spotify, Firebase, sharing, feedback, subscription. */
public class AccountsJobsTest extends AppTestBase {

    /**
     * Nulls the Spotify host before each test, so endServices disconnects only a host created in
     * that test.
     */
    @Before
    public void startServices() throws Exception {
        HomeBaseActivity.spotifyApiHost = null;
        // FileProvider keeps the roots it read for the process; each test here has its own files dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection opens it; the map is static and is cleared in place.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void endServices() {
        // Only a test that reached Spotify leaves a host; disconnecting it keeps its connection
        // from carrying into the next test.
        if (HomeBaseActivity.spotifyApiHost != null)
            HomeBaseActivity.spotifyApiHost.disconnect();
        // billing is a static set by the subscription calls; clearing it lets
        // subscriptionCallsReachBillingWhichAnswersUnpaid prove that the calls create it again.
        JSToNative.billing = null;
    }

    private static HomeActivity home() throws Exception {
        // launch() brings the manifest's launcher screen to resumed, and the cast holds because
        // that screen is HomeActivity.
        HomeActivity home = (HomeActivity) launch().get();
        // Page::ready answers the expressions the home page's load asks about, so the later bridge
        // calls meet a loaded page.
        new Page().load(home.webView, Page::ready);
        return home;
    }

    /** Waits (running the main looper) for the next activity the screen starts. */
    private static Intent started(Activity activity) {
        // Polls up to 500 rounds, each with 10 ms of looper time and 10 ms of real time, about 5 s
        // in all, then gives up with null. The real sleep lets work on other threads, such as the
        // NativeToJS thread, reach the main looper between rounds.
        for (int i = 0; i < 500; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Page.sleep(10);
        }
        return null;
    }

    private static ActivityController<ArticleActivity> article() {
        Page page = new Page();
        // Uses filename a1, which later tests rely on as the article id; setup() takes the screen
        // through create, start and resume before its page is loaded.
        ActivityController<ArticleActivity> controller = Robolectric.buildActivity(ArticleActivity.class,
                new Intent().putExtra("filename", "a1")).setup();
        page.load(controller.get().webView, Page::ready);
        return controller;
    }

    private static void shareTarget(String packageName, String type) {
        // Registers an ACTION_SEND target for the given MIME type, so a share of that type
        // resolves to this package; the tests identify the chosen share intents by their
        // component's package name.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), info);
    }

    private static void installSpotify() {
        // Installing a package under this name turns spotifyInstalledCheck from offering an
        // install into answering 'true'.
        PackageInfo spotify = new PackageInfo();
        spotify.packageName = "com.spotify.music";
        spotify.applicationInfo = new ApplicationInfo();
        spotify.applicationInfo.packageName = spotify.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(spotify);
    }

    /** The songStateChanged calls handed to the page, without their position. */
    private static List<String> songStates(Page page) {
        List<String> states = new ArrayList<>();
        // For example, "...songStateChanged('spotify:track:abc01', 'Playlist abc, track 1',
        // 'Unknown artist', 180000, 5230, false)" becomes "'spotify:track:abc01', 'Playlist abc,
        // track 1', 'Unknown artist', 180000, false". The 17 characters of "songStateChanged(" are
        // skipped and the number before the closing flag is dropped, so states compare whatever
        // the playback position.
        for (String expression : page.evaluated)
            if (expression.contains("songStateChanged("))
                states.add(expression.substring(expression.lastIndexOf("songStateChanged(") + 17)
                        .replaceAll(", \\d+, (true|false)\\)$", ", $1"));
        return states;
    }

    private static String state(String track, int number, boolean paused) {
        // state("abc", 1, false) gives "'spotify:track:abc01', 'Playlist abc, track 1', 'Unknown
        // artist', 180000, false"; the track number is padded to two digits in the URI but not in
        // the title.
        return "'spotify:track:" + track + String.format("%02d", number) + "', 'Playlist " + track + ", track "
                + number + "', 'Unknown artist', 180000, " + paused;
    }

    // ---- saved password ----

    @Test
    public void savedPasswordIsAnsweredToTheSignInAfterTheNextStart() throws Exception {
        HomeActivity home = home();
        JSToNative bridge = bridge(home.webView);
        // Parameters arrive URL-encoded: %40 decodes to the at sign, and the quote in the password
        // has to survive into the answer.
        bridge.saveSharedPassword("email=ann%40example.se&password=s3cr'et");
        idle();
        // The next start asks the credentials service again.
        bridge.appStart("");
        idle();
        Page page = new Page();
        bridge.getSharedPassword("callback=fill");
        page.play();
        // The callback gets the decoded email and the password with its quote escaped as \', so
        // the expression stays valid JavaScript.
        assertTrue(page.evaluated.toString(), page.evaluated.contains("fill('ann@example.se','s3cr\\'et')"));
    }

    // ---- Facebook ----

    @Test
    public void facebookLoginWithoutAnAccountIsLoggedAsFailed() throws Exception {
        HomeActivity home = home();
        // With no Facebook account on the device, the login ends in the failure branch, and its
        // first FBLogin log line says so.
        bridge(home.webView).signInSocial("network=Facebook&callback=cb1");
        idle();
        assertEquals("login failed", ShadowLog.getLogsForTag("FBLogin").get(0).msg);
    }

    // ---- Spotify ----

    @Test
    public void spotifyAsksToInstallThenPlaysThroughTheRemote() throws Exception {
        HomeActivity home = home();
        JSToNative bridge = bridge(home.webView);
        Page page = new Page();
        bridge.spotifyInstalledCheck("callback=installed");
        // Without the package installed, spotifyInstalledCheck first asks whether to install; the
        // dialog is already there without idling.
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(home.getString(R.string.Spotify_confirm_install), shadowOf(question).getMessage());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting opens the store listing, identified by the package name in its id query
        // parameter.
        Uri market = shadowOf(home).getNextStartedActivity().getData();
        assertEquals("com.spotify.music", market.getQueryParameter("id"));
        // After the install offer the callback gets no argument; once the package is installed it
        // gets 'true'.
        assertTrue(page.play().evaluated.contains("installed()"));

        installSpotify();
        page = new Page();
        bridge.spotifyInstalledCheck("callback=installed");
        // Playing a playlist starts its first track, so the last state pushed is track 01, not
        // paused.
        bridge.spotifyPlay("uri=spotify:playlist:abc&callback=started");
        page.play();
        assertTrue(page.evaluated.contains("installed('true')"));
        assertTrue(page.evaluated.contains("started('true')"));
        List<String> states = songStates(page);
        assertEquals(states.toString(), state("abc", 1, false), states.get(states.size() - 1));

        page = new Page();
        bridge.spotifyPause("");
        // Pausing pushes the same track with paused true.
        assertEquals(state("abc", 1, true), songStates(page.play()).get(0));

        page = new Page();
        bridge.spotifySetCurrentTime("time=60000");
        // Seeking pushes a playing state again, and getCurrentTime answers with the position just
        // set.
        bridge.spotifyGetCurrentTime("callback=at");
        page.play();
        assertEquals(state("abc", 1, false), songStates(page).get(0));
        assertTrue(page.evaluated.toString(), page.evaluated.contains("at(60000)"));

        page = new Page();
        // step=1 moves one track on, to 02.
        bridge.spotifySkip("step=1");
        assertEquals(state("abc", 2, false), songStates(page.play()).get(0));
    }

    // ---- Firebase ----

    @Test
    public void firebaseTokenIsHandedToTheCallback() throws Exception {
        HomeActivity home = home();
        Page page = new Page();
        bridge(home.webView).getFirebaseInstanceId("callback=gotToken");
        page.play();
        // Only the callback is evaluated; the token has the 36-character form of hex digits and
        // dashes.
        assertEquals(1, page.evaluated.size());
        assertTrue(page.evaluated.get(0), page.evaluated.get(0).matches("gotToken\\('[0-9a-f-]{36}'\\)"));
    }

    // ---- sharing ----

    @Test
    public void shareFromTheArticleMenuOpensTheChooser() {
        shareTarget("com.example.mail", "text/plain");
        ActivityController<ArticleActivity> controller = article();
        ArticleActivity article = controller.get();
        JSToNative bridge = bridge(article.webView);
        Page page = new Page();
        // The title set here is what the share URL request and the subject are built from.
        bridge.showArticleTitle("Bears", false, false);
        bridge.shareArticle();
        idle();
        // The menu closes and the article shows again.
        controller.pause().resume();
        // The page says the user is signed in and answers getShareUrl for index 1 and title Bears
        // with id=42; every other expression gets "".
        page.play(expression -> expression.contains("isSignedIn") ? "true"
                : expression.equals("window.poly.getShareUrl(1, 'Bears')") ? "id=42" : "");
        Intent chooser = started(article);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", share.getComponent().getPackageName());
        // The text is the share link with the page's query appended, and the subject is the
        // article title.
        assertEquals("https://reader.example/node/api/articles/getArticleInfoShare/?id=42",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Bears", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void feedbackOpensTheSupportFormWhichClosesWithThanks() throws Exception {
        HomeActivity home = home();
        // The feedback button asks the page for additional-settings; "false" here leads to the
        // support form rather than a mail.
        home.findViewById(R.id.player_best_feedback_button).performClick();
        new Page().play(expression -> expression.contains("additional-settings") ? "false" : "");
        Intent support = started(home);
        assertEquals(PlayHelpActivity.class.getName(), support.getComponent().getClassName());
        assertEquals("file:///android_asset/www/support.html", support.getStringExtra("url"));

        PlayHelpActivity form = start(PlayHelpActivity.class, support);
        Page page = new Page().load(form.webView, Page::ready);
        // The form's page gets the isAndroid flag when it loads.
        assertTrue(page.evaluated.contains("window.poly={isAndroid:true}"));
        // The form posts and its reply page loads.
        new Page().load(form.webView, expression -> expression.equals("document.body.textContent")
                ? "Thank you for your message" : Page.ready(expression));
        // A reply page whose body reads the thanks text closes the form and shows the sent message
        // as a toast.
        assertTrue(form.isFinishing());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(form.getString(R.string.Message_Support_Message_Sent), toast.getText().toString());
        // The toast ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    }

    @Test
    public void subscriptionCallsReachBillingWhichAnswersUnpaid() {
        HTMLContentActivity subscribe = start(HTMLContentActivity.class,
                new Intent().putExtra("url", "file:///android_asset/www/subscribe.html?from=menu"));
        JSToNative bridge = bridge(subscribe.webView);
        Page page = new Page();
        // None of these four calls answers the page, starts a screen or closes this one; the only
        // trace is the billing client they create.
        bridge.openSubscribe("");
        bridge.manageSubscription("");
        bridge.buyPremium("");
        bridge.restorePremium("");
        page.play();
        assertNotNull(JSToNative.billing);
        assertTrue(page.evaluated.toString(), page.evaluated.isEmpty());
        assertNull(shadowOf(subscribe).getNextStartedActivity());
        assertFalse(subscribe.isFinishing());
        // closeSubscribe finishes the screen, but only once the main looper has run.
        bridge.closeSubscribe("");
        idle();
        assertTrue(subscribe.isFinishing());
    }

    // ---- rules and branches ----

    @Test
    public void credentialPickedInTheResolutionIsKeptForTheSignIn() throws Exception {
        HomeActivity home = home();
        // The picked credential arrives under the extra key used by the Credentials API for its
        // result.
        Credential picked = new Credential.Builder("bo@example.se").setPassword("pw2").build();
        home.onActivityResult(GoogleApiHost.reqCodeCredentials, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.credentials.Credential", picked));
        // A cancelled picker leaves the kept credential.
        home.onActivityResult(GoogleApiHost.reqCodeCredentials, Activity.RESULT_CANCELED, null);
        Page page = new Page();
        bridge(home.webView).getSharedPassword("callback=fill");
        page.play();
        // The sign-in answer still comes from the picked credential, which shows that the
        // cancelled result did not clear it.
        assertTrue(page.evaluated.toString(), page.evaluated.contains("fill('bo@example.se','pw2')"));
    }

    @Test
    public void spotifyStateIsPushedOnlyWhenTrackOrPauseChanges() throws Exception {
        HomeActivity home = home();
        installSpotify();
        JSToNative bridge = bridge(home.webView);
        // Playing first gives a current track whose state later calls can push.
        bridge.spotifyPlay("uri=spotify:playlist:xyz&callback=started");
        new Page().play();

        Page page = new Page();
        // Seeking changes only the position, so no state is pushed.
        bridge.spotifySetCurrentTime("time=30000");
        bridge.spotifySetCurrentTime("time=90000");
        page.play();
        assertEquals(new ArrayList<String>(), songStates(page));

        page = new Page();
        // getSongState pushes the current state on request, here track 01.
        bridge.getSongState("");
        page.play();
        // idx is zero-based: idx=3 starts track number 4, padded as xyz04.
        bridge.spotifyPlayListFromIndex("listUri=spotify:playlist:xyz&idx=3");
        page.play();
        List<String> expected = new ArrayList<>();
        expected.add(state("xyz", 1, false));
        expected.add(state("xyz", 4, false));
        // The same page was played twice, so evaluated holds both states in order.
        assertEquals(expected, songStates(page));
    }

    @Test
    public void chooserLeavesOutTheCompanysAppsAndNeedsSignInForShareAndSave() throws Exception {
        // Five text targets are registered; three are left out of the chooser by package name, and
        // two remain.
        shareTarget("com.meltavik.lingoal.coach", "text/plain");
        shareTarget("com.example.mail", "text/plain");
        shareTarget("se.svt.sprakplay", "text/plain");
        shareTarget("com.example.chat", "text/plain");
        shareTarget("com.meltavik.lingoal.sprakkraft", "text/plain");
        HomeActivity home = home();
        // The page answers any getShareUrl call with id=7 and the display name with a name;
        // everything else gets "".
        bridge(home.webView).doShare("shareToReadingCoach");
        new Page().play(expression -> expression.startsWith("window.poly.getShareUrl(") ? "id=7"
                : expression.contains("displayname") ? "Ann" : "");
        Intent chooser = started(home);
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The first remaining target becomes the chooser's main intent, and the rest go into
        // EXTRA_INITIAL_INTENTS.
        assertEquals("com.example.mail", first.getComponent().getPackageName());
        assertEquals(1, others.length);
        assertEquals("com.example.chat", ((Intent) others[0]).getComponent().getPackageName());
        // The sprakkraft flavour shares the standard link.
        assertEquals("https://reader.example/node/api/articles/getArticleInfoShare/?id=7",
                first.getStringExtra(Intent.EXTRA_TEXT));

        // Not signed in: sharing from a screen asks to sign up first.
        ActivityController<ArticleActivity> controller = article();
        ArticleActivity article = controller.get();
        bridge(article.webView).shareArticle();
        Page page = new Page();
        controller.pause().resume();
        // Every page answer is empty, so isSignedIn is not true and the share asks the user to
        // sign up.
        page.play();
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(article.getString(R.string.message_login_for_sharing), shadowOf(question).getMessage());
        // Accepting goes home and leaves the sign-up expression in deferredExp, which
        // HomeBaseActivity.onShow evaluates in the home page when it next shows.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(article).getNextStartedActivity().getComponent().getClassName());
        assertEquals("window.poly.deferredSignUp = true", HomeBaseActivity.deferredExp);

        // Signed in: saving confirms, then adds the article as posted at home.
        bridge(article.webView).saveArticle();
        page = new Page();
        controller.pause().resume();
        // This time isSignedIn answers true, so saving asks for confirmation.
        page.play(expression -> expression.contains("isSignedIn") ? "true" : "");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(article.getString(R.string.confirm_save_article), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the page is asked for currentArticleId and told to save, and home is
        // started with an addPosted expression for a1 waiting in deferredExp.
        page = new Page().play(expression -> expression.contains("currentArticleId") ? "a1" : "");
        assertTrue(page.evaluated.contains("window.poly.saveArticle()"));
        assertEquals(HomeActivity.class.getName(), started(article).getComponent().getClassName());
        // Only the start of the addPosted call is fixed; its later arguments are not checked.
        assertTrue(HomeBaseActivity.deferredExp, HomeBaseActivity.deferredExp.startsWith("window.poly.addPosted('a1', '1', "));
    }

    @Test
    public void badgeIsSharedAsAnImageThroughTheFileProvider() throws Exception {
        // Android creates the manifest's providers as the app starts; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(PicassoProvider.class);
        shareTarget("com.example.chat", "image/*");
        HomeActivity home = home();
        // Its URL holds a % (guld%20medalj.png).
        File png = new File(home.getCacheDir(), "guld medalj.png");
        // An 8 by 8 RGB PNG written with the JVM's ImageIO is enough for the image loader to
        // decode.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", png);
        // Uri.fromFile writes the space as %20, and Uri.encode turns that % into %25 again inside
        // the parameter; the share works only if the file is still found after decoding.
        bridge(home.webView).doBadgeShare("title=Streak&description=Ten%20days&extendedDescription=Well%20done&image="
                + Uri.encode(Uri.fromFile(png).toString()));
        idle();
        // Picasso holds its target weakly: the share must survive a collection meanwhile.
        System.gc();
        Intent chooser = started(home);
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        // The title and description are joined by " · ", with the extended description after a
        // blank line.
        assertEquals("Streak \u00b7 Ten days\n\nWell done", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI uses the FileProvider authority, and its last segment names a non-empty
        // copy of the image in the files dir.
        assertEquals("com.meltavik.lingoal.sprakkraft.provider", stream.getAuthority());
        assertTrue(new File(home.getFilesDir(), stream.getLastPathSegment()).length() > 0);
    }

    @Test
    public void withLoggingOnFeedbackMailsTheLogThroughTheFileProvider() throws Exception {
        // The device's logcat: the pom puts target/test-bin first on the PATH.
        File logcat = new File("target/test-bin/logcat");
        logcat.getParentFile().mkdirs();
        // The script prints one logcat line; the final assertion expects exactly that line and its
        // newline in polylog.txt.
        Files.write(logcat.toPath(), "#!/bin/sh\necho 'I poly: reading started'\n".getBytes(StandardCharsets.UTF_8));
        // Without the execute bit the PATH lookup could not run the script.
        logcat.setExecutable(true);

        HomeActivity home = home();
        home.findViewById(R.id.player_best_feedback_button).performClick();
        // additional-settings answers "true" this time, so feedback becomes a mail with the log
        // attached instead of the support form.
        new Page().play(expression -> expression.contains("additional-settings") ? "true" : "");
        Intent chooser = started(home);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log is written as polylog.txt in the files dir and shared as a content URI under the
        // provider's files path.
        assertEquals("content://com.meltavik.lingoal.sprakkraft.provider/files/polylog.txt", log.toString());
        assertEquals("I poly: reading started\n", new String(Files.readAllBytes(
                new File(home.getFilesDir(), "polylog.txt").toPath()), StandardCharsets.UTF_8));
    }
}
