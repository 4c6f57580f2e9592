/*
 * Tests the in-app browser, the YouTube screen and the web dictionaries on Robolectric, with a web
 * view shadow that throws if loadUrl runs off the main thread. Helpers open each screen through an
 * intent or through a bridge call from the home page, then let a Page record and answer what
 * native code hands the page, most often through answer. The tests check the last loaded URL, the
 * first injected script and its injection sources, and assets served from a temporary APK. They
 * also check the dictionary preferences, alert dialogs and panel visibility. home() must run first
 * wherever a test uses home or homeController, and webDict() sets dictController.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The browser, YouTube and the web dictionaries. */
@Config(shadows = WebPageJobsTest.MainThreadWebView.class)
public class WebPageJobsTest extends AppTestBase {
    /**
     * Injection sources that start the script injected into the browser and YouTube pages, in
     * order, which makes 15 entries. The browser test reads its own first source at index 15. The
     * YouTube test appends its six extra sources to a copy of this list.
     */
    private static final List<String> BASE_SCRIPTS = Arrays.asList("js/libs/jquery-1.9.0.min.js",
            "js/libs/diff-match-patch.js", "js/articles/content-script-start.js", "js/users/const.js",
            "js/users/core.js", "js/users/localize.js", "js/users/users-new.js", "js/users/points.js",
            "js/reader/bridge.js", "js/reader/labels.js", "js/reader/cloze.js", "js/reader/nlp.js",
            "js/reader/quiz.js", "grammar/grammar.js", "js/articles/content-script-end.js");
    /**
     * The exact expression the next-article test expects, and only on the press that finds no
     * further article.
     */
    private static final String LAST_ARTICLE =
            "window.poly.native.showToast(window.poly.localize(\"message-last-article\"), false, false)";

    /** A web view that, as on a device, refuses loads from other threads than the main one. */
    @Implements(WebView.class)
    public static class MainThreadWebView extends Page.RecordingWebView {
        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
            // Looper.myLooper() is null on a thread without a looper, and a worker looper differs
            // from the main one, so both cases throw here before anything is recorded.
            if (Looper.myLooper() != Looper.getMainLooper())
                throw new IllegalStateException("A WebView method was called on " + Thread.currentThread());
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    /**
     * Set by home() and later paused or resumed by tests that leave the home screen and come back
     * to it.
     */
    private ActivityController<? extends Activity> homeController;
    private HomeActivity home;
    /**
     * Set by webDict() so a test can push a configuration change into the dictionary screen.
     */
    private ActivityController<WebDictActivity> dictController;

    private static WebViewClient client(WebView webView) {
        // Reads the client back from the shadow, so tests can call its page callbacks and request
        // interception directly.
        return shadowOf(webView).getWebViewClient();
    }

    private static String url(WebView webView) {
        // The most recent URL passed to loadUrl, which the tests treat as the page now shown.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The home page: ready, and decodes what it is asked to decode, as decodeURIComponent does. */
    private static String answer(String expression) {
        // Strips the 20-character prefix decodeURIComponent(' and the trailing ') and unescapes
        // \', then Uri.decode does the rest. For example, decodeURIComponent('x.example%2Fit\'s')
        // gives x.example/it's.
        if (expression.startsWith("decodeURIComponent('"))
            return Uri.decode(expression.substring(20, expression.length() - 2).replace("\\'", "'"));
        // Any other expression gets the same answer a ready page gives.
        return Page.ready(expression);
    }

    private void home() throws Exception {
        homeController = launch();
        // launch() returns a controller for the launcher activity, which these tests expect to be
        // HomeActivity.
        home = (HomeActivity) homeController.get();
        new Page().load(home.webView, Page::ready);
    }

    /** A browser started with showArticle's extras, once its URL has been decoded. */
    private BrowserActivity browser(String filename, String url, boolean isFeed) {
        // The Page is created before the activity starts and played once it has started, so the
        // calls the activity makes while it starts are answered by answer.
        Page page = new Page();
        BrowserActivity browser = start(BrowserActivity.class, new Intent().putExtra("filename", filename)
                .putExtra("url", url).putExtra("title", "T").putExtra("isFeed", isFeed));
        page.play(WebPageJobsTest::answer);
        return browser;
    }

    /** The injected script's **injection** sources, in order. */
    private static List<String> sources(String script) {
        List<String> result = new ArrayList<>();
        // Captures the path after **injection**www/ up to the closing quote. For example,
        // **injection**www/js/reader/quiz.js' gives js/reader/quiz.js.
        Matcher m = Pattern.compile("\\*\\*injection\\*\\*www/([^']+)'").matcher(script);
        while (m.find())
            result.add(m.group(1));
        return result;
    }

    /** Puts web app files into the activity's assets, each holding its own path. */
    private static void addAssets(Activity activity, String... paths) throws Exception {
        // Builds a zip shaped like an APK with assets/ entries and adds it to the activity's
        // AssetManager by reflection. Each entry holds its own path as UTF-8, so reading a served
        // response shows which asset was returned.
        File apk = File.createTempFile("www", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String path : paths) {
                zip.putNextEntry(new ZipEntry("assets/" + path));
                zip.write(path.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        ReflectionHelpers.callInstanceMethod(activity.getAssets(), "addAssetPath",
                ClassParameter.from(String.class, apk.getPath()));
    }

    private static String read(WebResourceResponse response) {
        // The \A delimiter makes the whole stream one token, so next() returns the full body.
        return new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
    }

    /** The web dictionaries opened from the home page for a word, as the dictionary popup's page asks. */
    private WebDictActivity webDict(String lemma) throws Exception {
        home();
        // The home page's bridge is asked to open the word with part of speech nn. The play after
        // it answers .name with Swedish and .l1 with en, which the set-up page's URL later carries
        // as l2 and l1.
        bridge(home.webView).openWebDict("lemma=" + lemma + "&pos=nn");
        new Page().play(e -> e.endsWith(".name") ? "Swedish" : e.endsWith(".l1") ? "en" : "");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(WebDictActivity.class.getName(), intent.getComponent().getClassName());
        // Home is paused before the dictionary is built, as it is when another activity comes to
        // the front. A later resume of homeController then brings the saved word back to the home
        // page.
        homeController.pause();
        Page page = new Page();
        // The Page is made before setup() so the dictionary's start-up evaluations are recorded,
        // then played with empty answers.
        dictController = Robolectric.buildActivity(WebDictActivity.class, intent).setup();
        page.play();
        return dictController.get();
    }

    /** A dictionary saved for each of the two panels. */
    private static void saveTwoDictionaries() {
        // Index 0 and 1 are the two panels. <word> marks where the lemma goes in each URL, and
        // sourceTextId becomes window.poly_queryId in the script the panel gets.
        webDictPrefs().edit().putString("webDict-url-0", "https://one.example/?q=<word>")
                .putString("webDict-sourceTextId-0", "q").putString("webDict-url-1", "https://two.example/<word>")
                .putString("webDict-sourceTextId-1", "s").commit();
    }

    private static SharedPreferences webDictPrefs() {
        // The preferences file is named after WebDictActivity's class, opened with mode 0, which
        // is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(WebDictActivity.class.getName(), 0);
    }

    private static String latestAlert() {
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Returns null when no dialog has been shown, so an assertion fails on the text comparison
        // rather than with an exception.
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    // ---- the screens ----

    @Test
    public void browserOpensTheArticleInjectsTheReaderAndServesItFromAssets() throws Exception {
        home();
        bridge(home.webView).showArticle("filename=a1&url=news.example%252Fa1&title=One&isFeed=false");
        new Page().play();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        homeController.pause();
        Page page = new Page();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        page.play(WebPageJobsTest::answer);

        assertEquals("http://news.example/a1", url(browser.webView));
        assertEquals("http://news.example/a1", ((EditText) browser.findViewById(R.id.urlText)).getText().toString());

        // The first script given to the loaded page. It carries the article id and lists
        // inbrowser.js right after the base sources.
        String script = new Page().load(browser.webView, WebPageJobsTest::answer).scripts.get(0);
        assertTrue(script, script.contains("currentArticleId: 'a1'};"));
        assertEquals("js/articles/inbrowser.js", sources(script).get(BASE_SCRIPTS.size()));

        addAssets(browser, "www/js/articles/inbrowser.js");
        // The host is ignored. Only the part after **injection** selects the asset, and its body
        // proves it came from the added APK.
        WebResourceResponse response = client(browser.webView).shouldInterceptRequest(browser.webView,
                "http://news.example/**injection**www/js/articles/inbrowser.js");
        assertEquals("application/javascript", response.getMimeType());
        assertEquals("www/js/articles/inbrowser.js", read(response));
    }

    @Test
    public void youTubeOpensMobileYouTubeWithItsScriptsAndStyles() {
        YouTubeActivity youTube = start(YouTubeActivity.class, new Intent());
        assertEquals("https://m.youtube.com", url(youTube.webView));

        List<String> expected = new ArrayList<>(BASE_SCRIPTS);
        expected.addAll(Arrays.asList("js/video/poly-player-yt.js", "js/articles/inbrowser-youtube.js",
                "js/libs/d3.min.js", "css/article-knowledge.css", "css/player.css", "css/player-inbrowser-yt.css"));
        // YouTube adds three scripts and three style sheets after the base sources.
        assertEquals(expected, sources(new Page().load(youTube.webView, Page::ready).scripts.get(0)));
    }

    @Test
    @Config(qualifiers = "w820dp-h1180dp")
    public void webDictionariesShowTheWordInTheSavedDictionariesAndHandTheTranslationBack() throws Exception {
        saveTwoDictionaries();
        WebDictActivity dict = webDict("hus");

        assertEquals("https://one.example/?q=hus", url(dict.webViews[0]));
        assertEquals("https://two.example/hus", url(dict.webViews[1]));
        // Panel 1 was saved with source id s, so its script sets the query text and s as the query
        // id before calling setQueryText(false).
        assertEquals("javascript:window.poly_queryText='hus';window.poly_queryId='s';;window.poly.setQueryText(false)",
                new Page().load(dict.webViews[1], Page::ready).scripts.get(0));

        ((EditText) dict.findViewById(R.id.translationWebDict)).setText("house");
        // Saving finishes the dictionary. When home resumes, its page is asked to save the lemma,
        // the translation and the part of speech nn.
        dict.findViewById(R.id.saveWebDict).performClick();
        assertTrue(dict.isFinishing());
        homeController.resume();
        Page page = new Page().play();
        assertTrue(page.evaluated.toString(), page.evaluated.contains("window.poly.saveWebDictWord('hus', 'house', 'nn')"));
    }

    // ---- rules ----

    @Test
    @Config(qualifiers = "w820dp-h1180dp")
    public void bothPanelsGetTheWordWhenTheirLoadsOverlap() throws Exception {
        saveTwoDictionaries();
        WebDictActivity dict = webDict("hus");
        // Both panels start loading before either finishes. Each must still get its own query id,
        // q or s, when its load finishes.
        for (WebView panel : dict.webViews)
            client(panel).onPageStarted(panel, url(panel), null);
        for (WebView panel : dict.webViews)
            client(panel).onPageFinished(panel, url(panel));
        String scripts = new Page().play(Page::ready).scripts.toString();
        assertTrue(scripts, scripts.contains("window.poly_queryText='hus';window.poly_queryId='q';"));
        assertTrue(scripts, scripts.contains("window.poly_queryText='hus';window.poly_queryId='s';"));
    }

    @Test
    public void webDictionaryTurnedAtOnceKeepsOnePanelOnASmallScreenAndSaves() throws Exception {
        saveTwoDictionaries();
        WebDictActivity dict = webDict("hus");
        // With no large-screen qualifier, turning the screen to landscape leaves only the first
        // panel, hiding the second panel and the separator.
        RuntimeEnvironment.setQualifiers("+land");
        dictController.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        new Page().play();
        assertEquals(View.GONE, dict.findViewById(R.id.webViewLayoutWebDict1).getVisibility());
        assertEquals(View.GONE, dict.findViewById(R.id.separatorLayoutWebDict).getVisibility());

        ((EditText) dict.findViewById(R.id.translationWebDict)).setText("house");
        // The translation ends up in HTMLBaseActivity's static fromWebDictTransl after the save.
        dict.findViewById(R.id.saveWebDict).performClick();
        assertTrue(dict.isFinishing());
        assertEquals("house", HTMLBaseActivity.fromWebDictTransl);
    }

    @Test
    public void injectionOnlyIntoLoadedPagesWithMimeTypesFromAssets() throws Exception {
        YouTubeActivity youTube = start(YouTubeActivity.class, new Intent());
        // An about:blank load gets no injected script at all.
        client(youTube.webView).onPageStarted(youTube.webView, "about:blank", null);
        client(youTube.webView).onPageFinished(youTube.webView, "about:blank");
        assertTrue(new Page().play().scripts.isEmpty());

        addAssets(youTube, "www/css/player.css", "www/js/libs/d3.min.js");
        WebViewClient client = client(youTube.webView);
        // A style sheet is served as text/css with utf-8. The marker may follow any path, such as
        // watch/ in the next request.
        WebResourceResponse css = client.shouldInterceptRequest(youTube.webView, "https://m.youtube.com/**injection**www/css/player.css");
        assertEquals("text/css", css.getMimeType());
        assertEquals("utf-8", css.getEncoding());
        assertEquals("www/css/player.css", read(css));
        WebResourceResponse js = client.shouldInterceptRequest(youTube.webView, "https://m.youtube.com/watch/**injection**www/js/libs/d3.min.js");
        assertEquals("application/javascript", js.getMimeType());
        assertEquals("www/js/libs/d3.min.js", read(js));
        // Missing assets and other requests are left to the web view.
        assertNull(client.shouldInterceptRequest(youTube.webView, "https://m.youtube.com/**injection**www/js/none.js"));
        // Without the **injection** marker the request is left to the web view, even when it names
        // an existing asset.
        assertNull(client.shouldInterceptRequest(youTube.webView, "https://m.youtube.com/www/css/player.css"));
    }

    @Test
    public void urlsAreDecodedAndGetHttpUnlessTheyHaveAScheme() throws Exception {
        home();
        // A fully percent-encoded URL keeps its https scheme once decoded.
        BrowserActivity browser = browser("b", "https%3A%2F%2Fsecure.example%2Fb", false);
        assertEquals("https://secure.example/b", url(browser.webView));

        bridge(browser.webView).browseToUrl("x.example%2Fit's", "c");
        Page page = new Page().play(WebPageJobsTest::answer);
        // The apostrophe is escaped as \' inside the quoted decodeURIComponent call, and answer
        // unescapes it before decoding.
        assertTrue(page.evaluated.toString(), page.evaluated.contains("decodeURIComponent('x.example%2Fit\\'s')"));
        assertEquals("http://x.example/it's", url(browser.webView));

        EditText bar = browser.findViewById(R.id.urlText);
        bar.setText("typed.example%2Fd");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEND);
        new Page().play(WebPageJobsTest::answer);
        assertEquals("http://typed.example/d", url(browser.webView));
        assertEquals("http://typed.example/d", bar.getText().toString());

        // A shared article's URL is used as it is.
        bridge(browser.webView).browseToUrl("https://shared.example/p%20q", "posted");
        // With the source posted, no decodeURIComponent step is taken, so %20 stays in the loaded
        // URL.
        new Page().play(WebPageJobsTest::answer);
        assertEquals("https://shared.example/p%20q", url(browser.webView));
    }

    @Test
    public void nextArticleFollowsArticlesOrFeedAndStopsAtTheEnd() throws Exception {
        home();
        // Two articles in articles.json, and a feed where a type 2 entry (t1) sits between two
        // type 1 entries.
        Files.write(new File(home.getFilesDir(), "articles.json").toPath(), ("[{\"articles\": ["
                + "{\"filename\": \"a1\", \"url\": \"news.example%2Fa1\", \"title\": \"One\"},"
                + "{\"filename\": \"a2\", \"url\": \"news.example%2Fa2\", \"title\": \"Two\"}]}]").getBytes());
        Files.write(new File(home.getFilesDir(), "feed.json").toPath(), ("{\"feed\": ["
                + "{\"type\": 1, \"filename\": \"f1\", \"url\": \"feed.example%2Ff1\", \"title\": \"One\"},"
                + "{\"type\": 2, \"filename\": \"t1\", \"url\": \"feed.example%2Ft1\", \"title\": \"Tweet\"},"
                + "{\"type\": 1, \"filename\": \"f2\", \"url\": \"feed.example%2Ff2\", \"title\": \"Two\"}]}").getBytes());

        for (String start : new String[] {"a1 news.example%2Fa1", "f1 feed.example%2Ff1"}) {
            // Started with a1 from the articles, then with f1 from the feed, where isFeed is
            // chosen by the leading f.
            BrowserActivity browser = browser(start.split(" ")[0], start.split(" ")[1], start.startsWith("f"));
            String first = url(browser.webView);
            for (int step = 0; step < 2; step++) {
                browser.findViewById(R.id.browser_next_button).performClick();
                Page page = new Page().play(WebPageJobsTest::answer);
                // Each next press first asks the page to check before leaving. backHome on the
                // home bridge then lets the move go ahead.
                assertTrue(page.evaluated.contains("window.poly.checkBeforeLeave()"));
                // The page has checked its boxes and goes on.
                bridge(home.webView).backHome();
                page = new Page().play(WebPageJobsTest::answer);
                // The first press moves to the second entry, skipping t1 in the feed. The second
                // press finds nothing more and shows the last-article toast.
                assertEquals(step == 1, page.evaluated.contains(LAST_ARTICLE));
            }
            assertEquals(first.replace("1", "2"), url(browser.webView));
        }
    }

    @Test
    public void notFoundPaneReloadsRetriesThreeTimesAndCancelLeaves() throws Exception {
        home();
        BrowserActivity browser = browser("a1", "news.example%2Fa1", false);
        View pane = browser.findViewById(R.id.browser_msg_pane);
        TextView message = browser.findViewById(R.id.browser_message);
        Button retry = browser.findViewById(R.id.browser_try_again);

        // Not found on a page the user went to: reload the article.
        bridge(browser.webView).articleNotFound("elsewhere");
        // A not-found report naming another URL shows InBrowser_3, with a retry button labelled
        // InBrowser_5 that reloads the article's own URL.
        idle();
        assertEquals(View.VISIBLE, pane.getVisibility());
        assertEquals(browser.getString(R.string.InBrowser_3), message.getText().toString());
        assertEquals(browser.getString(R.string.InBrowser_5), retry.getText().toString());
        retry.performClick();
        assertTrue(new Page().play(WebPageJobsTest::answer).evaluated.contains("decodeURIComponent('http://news.example/a1')"));
        assertEquals(View.GONE, pane.getVisibility());

        // Not found on the article's own page: analyse again, three times.
        for (int attempt = 0; attempt < 3; attempt++) {
            // An empty URL means the article's own page. Retry then asks the page to analyse
            // again, and this is allowed three times.
            bridge(browser.webView).articleNotFound("");
            idle();
            assertEquals(browser.getString(R.string.InBrowser_0), message.getText().toString());
            retry.performClick();
            assertTrue(new Page().play().evaluated.contains("window.poly.getAndAnalyze()"));
            assertEquals(View.GONE, pane.getVisibility());
        }
        bridge(browser.webView).articleNotFound("");
        idle();
        // A fourth report shows InBrowser_1 with no retry button left.
        assertEquals(browser.getString(R.string.InBrowser_1), message.getText().toString());
        assertEquals(View.GONE, retry.getVisibility());

        // Cancel marks the article as not liked and leaves once the page has checked.
        browser.findViewById(R.id.browser_cancel).performClick();
        // Cancel marks the article a1 as not liked (-1) and asks the page to check. Only after
        // backHome does the browser start HomeActivity.
        Page page = new Page().play();
        assertTrue(page.evaluated.toString(), page.evaluated(".setLike('article', -1, \"a1\", true)"));
        assertTrue(page.evaluated.contains("window.poly.checkBeforeLeave()"));
        bridge(home.webView).backHome();
        idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

        // A found report hides the pane again.
        bridge(browser.webView).articleFound("");
        idle();
        assertEquals(View.GONE, pane.getVisibility());
    }

    @Test
    public void setUpIsStoredFromALinkOrFoundByPollingForLingoalAndSaved() throws Exception {
        // The lemma is percent-encoded UTF-8 with a space. No dictionary is saved, so panel 0
        // opens the set-up page with its URL bar shown.
        WebDictActivity dict = webDict("g%C3%A5%20ut");
        WebView panel = dict.webViews[0];
        assertEquals("file:///android_asset/www/web-dict-setup.html?l1=en&l2=Swedish", url(panel));
        View urlBar = dict.findViewById(R.id.editLayoutWebDict0);
        assertEquals(View.VISIBLE, urlBar.getVisibility());

        // The user opens a site and types "lingoal" into its search field.
        EditText edit = dict.findViewById(R.id.urlEditWebDict0);
        edit.setText("words.example/find");
        edit.getOnFocusChangeListener().onFocusChange(edit, false);
        assertEquals("http://words.example/find", url(panel));
        // The answer to the expression with 'lingoal' stands for what the page found. A question
        // mark makes the site unusable, so an error alert shows and nothing is saved.
        new Page().load(panel, e -> e.contains("'lingoal'") ? "?" : "");
        assertEquals(dict.getString(R.string.WebDictSetup_Error_CantUse), latestAlert());
        assertEquals("", webDictPrefs().getString("webDict-url-0", ""));

        edit.getOnFocusChangeListener().onFocusChange(edit, false);
        // A field id such as box is saved together with the site's URL. The success alert shows
        // and the URL bar hides.
        new Page().load(panel, e -> e.contains("'lingoal'") ? "box" : "");
        assertEquals(dict.getString(R.string.WebDictSetup_Success), latestAlert());
        assertEquals("http://words.example/find", webDictPrefs().getString("webDict-url-0", ""));
        assertEquals("box", webDictPrefs().getString("webDict-sourceTextId-0", ""));
        assertEquals("http://words.example/find", url(panel));
        assertEquals(View.GONE, urlBar.getVisibility());

        // A dictionary chosen on the set-up page, its URL holding the word encoded.
        assertTrue(client(panel).shouldOverrideUrlLoading(panel,
                "poly://dict|openWebDict|https%3A%2F%2Fdict.example%2F%3Fq%3D%3Cword%3E|q"));
        new Page().play();
        assertEquals("https://dict.example/?q=g%C3%A5+ut", url(panel));
        assertEquals("https://dict.example/?q=<word>", webDictPrefs().getString("webDict-url-0", ""));
        assertEquals("q", webDictPrefs().getString("webDict-sourceTextId-0", ""));
    }
}
