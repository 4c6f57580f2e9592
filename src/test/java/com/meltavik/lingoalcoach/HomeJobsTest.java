/*
 * Tests for the Android home and content screens that host the web app: launching the home on the
 * native-to-JS bridge, building start URLs from intent extras, replaying menu calls when the home
 * returns, polling a page until it is ready, routing links and alerts from content pages, the menu
 * overlay, and delivering activity results. The tests read and set static fields on
 * PolyApplication, HTMLBaseActivity and HomeBaseActivity directly. They rely on AppTestBase
 * helpers to launch screens, drive a scripted page and drain the main looper with idle().
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.spotify.sdk.android.auth.AuthorizationResponse;
import com.spotify.sdk.android.auth.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

/** The start, the home screens, page readiness, content pages and the menu overlay. */
public class HomeJobsTest extends AppTestBase {

    /**
     * The cast limits this helper to HTMLBaseActivity screens. It reads the URL last loaded into
     * the screen's webView through the Robolectric shadow.
     */
    private static String url(Activity activity) {
        return shadowOf(((HTMLBaseActivity) activity).webView).getLastLoadedUrl();
    }

    @Test
    public void launchShowsTheHomeOnTheRunningBridge() throws Exception {
        // Later assertions read static fields of PolyApplication, so the test first confirms that
        // this is the running application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof PolyApplication);
        HomeActivity home = (HomeActivity) launch().get();

        // Only the prefix is pinned, so whatever follows appName= is left open.
        assertTrue(url(home), url(home).startsWith(
                "file:///android_asset/www/ionic2/www/index.html?isSprakkraft=true&isNewDesign=true&guiLang=en&start=coach-home&appName="));
        assertSame(home.webView, PolyApplication.mainWebView);
        assertSame(home.webView, HomeActivity.homeWebView);
        assertNotNull(PolyApplication.dbPoly);

        // eval is posted to the bridge's handler and its answer is captured here. The answer
        // arrives only once the page below replies to "1 + 1" with "2"; every other expression
        // gets "".
        final AtomicReference<String> answer = new AtomicReference<>();
        PolyApplication.mainNativeToJS.handler.post(new Runnable() {
            public void run() {
                answer.set(PolyApplication.mainNativeToJS.eval("1 + 1", home.webView));
            }
        });
        new Page().play(expression -> expression.equals("1 + 1") ? "2" : "");
        assertEquals("2", answer.get());
    }

    @Test
    public void homeVariantsStartAtTheirPages() {
        // The startPage extra becomes the start parameter, and the surrounding '&' checks ensure
        // it is a whole parameter.
        HomeStandardActivity intro = start(HomeStandardActivity.class, new Intent().putExtra("startPage", "intro"));
        assertTrue(url(intro), url(intro).contains("&start=intro&"));

        // The openPath extra is appended last, as path.
        GrammarActivity grammar = start(GrammarActivity.class,
                new Intent().putExtra("startPage", "grammar").putExtra("openPath", "verbs/past"));
        assertTrue(url(grammar), url(grammar).contains("&start=grammar&"));
        assertTrue(url(grammar), url(grammar).endsWith("&path=verbs/past"));

        // The extras map in this order: lemma, pos, grade (the int 2 prints as "2"), then wordForm
        // as word.
        DictInfoActivity dictInfo = start(DictInfoActivity.class, new Intent().putExtra("startPage", "dict-info")
                .putExtra("lemma", "word:hus").putExtra("pos", "nn").putExtra("grade", 2).putExtra("wordForm", "husen"));
        assertTrue(url(dictInfo), url(dictInfo).endsWith("&lemma=word:hus&pos=nn&grade=2&word=husen"));

        // None of them is the home that holds the web app.
        assertEquals(null, PolyApplication.mainWebView);
        // With no home screen started, there is also no home host.
        assertEquals(null, Utils.getHomeHost());
    }

    @Test
    public void menuCallFromThePageIsEvaluatedInTheHomeWhenItShowsAgain() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        HomeActivity home = (HomeActivity) controller.get();
        // The page is made ready before any bridge call is sent to it.
        new Page().load(home.webView, Page::ready);
        // The page reports its current page as a query string; idle() runs the posted work before
        // getCurrPage is read.
        bridge(home.webView).onShowPage("page=word-list&title=");
        idle();
        assertEquals("word-list", home.getCurrPage());

        bridge(home.webView).openSettings();
        idle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must match exactly, so an existing home receives the intent instead of a new
        // instance being stacked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());

        // Android brings the home to the front.
        controller.pause().newIntent(intent).resume();
        Page page = new Page().play();
        assertTrue(page.evaluated.toString(), page.evaluated.contains("window.poly.menu.openSettings()"));
        assertEquals("", HomeBaseActivity.deferredExp);
    }

    @Test
    public void readyPageIsShownWithoutSelectionAndGetsThePendingDictionaryWord() {
        // A pending dictionary word is set before the screen starts. The ready page receives it,
        // and the static field is then cleared.
        HTMLBaseActivity.fromWebDictOrig = "hus";
        HTMLBaseActivity.fromWebDictTransl = "house";
        HTMLBaseActivity.fromWebDictSrcPos = "12";
        HTMLContentActivity screen = start(HTMLContentActivity.class,
                new Intent().putExtra("url", "file:///android_asset/www/settings-reader.html"));

        // For the first two readiness probes the answer is "". On the third, ++ makes the count 3,
        // which is not less than 3, so Page.ready answers. Because of short-circuiting, other
        // expressions never raise the count.
        final int[] polls = {0};
        Page page = new Page().load(screen.webView,
                expression -> expression.contains("window.poly.users ?") && ++polls[0] < 3 ? "" : Page.ready(expression));

        assertEquals(3, polls[0]);
        // The order matters: onShow runs before text selection is switched off.
        assertEquals("javascript:window.poly && window.poly.onShow && window.poly.onShow()", page.scripts.get(0));
        assertEquals("javascript:document.body.style['-webkit-user-select']='none';undefined", page.scripts.get(1));
        assertTrue(page.evaluated.toString(), page.evaluated.contains("window.poly.saveWebDictWord('hus', 'house', '12')"));
        assertTrue(page.evaluated.contains("window.poly.native.dictShow('')"));
        assertEquals("", HTMLBaseActivity.fromWebDictOrig);
    }

    @Test
    public void contentPageShowsItsUrlWithProgressAndSendsLinksOn() {
        String url = "file:///android_asset/www/settings-reader.html";
        HTMLContentActivity screen = start(HTMLTranslucentActivity.class, new Intent().putExtra("url", url));
        assertEquals(url, url(screen));

        ProgressBar progress = screen.findViewById(R.id.progress_bar_htmlcontent);
        // At 40 the bar shows with progress 40; at 100 it hides.
        shadowOf(screen.webView).getWebChromeClient().onProgressChanged(screen.webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(screen.webView).getWebChromeClient().onProgressChanged(screen.webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        // The screen's own URL is not overridden, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(screen.webView, url));

        // The "-gotobrowser" suffix is removed, and the remaining URL opens in an ACTION_VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, "https://news.example/a-gotobrowser"));
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/a", view.getDataString());

        // .epub links go unchanged to BookActivity as its url extra.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, "https://books.example/b.epub"));
        Intent book = shadowOf(screen).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("https://books.example/b.epub", book.getStringExtra("url"));

        assertTrue(client.shouldOverrideUrlLoading(screen.webView, "https://books.example/c-polybookdownload/"));
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(question);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://books.example/c", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void contentScreenBeforeItsFirstPageSendsLinksOnAndAnswersThePageAlert() {
        // Only a title is given, with no url extra, yet plain external links are still handed to
        // another app.
        HTMLContentActivity screen = start(HTMLContentActivity.class, new Intent().putExtra("title", "Hjälp"));
        assertTrue(shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, "https://news.example/a"));
        assertEquals("https://news.example/a", shadowOf(screen).getNextStartedActivity().getDataString());

        // The page's script waits for its alert until the alert is closed.
        boolean[] answered = {false};
        // The receiver records the final result of the page's alert.
        JsResult result = new JsResult(r -> answered[0] = r.getResult());
        // Returning true means the screen shows the alert itself. Cancelling that dialog still
        // confirms the result, so answered becomes true.
        assertTrue(shadowOf(screen.webView).getWebChromeClient().onJsAlert(screen.webView, "", "Sparat", result));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sparat", shadowOf(alert).getMessage().toString());
        alert.cancel();
        idle();
        assertTrue(answered[0]);
    }

    @Test
    public void menuOverlayFollowsThePageAndLeavesItsActionToTheScreenBelow() throws Exception {
        ActivityController<? extends Activity> homeController = launch();
        HomeActivity home = (HomeActivity) homeController.get();
        new Page().load(home.webView, Page::ready);

        // kind=comm selects menu-comm.html. The params value "%26currPage%3Dhome" decodes to
        // "&currPage=home" and follows "?". iconToShow=menu selects the v2_menu icon checked
        // below.
        bridge(home.webView).openMenu("kind=comm&params=%26currPage%3Dhome&iconToShow=menu");
        idle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("file:///android_asset/www/menu-comm.html?&currPage=home", intent.getStringExtra("url"));
        // Robolectric does not start the next activity from startActivity, so the home is paused
        // and the menu is built from the recorded intent.
        homeController.pause();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        idle();
        assertEquals(intent.getStringExtra("url"), url(menu));

        ActionMenuItemView menuItem = menu.findViewById(R.id.action_menu);
        assertEquals(R.drawable.v2_menu, shadowOf(menuItem.getItemData().getIcon()).getCreatedFromResId());
        // The sign-in action is added only after the page reports notSignedIn=true.
        assertEquals(null, menu.findViewById(R.id.action_signin));
        bridge(menu.webView).onShowPage("page=menu&notSignedIn=true");
        idle();
        assertNotNull(menu.findViewById(R.id.action_signin));

        // The menu finishes instead of acting, which leaves the support action to the home below.
        bridge(menu.webView).openSupport();
        idle();
        assertTrue(menu.isFinishing());

        homeController.resume();
        // After resuming, the home evaluates the pending action. The "additional-settings" query
        // is answered "false", and PlayHelpActivity then starts with support.html.
        new Page().play(expression -> expression.contains("additional-settings") ? "false" : "");
        Intent support = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayHelpActivity.class.getName(), support.getComponent().getClassName());
        assertEquals("file:///android_asset/www/support.html", support.getStringExtra("url"));
    }

    @Test
    public void activityResultReachesTheHostThatAskedForIt() throws Exception {
        HomeActivity home = (HomeActivity) launch().get();
        new Page().load(home.webView, Page::ready);
        // The token request starts the Spotify LoginActivity from the home screen.
        bridge(home.webView).getSpotifyUserToken("scopes=streaming");
        idle();
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // The response bundle sits under "response" inside the EXTRA_AUTH_RESPONSE extra. The
        // redirect URI's fragment carries access_token t0k.
        Bundle response = new Bundle();
        response.putParcelable("response", AuthorizationResponse.fromUri(Uri.parse(
                "com.meltavik.lingoal.sprakkraft://callback#access_token=t0k&token_type=Bearer&expires_in=3600")));
        // receiveResult delivers the result for the login intent to the home that started it.
        shadowOf(home).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("EXTRA_AUTH_RESPONSE", response));
        Page page = new Page().play();
        // The token reaches the page only through this guarded call.
        assertTrue(page.evaluated.toString(), page.evaluated.contains("window.poly.onUserTokenResult && window.poly.onUserTokenResult('t0k')"));
    }
}
