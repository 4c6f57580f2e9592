/*
 * Tests the dictionary popup, the help tours and the action bar title. Each test calls the bridges
 * of the home, article, browser and popup pages, and Page answers their evals through answer with
 * the replies those pages would give. The popup is reached through static fields of
 * DictPopupWindow and touched with synthetic MotionEvents. Because that state outlives each test,
 * forgetPopup closes the popup and clears its remembered places afterwards. Tooltips are read from
 * TooltipManager, and the page indicator's private fields are read by reflection.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import it.sephiroth.android.library.tooltip.TooltipManager;
import it.sephiroth.android.library.tooltip.TooltipView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Function;

/** The dictionary popup, the help tours and the action bar title. */
@Config(qualifiers = "w480dp-h800dp")
public class PopupHelpJobsTest extends AppTestBase {

    /**
     * The word the home page sends. Its lemma hus, pos nn and grade 2 reappear later, for example
     * in wordListAdd('hus', 'nn', 2, ...).
     */
    private static final String WORD = "lemma=hus&word=huset&pos=nn&msg=house&wasAnalyzed=true&knowledge=&wordIndex=4"
            + "&gotPos=NN&x=30&y=220&grade=2&definitions=a%20building";
    /**
     * Thirty NUL chars, each replaced by the 20-char phrase, give a 600-char title.
     */
    private static final String LONG_TITLE = new String(new char[30]).replace("\0", "A rather long title ");

    /** The pages: the home answers the popup's questions; the article places its help elements. */
    private static String answer(String e) {
        // The first matching rule wins, and anything unmatched gets the empty string.
        if (e.contains("window.poly.users ?") || e.contains("window.poly.tour.article")) return "true";
        if (e.contains("getDifficulty")) return "3";
        if (e.contains("wordListInfo")) return "false";
        if (e.contains("getCurrentLanguage().name") || e.contains("getCurrentLanguage()||")) return "sv";
        if (e.contains("getCurrentLanguage().l1")) return "en";
        // The popup's query string. This answer is appended to dict-popup.html? to form the
        // popup's URL.
        if (e.startsWith("'&isAndroid=true")) return "&isAndroid=true&lemma=hus&token=huset&msg=house";
        // Help element rectangles, given as x|y|width|height in dp.
        if (e.contains("getHelp('reading-knowledge-mode')")) return "10|20|100|30";
        if (e.contains("getHelp('reading-check-box')")) return "10|300|20|20";
        return "";
    }

    /**
     * Loads the home page, has it open the popup for WORD, and plays until all the resulting evals
     * are answered.
     */
    private static HomeActivity openPopup() throws Exception {
        HomeActivity home = (HomeActivity) launch().get();
        new Page().load(home.webView, PopupHelpJobsTest::answer);
        bridge(home.webView).dictPopup(WORD);
        new Page().play(PopupHelpJobsTest::answer);
        return home;
    }

    private static WebView popupWebView() {
        return DictPopupWindow.popupView.findViewById(R.id.dictPopupWebView);
    }

    /** The popup's page calls its own bridge, then plays along. */
    private static Page popupCall(String method, Object... args) throws Exception {
        // The popup's web view has its own interface under "native". Every public method with the
        // given name is invoked.
        Object jsBridge = shadowOf(popupWebView()).getJavascriptInterface("native");
        for (Method m : jsBridge.getClass().getMethods())
            if (m.getName().equals(method)) m.invoke(jsBridge, args);
        return new Page().play(PopupHelpJobsTest::answer);
    }

    private static int[] placed() {
        // The popup is its own window, so its position is read from the root view's window layout
        // params.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) DictPopupWindow.popupView.getRootView().getLayoutParams();
        return new int[]{params.x, params.y};
    }

    /**
     * Screen position of the popup at the last DOWN, shared by all events of one gesture.
     */
    private static int[] downAt = new int[2];

    /** A finger on the popup at a screen point; DOWN notes where the popup is. */
    private static void touch(int action, int x, int y) {
        if (action == MotionEvent.ACTION_DOWN)
            DictPopupWindow.popupView.getLocationOnScreen(downAt);
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        // Every event is shifted by where the popup stood at DOWN. That way MOVE and UP keep the
        // finger's screen travel even after the popup has moved under it.
        event.offsetLocation(-downAt[0], -downAt[1]);
        DictPopupWindow.popupView.dispatchTouchEvent(event);
        // Runs posted work after each event, before the next one is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drag(int... xy) {
        // Pairs of x, y: the first pair is DOWN and the rest are MOVE. UP is then sent at the last
        // point.
        for (int i = 0; i < xy.length; i += 2)
            touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private static TooltipView tip(Activity activity) {
        // Tooltip id 1 is the help tooltip read throughout; tipText treats null as no tip shown.
        return TooltipManager.getInstance(activity).get(1);
    }

    private static String tipText(Activity activity) {
        return tip(activity) == null ? null : ((TextView) tip(activity).findViewById(R.id.tooltip_text)).getText().toString();
    }

    /** The page indicator's dots: {count, current}. */
    private static int[] dots(Activity activity) throws Exception {
        // count and currentItem are private, so they are read by reflection.
        PolyPageIndicator indicator = tip(activity).findViewById(R.id.tooltip_indicator);
        int[] result = new int[2];
        String[] names = {"count", "currentItem"};
        for (int i = 0; i < 2; i++) {
            Field field = PolyPageIndicator.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            result[i] = field.getInt(indicator);
        }
        return result;
    }

    private static ArticleActivity article() {
        Page page = new Page();
        // The Page is created before the article starts, so the evals from its start-up are
        // collected too.
        ArticleActivity article = start(ArticleActivity.class, new Intent().putExtra("filename", "a1"));
        page.load(article.webView, PopupHelpJobsTest::answer);
        return article;
    }

    private static float titleSize(HTMLBaseActivity screen, String title) {
        // The title is sent URL-encoded, as the page sends it, and the action bar's custom
        // TextView reports the size it chose.
        bridge(screen.webView).setTitle("title=" + Uri.encode(title));
        new Page().play();
        return ((TextView) screen.getSupportActionBar().getCustomView()).getTextSize();
    }

    @After
    public void forgetPopup() {
        // -1 marks no stored place, for both portrait and landscape.
        DictPopupWindow.close(false);
        DictPopupWindow.leftPortrait = DictPopupWindow.topPortrait = -1;
        DictPopupWindow.leftLandscape = DictPopupWindow.topLandscape = -1;
        PolyApplication.alreadyOpenedDict = false;
    }

    @Test
    public void dictionaryPopupShowsTheWordAndServesItsPage() throws Exception {
        HomeActivity home = openPopup();
        assertTrue(DictPopupWindow.isOpen());
        // dict-popup.html? followed by the page's answer to the '&isAndroid=true query.
        assertEquals("file:///android_asset/www/dict-popup.html?&isAndroid=true&lemma=hus&token=huset&msg=house",
                shadowOf(popupWebView()).getLastLoadedUrl());
        // With no stored place, the popup opens at 10, 100.
        assertEquals(10, placed()[0]);
        assertEquals(100, placed()[1]);
        // A translation found later is added to the open popup.
        bridge(home.webView).dictShowWithParams("trans=a%20house");
        new Page().play(PopupHelpJobsTest::answer);
        // The new translation is placed before the existing one, joined by |.
        assertTrue(shadowOf(popupWebView()).getLastLoadedUrl(), shadowOf(popupWebView()).getLastLoadedUrl().startsWith(
                "javascript:window.poly.isInBrowser = false; window.poly.dictPopupSetData(true, 'hus', 'huset', 'nn',  'a house|house', true"));

        // switchTo(2) sets knowledge 2 for hus|nn, and the popup page is switched back to 0.
        Page page = popupCall("switchTo", 2);
        assertTrue(page.evaluated.toString(), page.evaluated.contains("window.poly.setKnow(2, 2, 'hus|nn', false)"));
        assertEquals("javascript:window.poly.switchTo(0)", shadowOf(popupWebView()).getLastLoadedUrl());

        // A tap on the title's word list button (titles: 40 high, buttons 40 wide from x 200).
        popupCall("setTitleDims", 40, 240, 0, 0);
        // Created just before the tap so the evals it causes are in order; the third one is
        // wordListAdd.
        Page list = new Page();
        // The popup stands at 10, 100, so the tap at 230, 110 lands at 220, 10 inside it. That is
        // within the 40-high title and on the button from x 200 to 240.
        drag(230, 110);
        list.play(PopupHelpJobsTest::answer);
        assertTrue(list.evaluated.toString(), list.evaluated.get(2).startsWith("window.poly.wordListAdd('hus', 'nn', 2, "));
        // The popup learns the word is now in the list through a javascript: URL, not an eval.
        assertTrue(list.scripts.contains("javascript:window.poly.setInWordList('true')"));

        // TTS must report a successful init before speak is heard. The word form is spoken before
        // the lemma.
        shadowOf(PolyApplication.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        popupCall("speak");
        assertEquals("[huset, hus]", shadowOf(PolyApplication.tts).getSpokenTextList().toString());

        // morePressed and grammarOpenBook each start an activity, and the queue is read after each
        // so both Intents are checked.
        popupCall("morePressed");
        assertEquals("hus", shadowOf(home).getNextStartedActivity().getStringExtra("srcWord"));
        popupCall("grammarOpenBook", "verbs/past");
        assertEquals("verbs/past", shadowOf(home).getNextStartedActivity().getStringExtra("openPath"));
        // The string "true" is put into the expression unquoted, as a boolean.
        assertTrue(popupCall("rotateDictPopup", "true", 2).evaluated.contains("window.poly.rotateDictPopup(true, 2)"));
        // Turned to its second lemma, the popup's page asks for that lemma's entry.
        popupCall("openDictInfo", "husa", "vb", 2, "huset");
        // The lemma is given the word: prefix.
        Intent info = shadowOf(home).getNextStartedActivity();
        assertEquals(DictInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("word:husa", info.getStringExtra("lemma"));

        // Grabbed at its bottom right corner, the popup grows by the finger's travel.
        drag(10 + 330, 100 + 190, 10 + 380, 100 + 220);
        // The corner grab at 340, 290 moves 50 right and 30 down, giving 390 by 230, so the popup
        // began at 340 by 200. Its x stays at 10.
        assertEquals(390, DictPopupWindow.popup.getWidth());
        assertEquals(230, DictPopupWindow.popup.getHeight());
        assertEquals(10, placed()[0]);

        // Closing from the popup's page evaluates onCloseDict on the home page.
        page = popupCall("close");
        assertFalse(DictPopupWindow.isOpen());
        assertTrue(page.evaluated.toString(), page.evaluated.contains("window.poly.onCloseDict && window.poly.onCloseDict()"));
    }

    @Test
    public void wordAddedInTheBrowserTakesTheSelectedTextAlong() throws Exception {
        HomeActivity home = (HomeActivity) launch().get();
        new Page().load(home.webView, PopupHelpJobsTest::answer);
        // The browser page answers with the selected text and its decoded URL; everything else
        // falls back to answer.
        Function<String, String> pages = e -> e.contains("getSelectedBlockText") ? "It's a house."
                : e.startsWith("decodeURIComponent") ? "https://news.example/a" : answer(e);
        // Created before the browser starts, so its start-up evals are answered with pages.
        Page loading = new Page();
        BrowserActivity browser = start(BrowserActivity.class, new Intent().putExtra("filename", "f1")
                .putExtra("url", "https%3A%2F%2Fnews.example%2Fa").putExtra("title", "Hej"));
        loading.play(pages);
        bridge(browser.webView).dictPopup(WORD);
        new Page().play(pages);

        popupCall("setTitleDims", 40, 240, 0, 0);
        Page list = new Page();
        drag(230, 110);
        list.play(pages);
        // The selected text is passed along with its apostrophe escaped.
        assertTrue(list.evaluated.toString(), list.evaluated("window.poly.wordListAdd('hus', 'nn', 2, ")
                && list.evaluated("true, 'It\\'s a house.')"));
    }

    @Test
    public void helpItemShowsTheTourInOrder() throws Exception {
        ArticleActivity article = article();
        bridge(article.webView).showArticleTitle("A title", false, false);
        new Page().play(PopupHelpJobsTest::answer);

        // The help menu item starts the reader tour.
        shadowOf(article).clickMenuItem(R.id.action_help_article);
        new Page().play(PopupHelpJobsTest::answer);
        // The dictionary entry is off while no popup is open: the tour starts at the page's element,
        // below its bottom centre (10|20|100|30 dp gives 60|50).
        assertEquals(article.getString(R.string.Help_Reader_1), tipText(article));
        // Only y is checked: the bubble's top is the web view's top plus 50, plus 4 more.
        int[] page = new int[2], bubble = new int[2];
        article.webView.getLocationOnScreen(page);
        tip(article).getChildAt(0).getLocationOnScreen(bubble);
        assertEquals(page[1] + 50 + 4, bubble[1]);
        // Three dots, for the tour's entries 1, 4 and 5, starting at the first.
        assertEquals(3, dots(article)[0]);
        assertEquals(0, dots(article)[1]);
        assertEquals(View.VISIBLE, tip(article).findViewById(R.id.tooltip_Next).getVisibility());
        assertEquals(View.VISIBLE, tip(article).findViewById(R.id.tooltip_startTour).getVisibility());

        tip(article).findViewById(R.id.tooltip_Next).performClick();
        new Page().play(PopupHelpJobsTest::answer);
        assertEquals(article.getString(R.string.Help_Reader_4), tipText(article));
        assertEquals(1, dots(article)[1]);
        // Share and save have no view in this flavour: Next passes over them.
        tip(article).findViewById(R.id.tooltip_Next).performClick();
        new Page().play(PopupHelpJobsTest::answer);
        assertEquals(article.getString(R.string.Help_Reader_5), tipText(article));
        assertEquals(2, dots(article)[1]);

        // Start tour opens the demo article in a new ArticleActivity.
        tip(article).findViewById(R.id.tooltip_startTour).performClick();
        new Page().play(PopupHelpJobsTest::answer);
        Intent demo = shadowOf(article).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), demo.getComponent().getClassName());
        assertEquals("demo", demo.getStringExtra("filename"));

        // closeHelp from the page removes the tooltip.
        bridge(article.webView).closeHelp();
        new Page().play(PopupHelpJobsTest::answer);
        assertNull(tip(article));
    }

    @Test
    public void homeTourPlaysTheIntro() throws Exception {
        HomeActivity home = (HomeActivity) launch().get();
        new Page().load(home.webView, Page::ready);
        // The home help item shows a tooltip with a play-intro button, which starts
        // HomeStandardActivity on the intro page.
        shadowOf(home).clickMenuItem(R.id.action_help_player_best);
        new Page().play();
        View playIntro = tip(home).findViewById(R.id.tooltip_playIntro);
        assertEquals(View.VISIBLE, playIntro.getVisibility());
        playIntro.performClick();
        idle();
        Intent intro = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeStandardActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("intro", intro.getStringExtra("startPage"));
    }

    @Test
    public void titleShrinksToFitTheActionBar() {
        HTMLContentActivity screen = start(HTMLContentActivity.class,
                new Intent().putExtra("url", "file:///android_asset/www/settings-reader.html"));
        new Page().load(screen.webView, Page::ready);
        float size = titleSize(screen, "Short");
        // The 600-char title gets a smaller text size than a short one in the same
        // AutoResizeTextView.
        assertTrue(titleSize(screen, LONG_TITLE) + " < " + size, titleSize(screen, LONG_TITLE) < size);
        assertTrue(screen.getSupportActionBar().getCustomView() instanceof AutoResizeTextView);
    }

    @Test
    public void popupDragStaysOnScreenAndItsPlaceIsKeptPerOrientation() throws Exception {
        HomeActivity home = openPopup();
        // Down at 110, 110 and up at 160, 170 move the popup by 50, 60, from 10, 100 to 60, 160.
        drag(110, 110, 160, 170);
        assertEquals(60, placed()[0]);
        assertEquals(160, placed()[1]);
        // Leaving the screen on one axis stops there; the other axis follows.
        drag(70, 170, 5, 175);
        assertEquals(60, placed()[0]);
        assertEquals(165, placed()[1]);
        // Travel 130 right and 725 down moves neither axis. y alone, at 890, would pass the 800 dp
        // height set for this class.
        drag(70, 175, 200, 900);
        assertEquals(60, placed()[0]);
        assertEquals(165, placed()[1]);
        // 25 dp are kept at the top.
        drag(70, 175, 150, 20);
        // Travel 80 right and 155 up: x goes to 140, but y at 10 would be inside the kept 25 dp,
        // so it stays at 165.
        assertEquals(140, placed()[0]);
        assertEquals(165, placed()[1]);

        // The popup closes, and its last portrait place is 140, 165.
        bridge(home.webView).closeDict("noEvent=true");
        // No landscape place is stored yet, so the popup opens at 10, 100. It is then dragged by
        // 300, 20 to 310, 120.
        RuntimeEnvironment.setQualifiers("+land");
        bridge(home.webView).dictPopup(WORD);
        new Page().play(PopupHelpJobsTest::answer);
        assertEquals(10, placed()[0]);
        assertEquals(100, placed()[1]);
        drag(20, 110, 320, 130);
        bridge(home.webView).closeDict("noEvent=true");

        // Back in portrait the kept 140, 165 returns, and in landscape the kept 310, 120, so each
        // orientation keeps its own place.
        RuntimeEnvironment.setQualifiers("+port");
        bridge(home.webView).dictPopup(WORD);
        new Page().play(PopupHelpJobsTest::answer);
        assertEquals(140, placed()[0]);
        assertEquals(165, placed()[1]);
        bridge(home.webView).closeDict("noEvent=true");
        RuntimeEnvironment.setQualifiers("+land");
        bridge(home.webView).dictPopup(WORD);
        new Page().play(PopupHelpJobsTest::answer);
        assertEquals(310, placed()[0]);
        assertEquals(120, placed()[1]);
    }

    @Test
    public void helpSkipsEntriesThatAreOffOrNotOnThePage() throws Exception {
        ArticleActivity article = article();
        // The knowledge switch is not on this page; the dictionary entry is off (no popup).
        Function<String, String> noSwitch = e -> e.contains("reading-knowledge-mode") ? "" : answer(e);
        // Asked for entry 5 with the switch absent and the dictionary entry off, two entries
        // remain. Entry 5 is the second, so the dots read [2, 1].
        bridge(article.webView).showHelpAt("i=5&screen=reading-speak&count=0");
        new Page().play(noSwitch);
        assertEquals(article.getString(R.string.Help_Reader_5), tipText(article));
        assertEquals("[2, 1]", Arrays.toString(dots(article)));

        // Next on the last entry goes back to the first, Help_Reader_4, and the dot index returns
        // to 0.
        tip(article).findViewById(R.id.tooltip_Next).performClick();
        new Page().play(noSwitch);
        assertEquals(article.getString(R.string.Help_Reader_4), tipText(article));
        assertEquals("[2, 0]", Arrays.toString(dots(article)));
    }

    @Test
    public void countedHelpShowsUntilItsCountRunsOut() throws Exception {
        HomeActivity home = (HomeActivity) launch().get();
        new Page().load(home.webView, Page::ready);
        ArticleActivity article = article();
        String[] left = {"2"};
        // left is an array so the lambda sees its value change between calls.
        Function<String, String> counting = e -> e.contains("countDown(") ? left[0] : answer(e);

        // The count is asked of the page: countDown gets a key made of shown-help-, the screen and
        // the index, plus the count. An answer of 2 shows the tip.
        bridge(article.webView).showHelpAt("i=2&screen=reading-check-box&count=3");
        Page page = new Page().play(counting);
        assertTrue(page.evaluated.toString(), page.evaluated.contains("window.poly.users.core.countDown('shown-help-reading-check-box-2', 3)"));
        assertEquals(article.getString(R.string.Help_Reader_4), tipText(article));

        bridge(article.webView).closeHelp();
        // When the page answers expired, the same request shows nothing.
        left[0] = "expired";
        bridge(article.webView).showHelpAt("i=2&screen=reading-check-box&count=3");
        new Page().play(counting);
        assertNull(tip(article));

        page = new Page();
        // A screen already named shown-help-... is used as the key unchanged, without the index,
        // and this one shows no tip.
        bridge(article.webView).showHelpAt("i=2&screen=shown-help-upgrade-7&count=1");
        page.play(counting);
        assertTrue(page.evaluated.toString(), page.evaluated.contains("window.poly.users.core.countDown('shown-help-upgrade-7', 1)"));
        assertNull(tip(article));
    }

    @Test
    public void titleSizeIsSearchedAgainWhenTheTitleChanges() {
        ArticleActivity article = article();
        TextView title = (TextView) article.getSupportActionBar().getCustomView();
        // The largest size below the one set (14 px) that fits; none fits: one below the 12 px minimum.
        int[] sizes = new int[3];
        // The third title is short again and returns to 13, so the size is searched anew instead
        // of staying at 11.
        String[] titles = {"Short", LONG_TITLE, "Another"};
        for (int i = 0; i < 3; i++) {
            bridge(article.webView).showArticleTitle(titles[i], false, false);
            new Page().play(PopupHelpJobsTest::answer);
            assertEquals(titles[i], title.getText().toString());
            // getTextSize is in px, and the cast to int drops any fraction before comparing.
            sizes[i] = (int) title.getTextSize();
        }
        assertEquals("[13, 11, 13]", Arrays.toString(sizes));
    }
}
