/*
 * Robolectric tests that drive the article, book and table-of-contents screens through their
 * web-view bridge and check what the screens do in response. Each test calls home() first, which
 * leaves the shared PolyApplication.tts engine able to speak Swedish. A test then opens a screen
 * with open() or importBook(). It makes bridge calls as the page would, and plays a Page whose
 * script evaluations are answered by a function from answers(). Assertions read the web view's
 * recorded loads through url(), the evaluated scripts, toolbar icons, started intents and the
 * engine's spoken text. Static state outlives a test, so the demo test resets BGHelp's flag
 * itself.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import it.sephiroth.android.library.tooltip.TooltipManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Article, read aloud, book, table of contents. */
@Config(shadows = ReadingJobsTest.SpeechEngine.class)
public class ReadingJobsTest extends AppTestBase {

    /** The engine answers the language it speaks: the one set, when it has that language. */
    @Implements(TextToSpeech.class)
    public static class SpeechEngine extends ShadowTextToSpeech {
        /**
         * Reports a language only while the engine can actually speak it, so an app that asks
         * which language is set sees null for an unsupported one.
         */
        @Implementation
        protected Locale getLanguage() {
            Locale locale = getCurrentLanguage();
            // Languages added with addLanguageAvailability count as available. In the tests only
            // sv_SE is added, so a current language of sv_SE is returned while Finnish gives a
            // negative availability and yields null.
            return locale != null && isLanguageAvailable(locale) >= 0 ? locale : null;
        }
    }

    /** The page URL the screen's web view loaded last. */
    private static String url(HTMLBaseActivity activity) {
        // Stays null when this screen's view has loaded nothing, which the server-error import
        // relies on.
        String url = null;
        // The loaded list is a static shared by every web view, so it is locked while it is
        // walked.
        synchronized (Page.RecordingWebView.loaded) {
            // Keeps the last matching load: entries for other views and javascript: evaluations
            // are skipped, so later script calls do not hide the page URL.
            for (Object[] load : Page.RecordingWebView.loaded)
                if (load[0] == activity.webView && !((String) load[1]).startsWith("javascript:"))
                    url = (String) load[1];
        }
        return url;
    }

    private static int icon(ImageView view) {
        // The shadow records the resource id the drawable was built from, so icons can be compared
        // directly with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The page answers the first matching part of each pair, else as a ready page. */
    private static Function<String, String> answers(String... pairs) {
        // Keys are matched by substring in pair order, and the first hit wins. For example,
        // answers("getToc", TOC) returns TOC for any expression containing getToc.
        return expression -> {
            for (int i = 0; i < pairs.length; i += 2)
                if (expression.contains(pairs[i])) return pairs[i + 1];
            // Caller pairs are checked before this default, so a test can answer the page language
            // with "fi" instead of "sv". The "sv" answer matches the Swedish voice that home()
            // registers.
            return expression.contains("getCurrentLanguage().name") ? "sv" : Page.ready(expression);
        };
    }

    /** The home runs with the page's language; the speech engine has Swedish and is ready. */
    private static HomeActivity home() throws Exception {
        // The home screen comes first and its page is loaded before the engine is set up.
        HomeActivity home = (HomeActivity) launch().get();
        new Page().load(home.webView, answers());
        // sv_SE must be registered before onInit reports SUCCESS, so the engine already has
        // Swedish when the app hears that it is ready.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("sv", "SE"));
        shadowOf(PolyApplication.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return home;
    }

    /** Starts a screen as Android does and plays its page from the start (it evaluates while created). */
    private static <T extends HTMLBaseActivity> ActivityController<T> open(Class<T> type, Intent intent,
                                                                          Function<String, String> page) {
        // The Page is created before setup() so that scripts evaluated while the activity is
        // created are caught when it is played.
        Page loading = new Page();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        loading.load(controller.get().webView, page);
        return controller;
    }

    private static ShadowTextToSpeech engine() {
        return shadowOf(PolyApplication.tts);
    }

    /**
     * Creates the parent folders first, because the cache path used by the import test has a
     * subfolder.
     */
    private static File epub(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // A minimal EPUB with the mimetype entry first and one chapter. The import checks look
            // for OEBPS/ch1.xhtml after the archive is unpacked.
            zip.putNextEntry(new ZipEntry("mimetype"));
            zip.write("application/epub+zip".getBytes());
            zip.putNextEntry(new ZipEntry("OEBPS/ch1.xhtml"));
            zip.write("<html><body>Kapitel 1</body></html>".getBytes());
        }
        return file;
    }

    @Test
    public void articleOpensFromThePageAndFollowsItsCalls() throws Exception {
        HomeActivity home = home();
        // The query string carries the filename, so the article screen's URL and later setLike and
        // nextArticle calls all use 'a1'.
        bridge(home.webView).showArticle("filename=a1&noBrowser=true&category=news");
        new Page().play();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is reused as is, so the extras built from the query reach the article
        // screen.
        ArticleActivity article = open(ArticleActivity.class, intent, answers()).get();

        // Only the filename from the query reaches the page URL; noBrowser and category do not.
        assertEquals("file:///android_asset/www/index-article.html?isNewDesign=true&filename=a1", url(article));
        assertEquals("^|^{}", article.jsToNative.getInitialData());
        assertEquals(View.VISIBLE, article.findViewById(R.id.toolbar_bottom_article).getVisibility());

        bridge(article.webView).showArticleTitle("Huset", false, false);
        new Page().play(answers());
        assertEquals("Huset", article.titleView.getText().toString());
        article.findViewById(R.id.article_like_button).performClick();
        // One played Page gathers the like script, which carries the article id 'a1' from the
        // query. The filled icon and disabled dislike button show the like was applied on the
        // native side too.
        Page page = new Page().play();
        assertTrue(page.evaluated.toString(), page.evaluated("window.poly.setLike('article', 1, 'a1')"));
        assertEquals(R.drawable.v2_like_filled, icon(article.findViewById(R.id.article_like_button)));
        assertEquals("Huset", article.titleView.getText().toString());
        assertFalse(article.findViewById(R.id.article_dislike_button).isEnabled());

        // Next with unticked boxes asks first; "No" leaves for the next article.
        article.findViewById(R.id.article_next_button).performClick();
        // Answering checkBeforeLeave with "true" is what makes the screen ask before moving on.
        new Page().play(answers("checkBeforeLeave", "true"));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(article.getString(R.string.Message_No_Checked_Checkboxes), shadowOf(question).getMessage().toString());
        // After the negative button the page is played again with the same answer. Then backHome
        // leads to nextArticle for 'a1' with false.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        new Page().play(answers("checkBeforeLeave", "true"));
        bridge(article.webView).backHome();
        page = new Page().play();
        assertTrue(page.evaluated.toString(), page.evaluated("window.poly.nextArticle('a1', false)"));
    }

    @Test
    public void articleIsReadAloudSentenceBySentence() throws Exception {
        home();
        // Dictation off means whole sentences are spoken. The prepare and speaking queries both
        // answer "true" so reading proceeds.
        Function<String, String> page = answers("getDictationMode", "false", "speakSentencePrepare", "true",
                "getSpeaking", "true");
        ActivityController<ArticleActivity> controller = open(ArticleActivity.class,
                new Intent().putExtra("filename", "a2").putExtra("like", "{}"), page);
        ArticleActivity article = controller.get();

        // Starting speech switches the button to the stop icon and hides Next while reading.
        article.btnSpeak.performClick();
        new Page().play(page);
        assertEquals(R.drawable.v2_stop, icon(article.btnSpeak));
        assertEquals(View.INVISIBLE, article.btnNext.getVisibility());

        bridge(article.webView).speakSentence("Jag läser en bok.");
        Page played = new Page().play(page);
        // The sentence goes to the engine unchanged and in the Swedish locale that the page
        // language "sv" selects.
        assertEquals(Arrays.asList("Jag läser en bok."), engine().getSpokenTextList());
        assertEquals(new Locale("sv", "SE"), engine().getCurrentLanguage());
        assertTrue(played.evaluated.toString(), played.evaluated("window.poly.speakNextSentence()"));

        // The "7" is echoed back as the cordova callback id, and the reason string is passed to
        // speakReset.
        bridge(article.webView).resetSpeech("7", "exitSpeech");
        played = new Page().play(page);
        assertTrue(played.evaluated.toString(), played.evaluated("window.poly.speakReset('exitSpeech')"));
        assertTrue(played.evaluated.toString(), played.evaluated("window.cordova.callback(7, "));
        assertEquals(R.drawable.v2_speaker, icon(article.btnSpeak));

        // Moving to the next block leaves the button on the play icon, not the stop or speaker
        // icon.
        bridge(article.webView).speakNextBlock();
        played = new Page().play(page);
        assertTrue(played.evaluated("window.poly.speakNextBlock()"));
        assertEquals(R.drawable.v2_play, icon(article.btnSpeak));

        bridge(article.webView).openReaderSettings();
        // The test runs a pause and resume before looking for the settings screen, which opens
        // with the reader settings page in its url extra.
        controller.pause().resume();
        new Page().play(page);
        Intent settings = shadowOf(article).getNextStartedActivity();
        assertEquals("file:///android_asset/www/settings-reader.html", settings.getStringExtra("url"));
    }

    @Test
    public void bookOpensFromThePageAndPages() throws Exception {
        HomeActivity home = home();
        // A poly.json inside books/novel1 makes the folder exist before showBook names it.
        File folder = new File(home.getFilesDir(), "books/novel1");
        folder.mkdirs();
        new File(folder, "poly.json").createNewFile();
        bridge(home.webView).showBook("folderName=novel1&page=epubcfi(/6/4)");
        // Idling the looper, not playing a Page, is enough for the book screen's intent to be
        // started.
        idle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), intent.getComponent().getClassName());
        // The title answer fills the toolbar title. The article URL answer is used later for the
        // player's url extra.
        Function<String, String> page = answers("currentBook.poly.title", "Röda rummet", "getArticleUrl", "novel1/ch2");
        BookActivity book = open(BookActivity.class, intent, page).get();
        // This book screen's URL carries audiobook=true, while the epub imported in the import
        // test opens with audiobook=false.
        assertEquals("file:///android_asset/www/index-books.html?isNewDesign=true&audiobook=true", url(book));

        bridge(book.webView).getBookDir("5");
        Page played = new Page().play(page);
        // The callback id 5 echoes getBookDir's argument. The answer carries the files-dir books
        // path, the folder name and the epubcfi taken from the showBook query, separated by pipes.
        assertTrue(played.evaluated.toString(), played.evaluated("window.cordova.callback(5, '"
                + home.getFilesDir().getAbsolutePath() + "/books/|novel1/|knowledge|epubcfi(/6/4)|')"));

        // The page label is shown as given. With these flags the bookmark icon shows set, Previous
        // is disabled and Next is enabled.
        bridge(book.webView).onPageOpen(true, true, false, "3 / 120");
        new Page().play(page);
        assertEquals("3 / 120", ((TextView) book.findViewById(R.id.book_page_text)).getText().toString());
        assertEquals(R.drawable.v2_bookmark_yes, icon(book.findViewById(R.id.book_bookmark_button)));
        assertFalse(book.btnPrev.isEnabled());
        assertTrue(book.btnNext.isEnabled());
        assertEquals("Röda rummet", book.titleView.getText().toString());

        book.btnNext.performClick();
        book.findViewById(R.id.book_bookmark_button).performClick();
        // Both clicks are collected by one play. The bookmark icon flips to unset on the native
        // side as well.
        played = new Page().play(page);
        assertTrue(played.evaluated.toString(), played.evaluated("window.poly.nextPage()"));
        assertTrue(played.evaluated("window.poly.toggleBookmark()"));
        assertEquals(R.drawable.v2_bookmark_no, icon(book.findViewById(R.id.book_bookmark_button)));

        // An audiobook plays in the player.
        book.btnSpeak.performClick();
        new Page().play(page);
        Intent player = shadowOf(book).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("article://novel1/ch2", player.getStringExtra("url"));
        assertTrue(player.getBooleanExtra("isAudiobook", false));
    }

    // The middle chapter has no page number and is left out of the list.
    private static final String TOC = "[{\"text\":\"Ett\",\"page\":\"1\",\"value\":\"ch1.html\"},"
            + "{\"text\":\"Mellan\",\"value\":\"ch1b.html\"},"
            + "{\"text\":\"Två\",\"page\":\"9\",\"value\":\"ch2.html\"}]";
    /**
     * A single bookmark, so the bookmarks tab lists one row. Its slashes come back escaped as \/
     * in the gotoBookmark call.
     */
    private static final String BOOKMARKS = "[{\"text\":\"Märke\",\"pageX\":\"4\",\"value\":\"epubcfi(/6/8)\"}]";

    private static TOCActivity openToc(BookActivity book, Function<String, String> page) {
        // The button asks the page for the contents before any screen starts, so the page must be
        // played before the intent is read.
        book.findViewById(R.id.book_toc_button).performClick();
        new Page().play(page);
        Intent intent = shadowOf(book).getNextStartedActivity();
        assertEquals(TOCActivity.class.getName(), intent.getComponent().getClassName());
        // The contents screen is started from the book's own intent, then the looper is idled so
        // its list is filled.
        TOCActivity toc = start(TOCActivity.class, intent);
        idle();
        return toc;
    }

    @Test
    public void tocHandsTheChosenChapterBackToTheBook() throws Exception {
        home();
        Function<String, String> page = answers("getToc", TOC, "getBookmarks", BOOKMARKS, "getCurrentUrl", "ch2.html");
        ActivityController<BookActivity> controller = open(BookActivity.class,
                new Intent().putExtra("folderName", "novel2").putExtra("page", ""), page);
        BookActivity book = controller.get();

        TOCActivity toc = openToc(book, page);
        ListView list = toc.findViewById(R.id.tocListView);
        // Position 1 is "Två", because the entry without a page number is dropped. Choosing it
        // closes the contents screen.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        assertTrue(toc.isFinishing());
        // The chapter is applied once the book screen pauses and resumes, and its value is passed
        // quoted to goto.
        controller.pause().resume();
        Page played = new Page().play(page);
        assertTrue(played.evaluated.toString(), played.evaluated("window.poly.goto(\"ch2.html\")"));
    }

    @Test
    public void tocSwitchesTabsAndPreselectsTheCurrentChapter() throws Exception {
        home();
        Function<String, String> page = answers("getToc", TOC, "getBookmarks", BOOKMARKS, "getCurrentUrl", "ch2.html");
        ActivityController<BookActivity> controller = open(BookActivity.class,
                new Intent().putExtra("folderName", "novel3").putExtra("page", ""), page);
        BookActivity book = controller.get();

        TOCActivity toc = openToc(book, page);
        ListView list = toc.findViewById(R.id.tocListView);
        // Three entries minus the one without a page gives two rows.
        assertEquals(2, list.getAdapter().getCount());
        // getCurrentUrl answers "ch2.html", which matches the second kept row, so that row is
        // checked.
        assertEquals(1, list.getCheckedItemPosition());

        toc.findViewById(R.id.toc_button_bookmarks).performClick();
        // The same list view switches to the single bookmark row when the bookmarks tab is chosen.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        controller.pause().resume();
        Page played = new Page().play(page);
        assertTrue(played.evaluated.toString(), played.evaluated("window.poly.gotoBookmark(\"epubcfi(\\/6\\/8)\")"));
    }

    // The rules these rest on.

    @Test
    public void tocButtonStillWorksAfterATapThatOpenedNothing() throws Exception {
        home();
        // A one-element array lets the lambda below see the answer change between the two taps.
        String[] currentUrl = {""};
        Function<String, String> others = answers("getToc", TOC, "getBookmarks", BOOKMARKS);
        Function<String, String> page = e -> e.contains("getCurrentUrl") ? currentUrl[0] : others.apply(e);
        BookActivity book = open(BookActivity.class, new Intent().putExtra("folderName", "novel5"), page).get();
        book.findViewById(R.id.book_toc_button).performClick();
        new Page().play(page);
        // With an empty current URL the tap starts no contents screen.
        assertNull(shadowOf(book).getNextStartedActivity());

        currentUrl[0] = "ch2.html";
        // Page.sleep stands in for real time here, so the next tap falls outside the debounce
        // window.
        Page.sleep(2100); // taps are debounced for two seconds
        openToc(book, page);
    }

    @Test
    public void dictationSpeaksTheSentenceTokenByToken() throws Exception {
        home();
        // The empty string after the last token marks the end of the sentence. Once the list is
        // used up, nextToken also answers "".
        Iterator<String> tokens = Arrays.asList("Jag", "läser", "A", "").iterator();
        Function<String, String> others = answers("getDictationMode", "true", "speakSentencePrepare", "true",
                "getSpeaking", "true");
        Function<String, String> page = expression -> expression.contains("nextToken")
                ? (tokens.hasNext() ? tokens.next() : "") : others.apply(expression);
        BookActivity book = open(BookActivity.class, new Intent().putExtra("folderName", "novel4"), page).get();

        book.btnSpeak.performClick();
        new Page().play(page);
        // In dictation the stop button becomes visible as soon as speech starts.
        assertEquals(View.VISIBLE, book.btnStop.getVisibility());
        bridge(book.webView).speakSentence("Jag läser A.");
        Page played = new Page().play(page);
        // Token by token (a single letter lower-cased), never the whole sentence; then the next one.
        assertEquals(Arrays.asList("Jag", "läser", "a"), engine().getSpokenTextList());
        assertTrue(played.evaluated.toString(), played.evaluated("window.poly.speakNextSentence()"));

        // Pausing with "pause" turns the button into a play icon. Stop then resets speech with
        // exitSpeech and restores the speaker icon.
        bridge(book.webView).pauseSpeech("pause");
        new Page().play(page);
        assertEquals(R.drawable.v2_play, icon(book.btnSpeak));
        book.btnStop.performClick();
        played = new Page().play(page);
        assertTrue(played.evaluated("window.poly.speakReset('exitSpeech')"));
        assertEquals(R.drawable.v2_speaker, icon(book.btnSpeak));
    }

    @Test
    public void wrongSpeechLanguageLeavesSpeechModeWithItsToast() throws Exception {
        home();
        // The page reports Finnish, but only Swedish is available, so SpeechEngine returns null
        // for the language.
        Function<String, String> page = answers("getCurrentLanguage().name", "fi", "getDictationMode", "false",
                "speakSentencePrepare", "true", "getSpeaking", "true");
        ArticleActivity article = open(ArticleActivity.class, new Intent().putExtra("filename", "a3"), page).get();
        article.btnSpeak.performClick();
        new Page().play(page);

        // The same Page is played before and after the one-second idle, so scripts from both
        // rounds are collected in one record.
        Page played = new Page();
        bridge(article.webView).speakSentence("Hyvää päivää.");
        played.play(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        played.play(page);
        // The toast uses a custom view, so its text is read from the R.id.text view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(article.getString(R.string.Message_Wrong_TTS_language), toast.getText().toString());
        assertTrue(played.evaluated.toString(), played.evaluated("window.poly.speakReset('exitSpeech')"));
        assertEquals(R.drawable.v2_speaker, icon(article.btnSpeak));
        // After a language mismatch the shared engine is released, not just stopped.
        assertNull(PolyApplication.tts);

        // The toast's time runs out, so that later toasts show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        new Page().play();
    }

    /** A link to an .epub in a content page opens the book screen, which imports it. */
    private static BookActivity importBook(String link) {
        // A content screen hosts the link, and its web view client must claim the URL rather than
        // let the web view load it.
        HTMLContentActivity content = start(HTMLContentActivity.class,
                new Intent().putExtra("url", "file:///android_asset/www/settings-reader.html"));
        assertTrue(shadowOf(content.webView).getWebViewClient().shouldOverrideUrlLoading(content.webView, link));
        Intent intent = shadowOf(content).getNextStartedActivity();
        // The Page is created before the book screen starts so that its creation-time scripts are
        // played.
        Page page = new Page();
        BookActivity book = start(BookActivity.class, intent);
        page.play(answers());
        return book;
    }

    @Test
    public void epubLinksAreImportedIntoTheBooksFolderOnce() throws Exception {
        home();
        // Granting storage read permission lets the file: link be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File books = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books");
        // The file name without .epub becomes the folder name, as in "Min bok". The space shows
        // that names are kept as they are.
        File local = epub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shelf/Min bok.epub"));

        BookActivity book = importBook(Uri.fromFile(local).toString());
        // The import keeps the archive as poly-book.zip next to the unpacked chapter folder and
        // makes it the current book folder.
        assertTrue(new File(books, "Min bok/poly-book.zip").exists());
        assertTrue(new File(books, "Min bok/OEBPS/ch1.xhtml").exists());
        assertEquals("Min bok", BookActivity.getFolderName());
        assertEquals("file:///android_asset/www/index-books.html?isNewDesign=true&audiobook=false", url(book));

        // A document provider names the file.
        Uri document = Uri.parse("content://documents.example/doc/4711.epub");
        ShadowContentResolver provider = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        provider.registerInputStream(document, new FileInputStream(local));
        // The cursor offers only DISPLAY_NAME, at column 0, answering "Saga.epub". So the folder
        // is named after the display name, not after the last path segment of the URI.
        provider.setCursor(document, new BaseCursor() {
            public int getColumnIndex(String column) { return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1; }
            public boolean moveToFirst() { return true; }
            public String getString(int column) { return "Saga.epub"; }
            public void close() { }
        });
        importBook(document.toString());
        assertTrue(new File(books, "Saga/OEBPS/ch1.xhtml").exists());

        AtomicInteger requests = new AtomicInteger();
        // Port 0 on loopback lets the system choose a free port, which the links read back from
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // HttpServer routes each request to the longest matching context path, so /fel/ paths get
        // a bodiless 500 while all others are served by the root handler.
        server.createContext("/fel/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.createContext("/", exchange -> {
            // Only successful downloads are counted, which is what the single-fetch check relies
            // on.
            requests.incrementAndGet();
            byte[] body = Files.readAllBytes(local.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The last path segment "Resa.epub" names the folder "Resa".
            String link = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/b/Resa.epub";
            book = importBook(link);
            assertTrue(new File(books, "Resa/OEBPS/ch1.xhtml").exists());
            assertEquals("Resa", BookActivity.getFolderName());
            assertTrue(url(book).startsWith("file:///android_asset/www/index-books.html"));

            // Already downloaded: opened again with the note, not fetched again.
            book = importBook(link);
            // The count stays at one, so the second import used the existing folder instead of
            // downloading again.
            assertEquals(1, requests.get());
            AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(book.getString(R.string.Message_Book_Already_Downloaded), shadowOf(note).getMessage().toString());
            // The note's window runs on the main looper, so it was shown from the UI thread.
            assertSame(Looper.getMainLooper(), note.getWindow().getDecorView().getHandler().getLooper());
            assertTrue(url(book).startsWith("file:///android_asset/www/index-books.html"));

            // A server error imports nothing, and no book is opened.
            book = importBook("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/fel/Fel.epub");
            assertFalse(new File(books, "Fel").exists());
            // No folder is created and the book screen's web view loads no page.
            assertNull(url(book));
        } finally {
            // Stopping with no delay frees the port even if an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void bookHelpWithNothingToShowLeavesTheBridgeFree() throws Exception {
        home();
        BookActivity book = open(BookActivity.class, new Intent().putExtra("folderName", "novel6"), answers()).get();
        // No popup is open, and the page has neither help element.
        int[] asked = {0};
        Function<String, String> page = e -> {
            // More than ten help lookups in one play counts as a loop and fails the test.
            if (e.contains("getHelp(") && ++asked[0] > 10) throw new AssertionError("help keeps asking the page");
            return answers().apply(e);
        };
        bridge(book.webView).showHelpAt("i=0&screen=reading-knowledge-mode&count=0");
        new Page().play(page);
        // Tooltip id 1 is the one the demo test reads, and here none is created.
        assertNull(TooltipManager.getInstance(book).get(1));

        bridge(book.webView).getBookDir("5");
        Page played = new Page().play(page);
        // A later bridge call still gets its callback, so the empty help request left the bridge
        // free for new calls.
        assertTrue(played.evaluated.toString(), played.evaluated("window.cordova.callback(5, "));
    }

    @Test
    public void demoTourShowsTheClozePanelTip() throws Exception {
        home();
        ArticleActivity demo = open(ArticleActivity.class, new Intent().putExtra("filename", "demo"), answers()).get();
        bridge(demo.webView).showHelp(-1, "reading-cloze-panel", 0);
        // The help lookup is answered with four pipe-separated numbers, and the first script
        // evaluated is the guarded getHelp call for the panel.
        Page page = new Page().play(answers("getHelp(", "20|30|100|40"));
        assertEquals("window.poly.getHelp && window.poly.getHelp('reading-cloze-panel')", page.evaluated.get(0));
        // The tip is found through its id, 1, and its text view comes from the tooltip library's
        // own R class.
        TextView tip = TooltipManager.getInstance(demo).get(1).findViewById(it.sephiroth.android.library.tooltip.R.id.tooltip_text);
        assertEquals(demo.getString(R.string.Help_Tour_10), tip.getText().toString());

        // The demo tour counts as shown for the process; later tests start without it.
        Field shownInDemo = BGHelp.class.getDeclaredField("shownInDemo");
        // setAccessible allows writing the field whatever its access modifier. set(null, …) works
        // because the field is static, so it is reset for the whole process.
        shownInDemo.setAccessible(true);
        shownInDemo.set(null, false);
    }
}
