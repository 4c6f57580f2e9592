/*
 * Runs the main web-based player screen. It builds a start URL from the locale, the start page and
 * app flags, loads it into the inherited web view, and drives that page from a native action bar
 * and bottom toolbar by evaluating JavaScript on the nativeToJS handler thread. The page reports
 * navigation back through onShowPage and onLeavePage, which set currPage, onHomePage, hasHelp and
 * inWizard. Those flags then decide which menu items, toolbar buttons, icons and help entries are
 * shown. A deep link from the intent data or a notification extra waits in intentUrl until the
 * home page shows.
 */
package com.meltavik.lingoalcoach;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.ActionMenuItemView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Set;

public class PlayBestActivity extends HTMLContentActivity implements BGHelp.BGHelpDelegate {
    /**
     * Millisecond value handed to blocked() before each debounced action; when blocked reports
     * true, the tap is dropped.
     */
    private static final long SHOW_DELAY = 1000;
    /**
     * True while the web page reports the player-home page; most menu items, help entries and
     * filled toolbar icons depend on it.
     */
    private boolean onHomePage = true;
    /**
     * Set when the all-programs page shows and cleared when it is left; the search icon is filled
     * only when this and searchActive are both true.
     */
    private boolean onSearchPage = true;
    private boolean homeActive = true;
    /**
     * Together with homeActive and searchActive, records the last toolbar tab tapped; the click
     * handlers write these on the nativeToJS thread and updateButtons reads them.
     */
    private boolean categoriesActive = false;
    private boolean searchActive = false;
    private ImageButton historyBtn;
    private ImageButton homeBtn;
    private ImageButton categoriesBtn;
    private ImageButton searchBtn;
    /**
     * Pending deep link, already URL-decoded; it is consumed and cleared the next time player-home
     * is shown.
     */
    private String intentUrl = "";
    /**
     * Last page name reported by onShowPage; it drives back handling, toolbar visibility, help and
     * the wizard menu item.
     */
    private String currPage = "player-home";
    /**
     * Static handle on this activity's web view for use by other classes; every onCreate
     * overwrites it, including in subclasses such as PlayGrammarActivity, except the
     * HomeBaseActivity screens, where HomeBaseActivity leaves it to HomeActivity.
     */
    public static PolyWebView homeWebView;
    private TextView titleView;
    private View bottomToolbar;
    private ImageButton feedbackBtn;
    /**
     * Recomputed in onShowPage; controls the help menu item and the help button's own help entry.
     */
    private boolean hasHelp;
    /**
     * True when currPage ends with "-wizard"; it enables the next menu item and blanks
     * Utils.language on Swiss builds.
     */
    private boolean inWizard;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_player_best;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // webView is only available after super.onCreate, so the static copy is taken here.
        if (!(this instanceof HomeBaseActivity))
            homeWebView = webView;

        String lang = Locale.getDefault().getLanguage();
        // On API 17 and later, media in the page may autoplay without a user tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        Intent clickIntent = getIntent();
        // processIntent runs first, so a data URI, when present, overrides a notification URL
        // taken from the extras.
        processIntent(clickIntent);
        Uri data = clickIntent.getData();
        if (data != null) {
            intentUrl = Uri.decode(data.toString());
        }
        Bundle extras = getIntent().getExtras();
        String startPage = "";
        if (extras != null) {
            startPage = extras.getString("startPage", "");
        }
        // A missing or empty startPage extra falls back to coach-home.
        if (startPage.length() == 0) {
            startPage = "coach-home";
        }
        // With Sprakkraft and HBO off, a language of "sv" and no startPage, the query becomes
        // "?&isNewDesign=true&guiLang=sv&start=coach-home&appName=..." because the first slot is
        // empty.
        url = String.format(
                "file:///android_asset/www/ionic2/www/index.html?%s&isNewDesign=true&guiLang=%s&start=%s&appName=%s%s",
                Utils.isSprakkraft() ? "isSprakkraft=true" : "",
                lang, startPage, Utils.appShortName(), Utils.isHboEnabled() ? "&hbo=true" : ""
                );
        // Subclasses add their own parameters through getMoreUrlParams before the first load.
        url += getMoreUrlParams(extras);

        webView.loadUrl(url);

        // The Google API host is created only for Sprakkraft builds.
        if(Utils.isSprakkraft()) {
            googleApiHost = new GoogleApiHost(this);
        }

        historyBtn = findViewById(R.id.player_best_history_button);

        // History opens in a separate PlayHistoryActivity whose URL starts the same web app at its
        // history page.
        historyBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (blocked(SHOW_DELAY)) {
                    return;
                }
                Intent historyIntent = new Intent(PolyApplication.currentActivity, PlayHistoryActivity.class);
                historyIntent.putExtra("url", String.format("file:///android_asset/www/ionic2/www/index.html?start=%s", "history"));
                PolyApplication.currentActivity.startActivity(historyIntent);
            }
        });

        bottomToolbar = findViewById(R.id.toolbar_bottom_player_best);

        feedbackBtn = findViewById(R.id.player_best_feedback_button);

        feedbackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (blocked(SHOW_DELAY)) {
                    return;
                }
                sendFeedback(false);
            }
        });

        homeBtn = findViewById(R.id.player_best_home);

        // The JS call and flag changes run on the nativeToJS handler; updateButtons touches views,
        // so it is posted back to the GUI handler afterwards.
        homeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nativeToJS.handler.post(new Runnable() {
                    public void run() {
                        nativeToJS.eval("window.poly && window.poly.openHome && window.poly.openHome()", webView);
                        homeActive = true;
                        categoriesActive = false;
                        searchActive = false;
                        PolyApplication.getGuiHandler().post(new Runnable() {
                            public void run() {
                                updateButtons();
                            }
                        });
                    }
                });
            }
        });

        categoriesBtn = findViewById(R.id.player_best_categories);

        categoriesBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nativeToJS.handler.post(new Runnable() {
                    public void run() {
                        nativeToJS.eval("window.poly && window.poly.openCategories && window.poly.openCategories()", webView);
                        homeActive = false;
                        categoriesActive = true;
                        searchActive = false;
                        PolyApplication.getGuiHandler().post(new Runnable() {
                            public void run() {
                                updateButtons();
                            }
                        });
                    }
                });
            }
        });

        searchBtn = findViewById(R.id.player_best_search);

        // Search sets only searchActive and leaves the home and categories flags as they were; its
        // icon fills only while onSearchPage is also true.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nativeToJS.handler.post(new Runnable() {
                    public void run() {
                        nativeToJS.eval("window.poly && window.poly.openSearch && window.poly.openSearch()", webView);
                        searchActive = true;
                        PolyApplication.getGuiHandler().post(new Runnable() {
                            public void run() {
                                updateButtons();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Base parameters depend only on app flags; extras are passed so that overrides can read
     * intent data.
     */
    protected String getMoreUrlParams(Bundle extras) {
        return
            (Utils.isSwiss() ? "&isSwiss=true" : "") +
            (Utils.isFinn() ? "&isFinn=true" : "");
    }

    /**
     * A new intent only updates intentUrl; the link is opened the next time onShowPage reports
     * player-home.
     */
    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
        Uri data = intent.getData();
        if (data != null) {
            intentUrl = Uri.decode(data.toString());
        }
    }

    /**
     * Logs every extra, then takes urlFromNotification, decoded, as the pending deep link.
     */
    private void processIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras!=null)
        {
            Set<String> keys = extras.keySet();
            for (String s : keys)
                Log.d("poly", "processIntent: key: " + s + " value: " + extras.get(s));
            if (extras.containsKey("urlFromNotification")) {
                String extraUrl = extras.getString("urlFromNotification");
                intentUrl = Uri.decode(extraUrl);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onShow is deferred until isReady is set, so a resume before the page is ready does not
        // push culture data.
        PolyApplication.returnToDashboard = false;
        if (isReady) {
            onShow();
        }
    }

    /**
     * Item visibility is posted to the GUI handler, so it is applied after inflation returns and
     * uses the flag values at the time it runs.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player_best, menu);
        PolyApplication.getGuiHandler().post(new Runnable() {
                public void run() {
                    menu.findItem(R.id.action_help_player_best).setVisible(hasHelp);
                    menu.findItem(R.id.action_menu_player_best).setVisible(onHomePage);
                    menu.findItem(R.id.action_activity_player_best).setVisible(onHomePage);
                    menu.findItem(R.id.action_settings_player_best).setVisible(onHomePage);

                    // The next item appears only in a wizard: its title is recoloured white on the
                    // dark theme, and it stays hidden on pages such as "a-no-next-wizard", which
                    // still count as a wizard.
                    if (inWizard) {
                        MenuItem item = menu.findItem(R.id.action_next_player_best);
                        if (Utils.isDark()) {
                            SpannableString s = new SpannableString(item.getTitle().toString());
                            s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
                            item.setTitle(s);
                        }
                        item.setVisible(!currPage.endsWith("-no-next-wizard"));
                    }
                }
            });

        LinearLayout htmlContentLayout = findViewById(R.id.htmlContentLayout);
        // Content background is black on the dark theme and light green otherwise.
        htmlContentLayout.setBackgroundColor(Color.parseColor(Utils.isDark() ? "#000000" : "#dbf2d6"));

        updateActionBar();

        return true;
    }

    /**
     * Every action except help is debounced through blocked() and then forwarded to the page as a
     * JavaScript call on the handler thread.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch(id) {
        case R.id.action_help_player_best:
            updateHelp();
            BGHelp.showFirstHelp();
            return true;
        case R.id.action_settings_player_best:
            if (blocked(SHOW_DELAY)) {
                return true;
            }
            nativeToJS.handler.post(new Runnable() {
                    public void run() {
                        nativeToJS.eval("window.poly && window.poly.openSettings && window.poly.openSettings()", webView);
                    }
                });
            return true;
        case R.id.action_menu_player_best:
            if (blocked(SHOW_DELAY)) {
                return true;
            }
            nativeToJS.handler.post(new Runnable() {
                    public void run() {
                        nativeToJS.eval("window.poly && window.poly.openProfile && window.poly.openProfile()", webView);
                    }
                });
            return true;
        case R.id.action_activity_player_best:
            if (blocked(SHOW_DELAY)) {
                return true;
            }
            nativeToJS.handler.post(new Runnable() {
                    public void run() {
                        nativeToJS.eval("window.poly && window.poly.openActivity && window.poly.openActivity()", webView);
                    }
                });
            return true;

        case R.id.action_next_player_best:
            if (blocked(SHOW_DELAY)) {
                return true;
            }
            nativeToJS.handler.post(new Runnable() {
                    public void run() {
                        // inWizard is checked again when the runnable runs, because the page may
                        // have changed after the tap.
                        if (!inWizard) {
                            return;
                        }
                        nativeToJS.eval("window.poly.nextView()", webView);
                    }
                });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // On the home page or the languages wizard, back sends the whole task to the background
        // instead of finishing.
        if (currPage.equals("settings-languages-wizard") ||
            currPage.equals("player-home")) {
            moveTaskToBack(true);
            return;
        }
        if (onHomePage || currPage.equals("settings-languages-wizard")) {
            return;
        }
        // Otherwise a view is popped inside the page; a result of "close" finishes the activity
        // only on the grammar and dict-info pages.
        nativeToJS.handler.post(new Runnable() {
                public void run() {
                    if (nativeToJS.eval("window.poly.popView()", webView).equals("close") &&
                        (currPage.equals("grammar") || currPage.equals("dict-info"))) {
                        PolyApplication.getGuiHandler().post(new Runnable() {
                                public void run() {
                                    finish();
                                }
                            });
                    }
                }
            });
    }

    @Override
    public String getCurrPage() {
        return currPage;
    }

    @Override
    public boolean hasDemo() {
        return false;
    }

    @Override
    public void startDemo() {
    }

    /**
     * Per-instance flag; only the first onShow of each activity resets the stored session data.
     */
    boolean firstShow = true;
    protected void onShow() {
        // After the first call, onShow does nothing while onShowCalled stays true.
        if (onShowCalled) {
            return;
        }
        onShowCalled = true;
        nativeToJS.handler.post(new Runnable() {
                public void run() {
                    // Skipped if another activity became current between posting and running.
                    if (PolyApplication.currentActivity != PlayBestActivity.this) {
                        return;
                    }
                    Locale current = Locale.getDefault();
                    DecimalFormatSymbols sym = new DecimalFormatSymbols(current);
                    String decimal_separator = Character.toString(sym.getDecimalSeparator());
                    String thousands_separator = Character.toString(sym.getGroupingSeparator());
                    String lang = current.getLanguage();
                    Context context = PolyApplication.currentActivity;
                    String appName = Utils.appShortName();
                    String appVersion = Utils.getAppVersion(context);
                    String modelName = Utils.getDeviceName();
                    String baseOS = android.os.Build.VERSION.RELEASE;
                    // osBuildId and threeLetterISO are always passed as empty strings.
                    String osBuildId = "";
                    String threeLetterISO = "";
                    String direction = Utils.isTextRTL() ? "rtl" : "ltr";
                    String fontClass = Utils.getFontClass();
                    // The eleven values are positional and must stay in this order to match
                    // setCultureData's arguments.
                    nativeToJS.eval(String.format("window.poly.users.setCultureData('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s')",
                                            decimal_separator, thousands_separator, lang, modelName, appName, appVersion, baseOS, osBuildId, threeLetterISO, direction, fontClass), webView);
                    nativeToJS.eval("window.poly && window.poly.onShow && window.poly.onShow()", webView);
                    if (firstShow) {
                        firstShow = false;
                        // Replaces the localStorage key 'sessionStorage' with an empty JSON
                        // object.
                        nativeToJS.eval("localStorage.setItem('sessionStorage', '{}')", webView);
                    }
                }
            });

    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String jsEscape(String value) {
        // A null input returns null, which String.format later prints as the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // escaped again: O'Neil becomes O\'Neil.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Called with each page the web app shows; onHomePage is reset first and set again only for
     * player-home.
     */
    protected void onShowPage(String pageName, boolean notSignedIn, String title, String vocabLevel, String listType, String listId, String upgradeHelp) {
        onHomePage = false;
        currPage = pageName;
        if (pageName.equals("player-home")) {
            onHomePage = true;
            if (intentUrl != null && intentUrl.length() != 0) {
                try {
                    Uri programUri = Uri.parse(intentUrl);
                    // intentUrl is cleared before the query is read, so a link is tried only once,
                    // even if parsing throws.
                    intentUrl = "";
                    // For "...?program=abc&episode=12" the page receives showProgram('abc', '12');
                    // a missing parameter arrives as 'null'.
                    final String program = jsEscape(programUri.getQueryParameter("program"));
                    final String episode = jsEscape(programUri.getQueryParameter("episode"));
                    nativeToJS.handler.post(new Runnable() {
                            public void run() {
                                nativeToJS.eval(String.format("window.poly.showProgram('%s', '%s')", program, episode), webView);
                            }
                        });
                } catch (Exception e) {
                }
            }
        } else if (pageName.equals("all-programs")) {
            onSearchPage = true;
        }
        // The grammar page always gets a fixed title, whatever title was passed in.
        if (currPage.equals("grammar")) {
            title = "Basic Swedish Grammar, by Eva Berglund";
        }
        // An empty title removes any existing title view; otherwise Utils.addTitleView supplies a
        // new one.
        if (title.length() == 0) {
            if (titleView != null) {
                ViewGroup parent = (ViewGroup) titleView.getParent();
                if (parent != null) {
                    parent.removeView(titleView);
                }
                titleView = null;
            }
        } else {
            titleView = Utils.addTitleView(this, title);
        }
        // These flags must be set before the action bar, buttons and menu are refreshed, because
        // all three read them.
        hasHelp = onHomePage || currPage.equals("vocab") || currPage.equals("profile") || currPage.equals("grammar");
        inWizard = currPage.endsWith("-wizard");
        updateActionBar();
        updateButtons();
        invalidateOptionsMenu();
        BGHelp.close();

	// Swiss builds only: the current language name is read from the page, or blank inside a
	// wizard, and setBrand then runs on the GUI thread.
	if (Utils.isSwiss()) {
	    nativeToJS.handler.post(new Runnable() {
                public void run() {
                    Utils.language = inWizard ? "" : nativeToJS.eval("(window.poly.users.getCurrentLanguage()||{}).name", webView);

                    PolyApplication.getGuiHandler().post(new Runnable() {
                        public void run() {
                            setBrand();
                        }
                    });
                }
            });
	}
    }

    /**
     * Leaving a page only clears its own flag; the new page's onShowPage sets the rest.
     */
    protected void onLeavePage(String pageName) {
        if (pageName.equals("player-home")) {
            onHomePage = false;
            updateActionBar();
            updateButtons();
        } else if (pageName.equals("all-programs")) {
            onSearchPage = false;
            updateButtons();
        }
    }

    /**
     * Runs on the GUI handler because it may be called from the JS thread.
     */
    protected void updateActionBar() {
        PolyApplication.getGuiHandler().post(new Runnable() {
                public void run() {
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar == null) {
                        return;
                    }
                    // isTopLevel is true on the home page and on the languages wizard, and there
                    // the up arrow is disabled; a program page shows it.
                    boolean isTopLevel = onHomePage;
                    if (!onHomePage && currPage.equals("settings-languages-wizard")) {
                        isTopLevel = true;
                    }

                    actionBar.setDisplayShowTitleEnabled(Utils.isSprakkraft());
                    // The home element is hidden only on the Sprakkraft home page.
                    actionBar.setDisplayShowHomeEnabled(!Utils.isSprakkraft() || !onHomePage);

                    actionBar.setHomeButtonEnabled(!isTopLevel);
                    actionBar.setDisplayHomeAsUpEnabled(!isTopLevel);

                    actionBar.setIcon(null);
                    setBrand();
                }
            });
    }

    /**
     * Touches views, so callers on other threads post it to the GUI handler; drawables are looked
     * up by name at run time.
     */
    private void updateButtons() {

        // The filled icon needs both the page flag and the tab flag: on the home page with
        // categoriesActive set, this gives home_player and categories_filled_player.
        String homeIconName = onHomePage && homeActive ? "home_filled_player" : "home_player";
        int homeIconId = getResources().getIdentifier(homeIconName, "drawable", getPackageName());
        homeBtn.setImageResource(homeIconId);

        String categoriesIconName = onHomePage && categoriesActive ? "categories_filled_player" : "categories_player";
        int categoriesIconId = getResources().getIdentifier(categoriesIconName, "drawable", getPackageName());
        categoriesBtn.setImageResource(categoriesIconId);
        categoriesBtn.setVisibility(Utils.isSprakkraft() ? View.VISIBLE : View.GONE);
        feedbackBtn.setVisibility(Utils.isSprakkraft() ? View.VISIBLE : View.GONE);

        String searchIconName = onSearchPage && searchActive ? "search_filled_player" : "search_player";
        int searchIconId = getResources().getIdentifier(searchIconName, "drawable", getPackageName());
        searchBtn.setImageResource(searchIconId);

        // The bottom toolbar appears only on home, program, all-programs and category pages.
        bottomToolbar.setVisibility(onHomePage ||
                                    currPage.equals("program") ||
                                    currPage.equals("all-programs") ||
                                    currPage.equals("category") ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the help list from the current flags: each entry gives an anchor view, whether it
     * applies, its text and, for web view entries, a key for an element in the page.
     */
    private void updateHelp() {
            // These menu views are looked up by id and may be null if the item is not laid out in
            // the action bar; the settings entry checks for this.
            ActionMenuItemView helpB = findViewById(R.id.action_help_player_best);
            ActionMenuItemView menuB = findViewById(R.id.action_menu_player_best);
            ActionMenuItemView settingsB = findViewById(R.id.action_settings_player_best);

            BGHelp.initWithInfos(new BGHelp.Info[] {
                    new BGHelp.Info(menuB,
                                    onHomePage,
                                    getResources().getString(R.string.Help_PlayBrowser_1),
                                    ""),
                        new BGHelp.Info(helpB,
                                        hasHelp,
                                        getResources().getString(R.string.Help_HTMLWizard_0),
                                        ""),
                        new BGHelp.Info(settingsB,
                                        onHomePage && settingsB != null,
                                        getResources().getString(R.string.Help_Settings),
                                        ""),
                        new BGHelp.Info(historyBtn,
                                        onHomePage,
                                        getResources().getString(R.string.Help_PlayBrowser_5),
                                        ""),
                        new BGHelp.Info(feedbackBtn,
                                        onHomePage && feedbackBtn.getVisibility() == View.VISIBLE,
                                        getResources().getString(R.string.Help_Support),
                                        ""),
                        new BGHelp.Info(categoriesBtn,
                                        onHomePage && categoriesBtn.getVisibility() == View.VISIBLE,
                                        getResources().getString(R.string.Help_Categories),
                                        ""),
                        new BGHelp.Info(webView,
                                        currPage.equals("profile"),
                                        getResources().getString(R.string.Help_HTMLWizard_2),
                                        "dashboard-points"),
                        new BGHelp.Info(webView,
                                        currPage.equals("profile"),
                                        getResources().getString(R.string.Help_LRC2_Profile_Level),
                                        "profile-level"),
                        new BGHelp.Info(webView,
                                        currPage.equals("vocab"),
                                        getResources().getString(R.string.Help_LRC2_Vocab),
                                        "vocab-level"),
                        new BGHelp.Info(webView,
                                        currPage.equals("grammar"),
                                        getResources().getString(R.string.Help_Grammar_1),
                                        "grammar-checkbox")
                        },
                "dashboard");
    }

    /**
     * Help callback. It always rebuilds the entries, and for "help-button" it opens the
     * recommended help once, tracked by PolyApplication.alreadyOpenedRecommended; it always
     * returns false.
     */
    public boolean showHelpFor(int index, String id, int showCount) {
        updateHelp();
        if (!id.equals("help-button")) {
            return false;
        }

        if  (!PolyApplication.alreadyOpenedRecommended) {
            updateHelp();
            BGHelp.showHelpAt(1, "recommended", 500);
            PolyApplication.alreadyOpenedRecommended = true;
        }

        return false;
    }
}
