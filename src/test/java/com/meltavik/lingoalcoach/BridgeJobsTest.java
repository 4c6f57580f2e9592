/*
 * Calls the `native` bridge's methods directly, as the page would, and checks what each hands
 * back: expressions and javascript: scripts recorded by Page, started intents, dialogs, toasts,
 * logs, files and database rows. The first tests go through each job in turn, and those after the
 * rules marker each pin a single rule, such as the documents-folder boundary, saving once,
 * have-read merging and event logging. Many bridge methods come in two forms. One takes a numeric
 * callback id and is answered as window.cordova.callback(id, ...); the other takes a query string
 * whose callback names a page function. The tests use both.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/** The page's calls into native code, made as the page makes them. */
public class BridgeJobsTest extends AppTestBase {

    /**
     * Unlike the helper in AccountsJobsTest, no page load is answered here; the screen is only set
     * up to resumed.
     */
    private static HomeActivity home() throws Exception {
        return (HomeActivity) launch().get();
    }

    /** The page answers an expression containing pairs[i] with pairs[i + 1], others with "". */
    private static Function<String, String> answers(String... pairs) {
        // Pairs are tried in order, and the first key contained in the expression wins: with
        // answers("._id", "sv", ".name", "Swedish"), an expression containing ".name" but not
        // "._id" gets "Swedish".
        return expression -> {
            for (int i = 0; i < pairs.length; i += 2)
                if (expression.contains(pairs[i])) return pairs[i + 1];
            return "";
        };
    }

    private static void assertEvaluated(Page page, String... expressions) {
        for (String expression : expressions)
            assertTrue(expression + " in " + page.evaluated, page.evaluated.contains(expression));
    }

    private static AlertDialog dialog() {
        // Bridge dialogs are posted to the main looper, so the looper runs before the latest alert
        // is read; a second call returns the same alert if nothing new was shown.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The toast's text; the toast is then left to end, so that the next one shows. */
    private static String toast(Toast toast) {
        String text = ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
        // 31 s of looper time outlasts any toast here, including the long one that is shown again
        // over 8 s, so the next toast is not held back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        return text;
    }

    private static List<String> logs(String tag) {
        List<String> result = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) result.add(item.msg);
        return result;
    }

    // File storage
    @Test
    public void fileStorageWritesReadsAndTidiesTheDocumentsFolder() throws Exception {
        HomeActivity home = home();
        JSToNative n = bridge(home.webView);
        String docs = home.getFilesDir().getAbsolutePath();
        // Two book folders for getDirectories, removeDirectory and deleteFolder; only b1 has a
        // subfolder.
        new File(docs, "books/b1/OEBPS").mkdirs();
        new File(docs, "books/b2").mkdirs();

        // The numeric-id forms answer through window.cordova.callback with that id.
        n.writeFile("1", "a.json", "{\"n\":'1'}\n");
        n.readFile("2", "a.json");
        // The text written above is 10 characters, {"n":'1'} and the newline, hence '10'.
        n.getFileSize("3", "file://" + docs + "/a.json");
        n.renameFile("4", docs, "a.json", "b.json");
        // The query form hands the file's text to the named function unquoted, so the page
        // receives it as JavaScript source.
        n.readFile("callback=cbR&filename=b.json");
        // With getdata, the content is fetched by calling window.poly.getSaved in the page,
        // guarded in case it is missing; the page's "[2]" is what c.json ends up holding.
        n.writeFile("callback=cbW&filename=c.json&getdata=getSaved");
        n.getDirectories("5", "books/b1");
        // removeDirectory and deleteFolder take folder names under books, not paths under the
        // documents folder.
        n.removeDirectory("6", "b1");
        n.deleteFolder("folder=b2");
        n.getDocumentsDir("7");
        n.getBookDir("8");
        Page page = new Page().play(answers("window.poly.getSaved", "[2]"));

        // getBookDir answers one pipe-separated string: the books path, the current folder name,
        // knowledge, then the page CFI.
        assertEvaluated(page, "window.cordova.callback(1, '')", "window.cordova.callback(2, '{\"n\":\\'1\\'}\\n')",
                "window.cordova.callback(3, '10')", "window.cordova.callback(4, 'true')", "cbR({\"n\":'1'}\n)",
                "window.poly && window.poly.getSaved ? window.poly.getSaved() : ''", "cbW()",
                "window.cordova.callback(5, '" + docs + "/books/b1/OEBPS')", "window.cordova.callback(6, '')",
                "window.cordova.callback(7, '" + docs + "')", "window.cordova.callback(8, '" + docs + "/books/|"
                        + BookActivity.getFolderName() + "/|knowledge|" + BookActivity.getPageCfi() + "|')");
        assertEquals("[2]", new String(Files.readAllBytes(new File(docs, "c.json").toPath())));
        assertFalse(new File(docs, "books/b1").exists());
        assertFalse(new File(docs, "books/b2").exists());
    }

    // Reading-state database
    @Test
    public void readingStateIsKeptInTheDatabase() throws Exception {
        JSToNative n = bridge(home().webView);
        // The same analysis saved for a second book shows that deleteAnalyses removes only the
        // rows of the book it names.
        n.saveAnalysis("Book", "1", "2", "Hej", "an", "ud", "tok");
        n.saveAnalysis("Other", "1", "2", "Hej", "an", "ud", "tok");
        n.saveHaveRead("article", "a1", "");
        n.saveParagraph("Book", "1", "Hej");
        n.saveArticleParagraph("a1", "Hej");
        new Page().play();
        // The callback ids follow the order of the calls, so the expected list reads 1 to 8.
        n.getAnalysis("1", "Book", "1", "2", "Hej");
        n.getHaveRead("2", "article", "a1");
        n.getParagraph("3", "Book", "1", "Hej");
        n.getArticleParagraph("4", "a1", "Hej");
        n.deleteAnalyses("Book");
        n.getAnalysis("5", "Book", "1", "2", "Hej");
        n.getAnalysis("6", "Other", "1", "2", "Hej");
        // A new Page after the saves have played, so its evaluated list begins with the getters'
        // answers.
        Page page = new Page().play();
        // clearAnalyses empties every book's analyses, so the row that id 6 still found is gone
        // for id 7; clearArticleParagraphs likewise empties id 8.
        n.clearAnalyses();
        n.clearArticleParagraphs();
        n.getAnalysis("7", "Other", "1", "2", "Hej");
        n.getArticleParagraph("8", "a1", "Hej");
        page.play();

        String analysis = "'[{\"analyzed\":\"an\",\"userData\":\"ud\",\"analyzedTokens\":\"tok\"}]')";
        assertEquals(Arrays.asList("window.cordova.callback(1, " + analysis,
                "window.cordova.callback(2, '[{\"id\":\"a1\",\"createdAt\":\"\"}]')",
                "window.cordova.callback(3, '[{\"haveread\":\"true\"}]')",
                "window.cordova.callback(4, '[{\"haveread\":\"true\"}]')",
                "window.cordova.callback(5, '')", "window.cordova.callback(6, " + analysis,
                "window.cordova.callback(7, '')", "window.cordova.callback(8, '')"), page.evaluated);
    }

    // Dialogs and toasts
    @Test
    public void dialogsAndToastsShowAndHandTheAnswerBack() throws Exception {
        HomeActivity home = home();
        JSToNative n = bridge(home.webView);

        // data is URL-decoded before it is shown.
        n.showErrorWithParams("data=Bad%20input");
        assertEquals("Bad input", message(dialog()));
        n.passwordSent("");
        assertEquals(home.getString(R.string.Message_Password_Reset), message(dialog()));

        n.select("callback=cbS&list=Home%01Work");
        new Page().play();
        AlertDialog select = dialog();
        assertEquals(Arrays.asList("Home", "Work"), Arrays.asList(shadowOf(select).getItems()));
        // Clicking the second item calls back with its zero-based index, 1.
        shadowOf(select).clickOnItem(1);
        assertEvaluated(new Page().play(), "cbS(1)");

        // The positional form takes remaining hours, content type and allowed count; the query
        // form below carries the same numbers by name.
        n.checkIt(2, "_book", 5);
        assertEquals("You have opened your 5 free book pages. You can open more in 2 hours.", message(dialog()));
        n.checkIt("contentType=_easyArticle&allowed=3&remains=1");
        // One remaining hour reads "1 hour", not "1 hours".
        assertEquals("You have opened your 3 free easy articles. You can open more in 1 hour.", message(dialog()));

        n.refreshArticlesOnError();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEvaluated(new Page().play(), "window.poly.refreshData()");

        // With no active network, checkConnection shows the offline alert.
        shadowOf((ConnectivityManager) home.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        n.checkConnection("url=https%3A%2F%2Fapi.example");
        AlertDialog offline = dialog();
        assertEquals("Sprakkraft needs an internet connection. Please check your connection and try again.", message(offline));
        // While the offline alert is open, showToast shows nothing.
        n.showToast("msg=hidden");
        idle();
        assertNull(ShadowToast.getLatestToast());
        offline.dismiss();

        n.restartVideo();
        idle();
        // A long toast is shown again while its 8 s run, longer than a toast's own time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // More than one shown toast within 5 s means the long toast was shown again.
        assertTrue(ShadowToast.shownToastCount() > 1);
        assertEquals(home.getString(R.string.Message_NoSubtitles), toast(ShadowToast.getLatestToast()));
    }

    // Navigation from the page
    @Test
    public void pageNavigatesToTheScreensWithTheirExtras() throws Exception {
        HomeActivity home = home();
        JSToNative n = bridge(home.webView);

        // Parameters are URL-decoded into extras, and like is "{}" when the call gives none.
        n.showArticle("filename=f1&category=news&title=Hej&url=https%3A%2F%2Fnews.example%2Fa");
        new Page().play();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("f1|news|https://news.example/a|Hej|{}", browser.getStringExtra("filename") + "|"
                + browser.getStringExtra("category") + "|" + browser.getStringExtra("url") + "|"
                + browser.getStringExtra("title") + "|" + browser.getStringExtra("like"));

        // A tweet from the feed opens the article screen instead, with postId as its filename and
        // the page's tweetsUserData as userData.
        n.showArticle("isTweet=true&isFeed=true&postId=p9");
        new Page().play(answers("window.poly.tweetsUserData", "{\"u\":1}"));
        Intent tweet = shadowOf(home).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), tweet.getComponent().getClassName());
        assertEquals("p9", tweet.getStringExtra("filename"));
        assertEquals("{\"u\":1}", tweet.getStringExtra("userData"));

        n.showBook("folderName=b1&page=3");
        idle();
        Intent book = shadowOf(home).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("b1/3", book.getStringExtra("folderName") + "/" + book.getStringExtra("page"));

        // openPlayer reads JWTToken from localStorage and the level from the page's
        // currentLanguage JSON, then starts the player with both as extras.
        n.openPlayer("url=https%3A%2F%2Fv.example%2F1.m3u8&title=Nyheter&duration=60&episodeId=e1&otherData=o");
        assertEvaluated(new Page().play(answers("JWTToken", "t0k", "currentLanguage", "{\"level\":\"2\"}")),
                "localStorage.getItem('JWTToken')");
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://v.example/1.m3u8|Nyheter|60|e1|o|t0k|2", player.getStringExtra("url") + "|"
                + player.getStringExtra("title") + "|" + player.getIntExtra("duration", 0) + "|"
                + player.getStringExtra("episodeId") + "|" + player.getStringExtra("otherData") + "|"
                + player.getStringExtra("token") + "|" + player.getStringExtra("langlevel"));
        // getInitialData gives the url, an empty field and otherData, pipe-separated.
        assertEquals("https://v.example/1.m3u8||o", n.getInitialData());

        // Once decoded, ref is program:p1;episode:e2, and its two parts become the program and
        // episode of the page URL that is opened.
        n.openInBrowser("type=svtVideo&ref=program%3Ap1%3Bepisode%3Ae2");
        n.spotifyOpen("id=pl1");
        n.playerOpenIonic("start=history");
        n.openBadge("b7");
        n.downgradeLanguage();
        idle();
        // The most recent start comes first.
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("file:///android_asset/www/ionic2/www/index.html?start=badge&badgeId=b7",
                shadowOf(home).getNextStartedActivity().getStringExtra("url"));
        Intent history = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("file:///android_asset/www/ionic2/www/index.html?start=history", history.getStringExtra("url"));
        assertEquals("https://videoplay.example/node/api/articles/getArticleInfoPage/?type=svt&program=p1&episode=e2",
                shadowOf(home).getNextStartedActivity().getDataString());
        assertEquals("spotify:playlist:pl1", shadowOf(home).getNextStartedActivity().getDataString());

        n.setTitle("title=Mina%20ord");
        idle();
        assertEquals("Mina ord", ((TextView) home.getSupportActionBar().getCustomView()).getText().toString());

        // A content screen, which has the progress bar that showLoading and hideLoading drive.
        HTMLContentActivity content = start(HTMLContentActivity.class,
                new Intent().putExtra("url", "file:///android_asset/www/settings-reader.html"));
        ProgressBar progress = content.findViewById(R.id.progress_bar_htmlcontent);
        bridge(content.webView).showLoading("");
        idle();
        // showLoading sets the bar to 70 rather than leaving it empty.
        assertEquals(70, progress.getProgress());
        bridge(content.webView).hideLoading("");
        idle();
        assertEquals(View.GONE, progress.getVisibility());
        bridge(content.webView).backHome();
        Intent back = shadowOf(content).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        // Exactly these two flags, so the home already in the task is brought back instead of a
        // new one being stacked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }

    // Page data relays
    @Test
    public void pageDataIsRelayedToThePageCallbacks() throws Exception {
        HomeActivity home = home();
        JSToNative n = bridge(home.webView);
        // The dashboard reads these two files from the documents folder and inlines their text in
        // cbD as it is.
        n.writeFile("1", "articles.json", "[{\"articles\":[]}]");
        n.writeFile("2", "tweets.json", "[]");
        n.saveHaveRead("article", "a1", "");
        // A post with a creation day; cbD gets the read article ids and the read post ids as two
        // strings.
        n.saveHaveRead("post", "5", "2020-01-05");
        n.getDashboardData("callback=cbD");
        n.getLanguageData("callback=cbL");
        n.getProfileData("callback=cbP");
        n.signin("callback=cbS&email=eva%40x.se&password=p%27w");
        n.setInitialData("a%b");
        n.getInitialDataParams("callback=cbI");
        // openArticleByUrl calls addPosted with a trailing true and shows Post_succeeded as a
        // toast.
        n.openArticleByUrl("ref=r1&type=1&poster=u2&date=d3");
        // The page's answers cover the display name, the language id, name, l1 and level, the
        // settings and the email that the three data calls ask for.
        Page page = new Page().play(answers("displayname", "Eva", "._id", "sv", ".name", "Swedish", ".l1", "en",
                ".level", "2", "user.settings", "{}", ".email", "eva@x.se"));

        assertEvaluated(page, "cbD('Eva', 'sv', 'Swedish', [{\"articles\":[]}], [], 'a1', '5')",
                "cbL('sv', 'Swedish', 'en', '2', '{}')", "cbP('Eva', 'eva@x.se')",
                "window.poly.users.signin('eva@x.se', 'p\\'w', false)", "cbS()", "cbI('a\1b')",
                "window.poly.addPosted('r1', '1', 'u2', 'd3', true)");
        assertEquals(home.getString(R.string.Post_succeeded), toast(ShadowToast.getLatestToast()));
        // The database ships in the assets, and its first bytes are the SQLite file header.
        assertTrue(n.readFileFromAssetsSync("databases/poly.db").startsWith("SQLite format 3"));
    }

    // Analytics
    @Test
    public void eventsGoToFlurryAndFirebase() throws Exception {
        JSToNative n = bridge(home().webView);
        // Parameters other than eventName become the event's parameters in both logs.
        n.logEvent("eventName=openArticle&kind=news");
        n.signedIn("userId=u1");
        assertTrue(logs("FlurryAgent").contains("event openArticle {kind=news}"));
        assertTrue(logs("FirebaseAnalytics").contains("event openArticle kind=news"));
        assertTrue(logs("FlurryAgent").contains("user id u1"));
    }

    // Browser-page relays
    @Test
    public void browserPageRelaysReachTheBrowserAndTheHome() throws Exception {
        HomeActivity home = home();
        Page page = new Page();
        // The url extra is still encoded here; the page's decodeURIComponent answer supplies the
        // decoded URL.
        BrowserActivity browser = start(BrowserActivity.class, new Intent().putExtra("filename", "f1")
                .putExtra("url", "https%3A%2F%2Fnews.example%2Fa").putExtra("title", "Hej"));
        page.play(answers("decodeURIComponent", "https://news.example/a"));
        JSToNative n = bridge(browser.webView);

        // getCurrentArticle and applyCallback run their callbacks as javascript: URLs, recorded in
        // page.scripts rather than evaluated; cbA gets the filename and URL joined by | as a JSON
        // string.
        n.getCurrentArticle("callback=cbA");
        n.applyCallback("callbackToApply=cbB&result=it%27s");
        n.ajax("callback=cbC&params=it%27s");
        n.getLocalStorage("callback=cbD");
        n.setUserData("{\"a\":1}");
        // refreshHighlight passes the lemma to the page with a trailing |.
        n.refreshHighlight("lemma=hus&difficulty=2&inWordList=true");
        // articleNotFound shows the message pane at once, while articleFound hides it only after
        // the looper runs.
        n.articleNotFound("");
        page = new Page().play(answers("getLocalStorage", "x'y"));

        assertEquals(Arrays.asList("javascript:cbA(" + JSONObject.quote("f1|https://news.example/a") + ")",
                "javascript:cbB('it\\'s')"), page.scripts);
        assertEvaluated(page, "window.poly.users.core.ajaxWithCallback('it\\'s', 'cbC')", "cbD('x\\'y')",
                "window.poly.userDataForArticle = JSON.parse('{\\\"a\\\":1}')", "window.poly.refreshHighlight('hus|', 2, true)");
        assertEquals(View.VISIBLE, browser.findViewById(R.id.browser_msg_pane).getVisibility());
        assertEquals(home.getString(R.string.InBrowser_0),
                ((TextView) browser.findViewById(R.id.browser_message)).getText().toString());
        n.articleFound("");
        idle();
        assertEquals(View.GONE, browser.findViewById(R.id.browser_msg_pane).getVisibility());
    }

    // Rules

    @Test
    public void noNetworkAlertShowsOnTheScreenThatChecks() throws Exception {
        ActivityController<? extends Activity> homeController = launch();
        HomeActivity home = (HomeActivity) homeController.get();
        // Home loses the network and is paused, so the content screen is the current one when the
        // check runs.
        shadowOf((ConnectivityManager) home.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        homeController.pause();
        ActivityController<HTMLContentActivity> content = Robolectric.buildActivity(HTMLContentActivity.class,
                new Intent().putExtra("url", "file:///android_asset/www/support.html")).setup();
        // The page calls the bridge on a thread of its own.
        Thread pageThread = new Thread(() -> bridge(content.get().webView).checkConnectionForUrl(""));
        pageThread.start();
        pageThread.join();
        // The alert is built on the content screen, not on the home.
        assertSame(content.get(), ((ContextWrapper) dialog().getContext()).getBaseContext());
        dialog().dismiss();
        content.pause().stop().destroy();

        // Once the content screen is destroyed and home has resumed, the same check shows its
        // alert on home.
        homeController.resume();
        bridge(home.webView).checkConnectionForUrl("");
        assertSame(home, ((ContextWrapper) dialog().getContext()).getBaseContext());
        dialog().dismiss();
    }

    @Test
    public void pathOutsideTheDocumentsFolderIsRefused() throws Exception {
        HomeActivity home = home();
        JSToNative n = bridge(home.webView);
        String docs = home.getFilesDir().getAbsolutePath();
        // The database lies outside the documents folder, and it is the target of the read, size
        // and rename attempts.
        File db = home.getDatabasePath("poly.db");
        long size = db.length();

        n.writeFile("1", "../outside.txt", "x");
        n.readFile("2", db.getPath());
        n.getFileSize("3", "file://" + db.getPath());
        n.renameFile("4", db.getParent(), "poly.db", "gone.db");
        // docs/.. climbs out of the documents folder.
        n.getDirectories("5", docs + "/..");
        Page page = new Page().play();

        // Each refused call still answers, with '' or a size of '0', so the page's callbacks are
        // not left waiting.
        assertEquals(Arrays.asList("window.cordova.callback(1, '')", "window.cordova.callback(2, '')",
                "window.cordova.callback(3, '0')", "window.cordova.callback(4, '')",
                "window.cordova.callback(5, '')"), page.evaluated);
        assertFalse(new File(docs, "../outside.txt").exists());
        // A non-empty database gives the unchanged-length check something to compare.
        assertTrue(size > 0);
        assertEquals(size, db.length());
    }

    @Test
    public void analysesHaveReadMarksAndParagraphsAreSavedOnce() throws Exception {
        JSToNative n = bridge(home().webView);
        // Each save is made twice with the same arguments.
        for (int i = 0; i < 2; i++) {
            n.saveAnalysis("Book", "1", "2", "Hej", "an", "ud", "tok");
            n.saveHaveRead("post", "5", "2020-01-05");
            n.saveParagraph("Book", "1", "Hej");
            n.saveArticleParagraph("a1", "Hej");
        }
        new Page().play();
        // SQLite's || joins the four counts as text, so "1111" means exactly one row in each
        // table.
        assertEquals("1111", PolyApplication.dbPoly.queryToArray("select (select count(*) from analyses) || "
                + "(select count(*) from haveread) || (select count(*) from paragraphs) || "
                + "(select count(*) from articleParagraphs)", null)[0]);
    }

    @Test
    public void haveReadMergesTheSortedIdsWithTheReadOnes() throws Exception {
        JSToNative n = bridge(home().webView);
        // The ids are saved out of order, so the sorted answers below come from the bridge.
        for (String id : new String[]{"b2", "a3", "a1"})
            n.saveHaveRead("article", id, "");
        n.saveHaveRead("post", "7", "2020-02-07");
        n.saveHaveRead("post", "5", "2020-01-05");
        n.saveHaveRead("post", "9", "2021-01-01");
        // Only ids both asked for and saved come back, sorted: b2 and a1 give 'a1,b2', while a2
        // and c0 were never saved.
        n.getHaveRead("callback=cbA&kind=article&ids=b2,a2,c0,a1");
        // For posts the creation range applies too: 9 was created after maxCreatedAt and 6 was
        // never saved, so 5 and 7 remain.
        n.getHaveRead("callback=cbP&kind=post&ids=9,7,6,5&minCreatedAt=2020-01-01&maxCreatedAt=2020-12-31");
        n.getDashboardData("callback=cbD");
        Page page = new Page().play();

        assertEvaluated(page, "cbA('a1,b2')", "cbP('5,7')");
        // The dashboard call comes last and gives every saved article and post id, sorted, with no
        // range applied.
        assertTrue(page.evaluated.toString(), page.evaluated.get(page.evaluated.size() - 1).endsWith(", 'a1,a3,b2', '5,7,9')"));
    }

    @Test
    public void logEventSendsPerSessionOnceConsoleToTheLogAndEndsTimedEvents() throws Exception {
        JSToNative n = bridge(home().webView);
        // A perSession event is sent once per session, so the second call is not logged.
        n.logEvent("eventName=tour&perSession=true");
        n.logEvent("eventName=tour&perSession=true");
        n.logEvent("poly://logEvent?eventName=console&msg=hej");
        n.logEvent("eventName=read&timed=true&callback=cb");
        n.logEvent("eventName=read&endTimed=true");
        // "session started" comes first, from the session begun before these calls.
        assertEquals(Arrays.asList("session started", "event tour {}", "timed event read {}", "end timed event read {}"),
                logs("FlurryAgent"));
        assertTrue(logs("poly").contains("console: hej"));

        // A new Flurry.init starts another session, so the perSession event is sent again.
        Flurry.init(PolyApplication.getAppContext());
        n.logEvent("eventName=tour&perSession=true");
        assertEquals(2, java.util.Collections.frequency(logs("FlurryAgent"), "event tour {}"));
    }

    @Test
    public void showToastLocalizesAndColoursItsBackground() throws Exception {
        HomeActivity home = home();
        JSToNative n = bridge(home.webView);
        // localize: takes the rest as a string resource name; bgColor 255 gives an opaque
        // 0xFF0000FF background, and isError turns the text red.
        n.showToast("msg=localize%3APost_succeeded&isLong=true&isError=true&bgColor=255");
        idle();
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(0xFF0000FF, ((ColorDrawable) toast.getView().getBackground()).getColor());
        assertEquals(0xFFFF0000, ((TextView) toast.getView().findViewById(R.id.text)).getCurrentTextColor());
        assertEquals(home.getString(R.string.Post_succeeded), toast(toast));

        // The positional form without an error keeps the text white.
        n.showToast("Plain", false, false);
        idle();
        toast = ShadowToast.getLatestToast();
        assertEquals(0xFFFFFFFF, ((TextView) toast.getView().findViewById(R.id.text)).getCurrentTextColor());
        assertEquals("Plain", toast(toast));
    }

    @Test
    public void confirmHandsBackTheOkAndCancelFunctionsOfItsTag() throws Exception {
        HomeActivity home = home();
        JSToNative n = bridge(home.webView);
        // With tag 3, the OK button calls confirmOK3, guarded in case the page lacks it.
        n.confirm("msg=Delete%3F&okText=Yes&cancelText=No&tag=3");
        AlertDialog tagged = dialog();
        assertEquals("Delete?", message(tagged));
        assertEquals("Yes", tagged.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", tagged.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        tagged.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEvaluated(new Page().play(), "window.poly.confirmOK3 && window.poly.confirmOK3()");

        // An alert without okText labels its positive button OK; with no tag the tag is 0, so
        // cancel calls confirmCancel0.
        n.alert("msg=Hi&cancelText=No");
        AlertDialog untagged = dialog();
        assertEquals("OK", untagged.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        untagged.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEvaluated(new Page().play(), "window.poly.confirmCancel0()");

        // The positional form with an empty OK text falls back to the untagged okFunc and
        // cancelFunc.
        n.confirm("Sure?", "", "Cancel");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEvaluated(new Page().play(), "window.poly.okFunc && window.poly.okFunc()");
        n.confirm("Sure?", "Go", "Cancel");
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEvaluated(new Page().play(), "window.poly.cancelFunc()");
    }
}
