/*
 * Hosts one or more PolyWebView pages and connects them to page JavaScript through the shared
 * NativeToJS bridge. afterCreate wires each web view with settings, a chrome client, a page client
 * and a bridge host. When a page finishes loading, onLoaded polls it until its script objects
 * exist, then runs onShow and onReturn on the GUI handler. The lifecycle methods point
 * PolyApplication's current activity and current host at this screen while it is visible, and
 * subclasses override the empty hooks for taps, swipes, pinches, loading and navigation. Sharing,
 * saving and feedback evaluate JavaScript on nativeToJS.handler and post their UI work back to the
 * GUI handler, while static fields carry share parameters and dictionary results between screens.
 */
package com.meltavik.lingoalcoach;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses must assign webView, or webViews, and then call afterCreate after super.onCreate,
 * because wiring needs the nativeToJS bridge that onCreate sets and a non-null view.
 */
public class HTMLBaseActivity extends BGActivity {
    /**
     * When non-null, every entry is wired and destroyed instead of webView alone; webView is still
     * needed, since jsToNative, the readiness poll, onShow and onReturn all use it.
     */
    protected PolyWebView[] webViews;
    protected PolyWebView webView;
    /**
     * isReady becomes true once the readiness poll sees the page script, and onReturn waits on it;
     * isPaused makes the post-ready GUI step skip; onShowCalled limits onShow to one page call
     * until the next pause; onLoadedCalled is shared by every wired view's Client.
     */
    protected boolean isReady = false;
    protected boolean isPaused = false, onShowCalled = false, onLoadedCalled = false;

    private ScaleGestureDetector scaleDetector;
    /**
     * Static, so every screen shares and compounds it: each pinch step multiplies it, for example
     * steps of 1.1 then 1.2 give 1.32, and nothing here resets it.
     */
    public static float scaleFactor = 1.0f;

    /**
     * The JS object to send messages to native Java.
     */
    protected JSToNative jsToNative;

    /**
     * The interface to send messages to JS.
     */
    protected NativeToJS nativeToJS;

    /**
     * Header title view
     */
    private TextView titleView;

    /**
     * Filled elsewhere with a dictionary result and consumed by onReturn; an empty original word
     * means nothing is pending.
     */
    public static String fromWebDictOrig = "", fromWebDictTransl = "", fromWebDictSrcPos = "";

    // deferred processing in onStart and onResume
    public static String deferredFunc = "";

    /**
     * Each wireWebView call replaces this field, so it holds the client of the last view wired,
     * and setClearHistory acts on that view only.
     */
    private Client webViewClient;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void init19() {
        int ver = Build.VERSION.SDK_INT;
    }

    /**
     * The inner version check repeats the annotation's level, so devices below that level skip the
     * cookie call.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void init21(WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that code reached during base-class creation already sees
        // this screen as current.
        PolyApplication.currentActivity = this;
        super.onCreate(savedInstanceState);
        // The bridge is the application's main instance, shared with every other screen;
        // afterCreate and all later evaluations depend on it being set here.
        nativeToJS = PolyApplication.mainNativeToJS;
    }

    /**
     * After wiring, the action bar shows only an up arrow with no title, icon or logo;
     * onOptionsItemSelected turns that arrow into a back press.
     */
    protected void afterCreate() {
        init19();
        if (webViews != null)
            for (PolyWebView webView : webViews)
                wireWebView(webView);
        else
            wireWebView(webView);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowHomeEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setIcon(null);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
        }
    }

    private void wireWebView(WebView webView) {
        init19();
        init21(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Fixing text zoom at 100 keeps the system font-size setting from rescaling page text.
        webView.getSettings().setTextZoom(100);
        webView.setWebChromeClient(new ChromeClient());
        webViewClient= new Client();
        webView.setWebViewClient(webViewClient);

        // prepareHost registers the view with the bridge and returns its JavaScript-facing object;
        // only the object for the main webView is kept, and only the first one.
        JSToNative host = nativeToJS.prepareHost(webView);
        if (jsToNative == null && webView == this.webView)
            jsToNative = host;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            webView.getSettings().setSafeBrowsingEnabled(false);
    }

    /**
     * Only flags the client; the view's back history is cleared when its next page load finishes.
     */
    public void setClearHistory() { webViewClient.setClearHistory(); }

    @Override
    protected void onStart() {
        super.onStart();
        PolyApplication.currentActivity = this;
        // The current host is the view that share, save and sign-in evaluations run against.
        PolyApplication.currentHost = webView;

        // executeDeferred also runs in onResume; it clears the action before running it, so one
        // start and resume pair runs it once.
        executeDeferred();
    }

    @Override
    protected void onStop() {
        isPaused = true;
        super.onStop();
        // Hands the host back to the main web view only if this screen still owns it, so a newer
        // screen that already claimed it keeps it.
        if (PolyApplication.currentHost == webView)
            PolyApplication.currentHost = PolyApplication.mainWebView;
    }

    protected boolean showFeedbackButton() { return Utils.useApptentive(); }

    @Override
    protected void onResume() {
        isPaused = false;
        super.onResume();
        PolyApplication.currentActivity = this;
        PolyApplication.currentHost = webView;
        // Delivers pending dictionary results; onReturn does nothing until the page has been found
        // ready.
        onReturn();

        executeDeferred();
    }

    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
        // Reset so that the next onShow call runs the page's onShow hook again.
        onShowCalled = false;
    }

    @Override
    protected void onDestroy () {
        // The dictionary popup is closed here except when leaving the dictionary or grammar
        // screens.
        if (!(this instanceof WebDictActivity) && !(this instanceof GrammarActivity))
            DictPopupWindow.close(false);

        if (webViews != null) {
            for (PolyWebView webView : webViews) {
                // Each view is unregistered from the bridge before it is destroyed, so the bridge
                // does not keep evaluating against a dead view.
                nativeToJS.removeHost(webView);
                Utils.destroyWebView(webView);
            }
        } else {
            nativeToJS.removeHost(webView);
            Utils.destroyWebView(webView);
        }
        super.onDestroy();
    }

    protected WebView getHost() { return webView; }

    /**
     * Both limits are compared directly with getX/getY differences, which are pixel values; no
     * density conversion is applied.
     */
    private final int MOVE_THRESHOLD_DP = 5, MIN_SWIPE_DISTANCE = 75;
    /**
     * taking over touch events in order to detect taps, swipes and pinch zoom
     */
    protected void listenToWebView(PolyWebView webView) {
        // Replaces the scale detector on each call, and the touch listener keeps its own
        // per-gesture state across events.
        final HTMLBaseActivity that = this;
        final PolyWebView view = webView;

        // Detector for pinch to zoom
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                that.onScale(view, detector.getScaleFactor());
                return true;
            }
        });

        webView.setPolyOnTouchListener(new View.OnTouchListener() {
            long startTime;
            boolean moved = false, canceled = false;
            float x, y, dx, dy, absDx, absDy;
            @Override
            public boolean onTouch(View webView, MotionEvent event) {
                // Every event goes to the pinch detector first, so zooming works whatever the
                // switch below does with it.
                scaleDetector.onTouchEvent(event);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startTime = System.currentTimeMillis();
                        moved = false;
                        canceled = false;
                        x = event.getX();
                        y = event.getY();
                        // A subclass can consume the press by returning true from onTouchDown; the
                        // listener then returns true for this event.
                        if (that.onTouchDown(view, event.getX(), event.getY()))
                            return true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        dx = event.getX() - x;
                        dy = event.getY() - y;
                        absDx = Math.abs(dx);
                        absDy = Math.abs(dy);
                        // Movement counts once either axis moves more than 5 from the press point,
                        // which rules out the tap on release.
                        if (absDx > MOVE_THRESHOLD_DP || absDy > MOVE_THRESHOLD_DP)
                            moved = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        canceled = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        // A tap needs no movement and no cancel during the gesture.
                        if (!moved && !canceled)
                            that.onClick(view, event.getX(), event.getY());

                        dx = event.getX() - x;
                        dy = event.getY() - y;
                        absDx = Math.abs(dx);
                        absDy = Math.abs(dy);
                        // A swipe must be at least as horizontal as vertical, and its direction
                        // flag is true for leftward motion: down at x=100 and up at x=20 with
                        // dy=10 gives dx=-80, which is below -75, so onSwipe runs with left=true.
                        if (!canceled && absDy <= absDx) {
                            final long duration = System.currentTimeMillis() - startTime;
                            if (dx > MIN_SWIPE_DISTANCE)
                                that.onSwipe(view, false, duration);
                            else if (dx < -MIN_SWIPE_DISTANCE)
                                that.onSwipe(view, true, duration);
                        }
                        break;
                }
                // Every path except a press consumed by onTouchDown returns false.
                return false;
            }
        });
    }

    // called on a tap without movement
    protected void onClick(WebView webView, float x, float y) {
    }

    protected void onSwipe(WebView webView, boolean left, long elapsedTime) { }

    protected boolean onTouchDown(WebView webView, float x, float y) { return false; }

    /**
     * Accumulates into the static scaleFactor shared by all screens.
     */
    protected void onScale(WebView webView, float ds) {
        scaleFactor *= ds;
    }

    protected boolean onOpenDict() { return false; }

    protected boolean onCloseDict() { return false; }

    protected void onLoadProgress(WebView webView, int progress) {
    }

    /**
     * Forwards load progress to onLoadProgress and shows page alerts as native dialogs.
     */
    class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            onLoadProgress(view, progress);
        }
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // The dialog is built on the current activity, which may be another screen than the
            // one whose page raised the alert.
            AlertDialog.Builder dialog = new AlertDialog.Builder(PolyApplication.currentActivity);
            dialog.setMessage(message);
            dialog.setCancelable(true);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) { result.confirm(); }
            });
            dialog.create().show();
            // Returning true tells the web view that this client is handling the alert.
            return true;
        }
    }

    class Client extends WebViewClient {
        private boolean toClearHistory = false;
        // This web view's own load; onLoadedCalled set back to false asks for onLoaded again.
        private boolean loaded = false;

        public void setClearHistory() { toClearHistory = true; }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A new page start makes this view eligible for onLoaded again.
            loaded = false;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // Runs after the load finishes, so the page that just loaded becomes the only history
            // entry.
            if (toClearHistory) {
                toClearHistory = false;
                webView.clearHistory();
            }
            // Page finishes marked by the bridge as internal changes never reach onLoaded.
            if (nativeToJS.internalChange)
                return;

            // onLoaded is skipped only when both this view's flag and the shared flag are set;
            // with two views, the first finish sets both, but the second view's own flag is still
            // false, so its finish also fires.
            if (loaded && HTMLBaseActivity.this.onLoadedCalled)
                return;
            loaded = HTMLBaseActivity.this.onLoadedCalled = true;

            onLoaded(webView, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return onShouldOverrideUrlLoading(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // A subclass response wins; null falls back to the default handling.
            WebResourceResponse res = onShouldInterceptRequest(view, url);
            return res != null? res: super.shouldInterceptRequest(view, url);
        }
    }

    protected boolean onShouldOverrideUrlLoading(WebView webView, String url) {
        return false;
    }

    public WebResourceResponse onShouldInterceptRequest(WebView view, String url) {
        return null;
    }

    /**
     * Shared by every readiness poll and reset by each onLoaded, so a new load restarts the count.
     */
    private int tryCount = 0;
    protected void onLoaded(WebView webView, String url) {
        // Screens without a main webView never start the readiness poll.
        if (this.webView == null)
            return;
        tryCount = 0;
        final Runnable checkReady = new WaitUntilReady(this.getClass().getName());
        nativeToJS.handler.post(checkReady);
    }

    /**
     * Wrap runnable so that it can resubmit itself, waiting until the webview is ready or until giving up.
     */
    class WaitUntilReady implements Runnable {
        /**
         * Carries the screen's class name and re-posts itself on nativeToJS.handler until the page
         * reports ready.
         */
        private String className;
        WaitUntilReady(String className) {
            this.className = className;
        }

        @Override
        public void run() {
            // Yields an empty string until body, window.poly and its users exist, then 'checked'
            // or 'true' depending on the localStorage 'checked' entry.
            String ready = nativeToJS.eval("document.body && window.poly && " +
                    "window.poly.users ? " +
                    "(localStorage.getItem('checked') ? 'checked' : 'true') : ''", webView);
            if (ready == null || ready.length() == 0) {
                tryCount++;
                // The count reaches 21 on the twenty-first failed evaluation, so the poll stops
                // after 20 retries spaced 100 ms apart, about two seconds in all.
                if (tryCount > 20)
                    return;
                nativeToJS.handler.postDelayed(this, 100);
                return;
            }

            // Set even when the screen is paused; only the GUI step below is skipped.
            isReady = true;
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isPaused)
                        return;
                    onShow();
                    // Turns off text selection in the page body; the trailing undefined keeps the
                    // javascript: URL from replacing the page content.
                    webView.loadUrl("javascript:document.body.style['-webkit-user-select']='none';undefined");
                    HTMLBaseActivity.this.onReturn();
                    // The purchase query runs at most once per process because
                    // Billing.purchaseQueried is static, and only when the page is not marked
                    // 'checked'.
                    if (Utils.isComm() && !ready.equals("checked") && !Billing.purchaseQueried)
                    {
                        Billing.purchaseQueried = true;
                        if (JSToNative.billing == null)
                            JSToNative.billing = new Billing(PolyApplication.currentActivity.getApplicationContext());
                        JSToNative.billing.queryPurchase();
                    }
                }
            });
        }
    }

    /**
     * Calls the page's onShow hook if it exists, at most once until onPause clears the flag.
     */
    protected void onShow() {
        if (!onShowCalled) {
            webView.loadUrl("javascript:window.poly && window.poly.onShow && window.poly.onShow()");
            onShowCalled = true;
        }
    }

    protected void onShowPage(String page, boolean notSignedIn, String pageTitle, String vocabLevel, String listType, String listId, String upgradeHelp) {
    }

    protected void onLeave() {
        // The player variant only finishes this screen; otherwise HomeActivity is brought to the
        // front, and the clear-top flag finishes any activities stacked above an existing Home
        // instance.
        if (Utils.isPlayer()) {
            finish();
            return;
        }
        Intent intent = new Intent(PolyApplication.currentActivity.getApplicationContext(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PolyApplication.currentActivity.startActivity(intent);
    }

    protected void onLeavePage(String path) {
    }

    protected void onPageReady() {
    }

    /**
     * Default for screens without a page notion; subclasses override it.
     */
    public String getCurrPage() { return ""; }

    protected void onClose() { }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Handles the up arrow as a back press and still passes the item to the superclass.
        if (id == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mails the logcat when logging is enabled, otherwise opens the support form.
     */
    protected void sendFeedback(final boolean supportRequest) {
        // Reads two localStorage flags from the main web view on the bridge handler, then either
        // opens the support form or mails this process's log.
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                final boolean logIt = nativeToJS.eval
                        ("localStorage.getItem('additional-settings-werfrtg') || " +
                                "localStorage.getItem('additional-settings-werfrtg2') ? 'true' : 'false'",
                                PolyApplication.mainWebView).equals("true");
                // With neither flag set, nothing happens at all when Utils.isHboEnabled is true.
                if (!logIt && Utils.isHboEnabled())
                    return;
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!logIt)
                            openSupportForm();

                        else try {
                            int pid = android.os.Process.myPid();
                            // logcat -d dumps the current buffer and exits, and --pid limits it to
                            // this process.
                            Process process = Runtime.getRuntime().exec(String.format(Locale.US, "logcat -d --pid=%d", pid));
                            BufferedReader bufferedReader = new BufferedReader(
                                    new InputStreamReader(process.getInputStream()));

                            // The file is overwritten on each call, since it always uses the same
                            // name in the app's files directory.
                            File file = new File(HTMLBaseActivity.this.getFilesDir(), "polylog.txt");
                            try {
                                FileOutputStream out = new FileOutputStream(file);
                                String line;

                                while ((line = bufferedReader.readLine()) != null) {
                                    out.write((line + "\n").getBytes());
                                }
                                out.close();
                                bufferedReader.close();
                                process.destroy();
                            } catch (Exception ex) { ex.printStackTrace(); }

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("message/rfc822");
                            // The recipient is a single fixed support address.
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@support.example"});
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Log from Android");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "log attached");
                            // The authority is the package name plus ".provider", which must match
                            // the FileProvider the app declares.
                            Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                                    getApplicationContext().getPackageName() + ".provider", file);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(sendIntent, "Send log"));
                        } catch (IOException e) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Start a window to let user send a support request.
     */
    protected void openSupportForm() {
        // Opens the bundled support page in PlayHelpActivity, launched from the current activity.
        Intent supportIntent = new Intent(PolyApplication.currentActivity, PlayHelpActivity.class);
        supportIntent.putExtra("url", "file:///android_asset/www/support.html");
        PolyApplication.currentActivity.startActivity(supportIntent);
    }

    /**
     * Run the custom chooser dialog, leaving out the listed apps.
     *
     * @param sendIntent    Intent containing the type and message
     * @param key share info; decides which apps are left out
     */
    public static void startChooserIntent(String key, Intent sendIntent) {
        // A player build sharing with a key containing "shareToReadingCoach" excludes one package;
        // every other case excludes three, so those apps never appear in the chooser.
        List<String> disallows = Utils.isPlayer() && key.contains("shareToReadingCoach") ?
                Arrays.asList("se.svt.sprakplay") :
                Arrays.asList("se.svt.sprakplay", "com.meltavik.lingoal.coach",
                        "com.meltavik.lingoal.sprakkraft");

        List<Intent> targetShareIntents = new ArrayList<Intent>();
        List<ResolveInfo> resInfos = PolyApplication.currentActivity.getPackageManager().queryIntentActivities(sendIntent, 0);
        if (!resInfos.isEmpty()) {
            for (ResolveInfo info : resInfos) {
                // Each allowed app gets its own copy of the intent aimed at its exact activity.
                Intent targetedShareIntent = new Intent(sendIntent);
                if (disallows.contains(info.activityInfo.packageName))
                    continue;
                targetedShareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                targetShareIntents.add(targetedShareIntent);
            }
            // The first allowed target becomes the chooser's main intent and the rest are passed
            // as initial intents; at least one app must survive the filter, because remove(0) on
            // an empty list throws.
            Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0),
                            PolyApplication.currentActivity.getResources().getString(R.string.Share_popup_title));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            (targetShareIntents.toArray(new Parcelable[targetShareIntents.size()])));
            PolyApplication.currentActivity.startActivity(chooserIntent);
        }
    }

    /**
     * Create the share intent and store variables for sharing before showing dialog
     */
    protected void share(final int type, final String title, final String programId, final String episodeId) {
        // Sharing only proceeds after the sign-in check passes.
        enforceSignInForSharing(new Runnable() {
            public void run() {
                doShare(type, title, programId, episodeId);
            }
        });
    }
    protected void doShare(final int type, final String title, final String programId, final String episodeId) {

        // Stored in statics because performShare is static and may run later from another caller.
        stType = type;
        stTitle = title;
        stProgramId = programId;
        stEpisodeId = episodeId;

        // The player variant asks the page to collect its info and start sharing; other builds
        // share at once with an empty key.
        if (Utils.isPlayer())
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    nativeToJS.eval("window.poly.getInfoAndShare()", HTMLBaseActivity.this.webView);
                }
            });
        else
            performShare("");
    }

    public static void performShare(String key) {
        // Runs on the main bridge handler because the page evaluations below block for their
        // results.
        PolyApplication.mainNativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String info;
                // The player build builds its link from the stored program and episode ids; other
                // builds ask the current host's page for a share URL from the stored type and
                // escaped title.
                if (Utils.isPlayer())
                    info = String.format("https://player.example/node/api/articles/getArticleInfoPage/?type=svt&program=%s&episode=%s",
                            stProgramId, stEpisodeId);
                else
                    info = PolyApplication.mainNativeToJS.eval(String.format(Locale.US,
                            "window.poly.getShareUrl(%d, '%s')", stType, Utils.escape(stTitle)), PolyApplication.currentHost);
                String displayName = PolyApplication.mainNativeToJS.eval("window.poly.users.user.displayname " +
                        "|| ''", PolyApplication.currentHost);
                // An empty share URL from the page ends the share silently.
                if (info.length() == 0)
                    return;

                Intent sendIntent = createShareIntent(info, stType, stTitle, displayName);

                startChooserIntent(key, sendIntent);
            }
        });
    }

    // share parameters kept from doShare for performShare
    private static int stType = 1;
    /**
     * Defaults leave type 1 with empty strings until doShare fills them.
     */
    private static String stTitle = "", stProgramId = "", stEpisodeId = "";

    // Picasso holds a Target only weakly, so the screen keeps the badge's until it is loaded.
    private Target badgeTarget;

    /**
     * Loads the image on the GUI handler and, once the bitmap arrives, shares it with title,
     * description and extended text; if the load fails, nothing is shared.
     */
    public void performBadgeShare(String key, final String title, final String description, final String extendedDescription, String imageUrl) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                Picasso.get().load(imageUrl).into(badgeTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("image/*");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, title + " \u00b7 " + description + "\n\n" + extendedDescription);
                        sendIntent.putExtra(Intent.EXTRA_STREAM, getLocalBitmapUri(bitmap));
                        // Lets the receiving app read the content URI of the saved image.
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startChooserIntent(key, sendIntent);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) { }
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) { }
                });
            }
        });
    }

    // Return Uri for the given Bitmap
    public Uri getLocalBitmapUri(Bitmap bmp) {
        // Writes the bitmap to a timestamped PNG in the files directory, so every share gets a new
        // file, and returns its FileProvider URI; PNG is lossless, so the quality value has no
        // effect, and the result is null when writing fails.
        Uri bmpUri = null;
        try {
            File file =  new File(this.getFilesDir(), "share_image_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            bmpUri = FileProvider.getUriForFile(getApplicationContext(),
                    getApplicationContext().getPackageName() + ".provider", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }

    /**
     * Three text variants: the player build sends the link as is; the standard share appends the
     * info as a query to a fixed article link; the rest sends a two-language message naming the
     * user, calling type 2 a video and anything else an article.
     */
    private static Intent createShareIntent(String returnInfo, int type, String title, String displayName) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        if (Utils.isPlayer())
            sendIntent.putExtra(Intent.EXTRA_TEXT, returnInfo);
        else
            if (Utils.isShareStandard()) {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "https://reader.example/node/api/articles/getArticleInfoShare/?" +
                        returnInfo);
            }
            else {
                // TODO: localize this
                sendIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        "F\u00f6r din delade L\u00e4slistan / For your Shared list: " + title

                );

                sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        displayName + " vill dela " + (type == 2 ? "en video" : "en artikel") + " med dig / " + displayName + " wants to share " + (type == 2 ? "a video" : "an article") + " with you: \"" +
                                title + "\".\n\n" +
                                "L\u00e4gg till den till din delade L\u00e4slista i L\u00e4scoachappen via denna l\u00e4nk / Add it to your Shared list in the Reading Coach app using this link:\n\n" +
                        "http://reader.example/node/api/files/getPublicFile/?asString=1&filePath=reading%2Fshare.html&" +
                        returnInfo
                );
            }

        return sendIntent;
    }

    protected void onReturn() {
        // Returning before the clearing below keeps pending dictionary results until the page is
        // ready.
        if (!isReady)
            return;
        if (fromWebDictOrig.length() != 0) {
            // Copied into finals because the statics are cleared right after posting, before the
            // runnable runs.
            final String orig = fromWebDictOrig, transl = fromWebDictTransl, srcPos = fromWebDictSrcPos;
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Apostrophes become '^' before escaping, and a word is saved only with a
                    // non-empty translation; the dictionary view is hidden either way.
                    if (transl.length() != 0) {
                        final String code = String.format("window.poly.saveWebDictWord('%s', '%s', '%s')",
                                Utils.escape(orig.replace('\'', '^')), Utils.escape(transl.replace('\'', '^')),
                                srcPos);
                        nativeToJS.eval(code, webView);
                    }
                    nativeToJS.eval("window.poly.native.dictShow('')", webView);
                }
            });
        }
        fromWebDictOrig = "";
        fromWebDictTransl = "";
        fromWebDictSrcPos = "";
    }

    /**
     * execute deferred actions.
     */
    protected void executeDeferred() {
        // Only "openSupport" is recognised, and it is cleared before sendFeedback runs, so the
        // call in onResume does not repeat it after onStart.
        if (deferredFunc.equals("openSupport")) {
            deferredFunc = "";
            sendFeedback(true);
        }
    }

    /**
     * Setter for the header title
     */
    public void setTitle(String text) {
        // A null or empty title removes any existing title view; any other text gets a new view
        // from Utils.addTitleView.
        if (text == null || text.length() == 0) {
            if (titleView != null) {
                ViewGroup parent = (ViewGroup) titleView.getParent();
                if (parent != null)
                    parent.removeView(titleView);
                titleView = null;

            }
            return;
        }
        titleView = Utils.addTitleView(this, text);
    }

    protected void saveArticle(final int type) {
        // Saving only proceeds after the sign-in check passes.
        enforceSignInForSharing(new Runnable() {
            public void run() {
                doSaveArticle(type);
            }
        });
    }
    private void doSaveArticle(final int type) {
        // Type 2 uses the video wording and any other type the article wording.
        String message = getResources()
                .getString(type == 2? R.string.confirm_save_video: R.string.confirm_save_article);
        final AlertDialog.Builder dialog = new AlertDialog.Builder(PolyApplication.currentActivity)
                .setMessage(message);

        // OK button
        dialog.setPositiveButton(getResources().getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                nativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only type 1 is saved through the page; every type is then recorded as
                        // posted.
                        if (type == 1)
                            nativeToJS.eval("window.poly.saveArticle()", PolyApplication.currentHost);
                        // Add as 'posted' in the Shared list
                        String id = nativeToJS.eval("window.poly.currentArticleId || ''", PolyApplication.currentHost);
                        // The page call is queued for HomeActivity to run; for example, id "abc"
                        // and type 2 give addPosted('abc', '2', ...).
                        HomeActivity.deferredExp = String.format(Locale.US,
                                "window.poly.addPosted('%s', '%d', window.poly.users.user.id, (new Date()).toISOString(), true)",
                                id, type);
                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
            }
        });

        // Cancel button
        dialog.setNegativeButton(getResources().getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialog.show();
    }

    /**
     * Runs cb when signed in, otherwise offers to sign up first.
     *
     */
    protected void enforceSignInForSharing(final Runnable cb) {
        // Checks sign-in on the current host from the bridge handler, then posts either the
        // callback or a sign-up prompt to the GUI handler.
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                if (nativeToJS.eval("window.poly.isSignedIn() ? 'true' : ''", PolyApplication.currentHost)
                        .equals("true"))
                    PolyApplication.getGuiHandler().post(cb);
                else
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            String message = getResources().getString(R.string.message_login_for_sharing);
                            final AlertDialog.Builder dialog = new AlertDialog.Builder(HTMLBaseActivity.this)
                                    .setMessage(message);

                            // OK button
                            dialog.setPositiveButton(getResources().getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Home is asked to start sign-up once it runs its deferred
                                    // expression; the original callback is dropped.
                                    HomeActivity.deferredExp = "window.poly.deferredSignUp = true";
                                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                }
                            });

                            // Cancel button
                            dialog.setNegativeButton(getResources().getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
                                // Cancelling just closes the dialog, and the callback never runs.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            dialog.show();
                        }
                    });
            }
        });
    }
}
