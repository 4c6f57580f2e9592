package com.meltavik.lingoalcoach;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.ActionMenuItemView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

public class WebDictActivity
        extends HTMLBaseActivity
{
    /**
     * Stores the language pair in static fields, which the setup page URL reads later, then starts
     * this activity from PolyApplication.currentActivity with the word and part of speech as
     * extras.
     */
    public static void openWebDict(String srcWord, String srcPos, String lang2_, String lang1_)
    {
        l2 = lang2_;
        l1 = lang1_;

        Intent intent = new Intent(PolyApplication.currentActivity.getApplicationContext(), WebDictActivity.class);
        intent.putExtra("srcWord", srcWord);
        intent.putExtra("srcPos", srcPos);

        PolyApplication.currentActivity.startActivity(intent);
    }

    View rootLayout;

    LinearLayout webViewContainer0, webViewContainer1,
            editLayout0, editLayout1;
    EditText translEdit, urlEdit0, urlEdit1;
    ImageButton prevBtn0, prevBtn1;
    Button saveBtn;
    View separatorLayoutWebDict;

    String  srcWord,
            srcPos;
    /**
     * Either 1 or 2, fixed in onCreate; it decides how many panes are hidden, restored and put
     * into edit mode.
     */
    int viewCount;

    /**
     * Indexed by pane number. An empty URL makes openDict show the setup page instead, and an
     * empty source id makes onLoaded skip script injection.
     */
    String[]
            urls = new String[] { "", "" },
            sourceTextIds = new String[] { "", "" };

    /**
     * Toggled by the edit action in the menu; true while the panes show the setup page.
     */
    boolean editMode = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before selectLayout, which reads it to hide the second pane and to limit restoring.
        viewCount = Utils.isSmallScreen() ? 1 : 2;

        // Must come before selectLayout, which schedules restoreSettings; the separator listener
        // schedules saveSettings.
        initRunnables();

        Bundle extras = getIntent().getExtras();
        // Without extras the method returns here, before any layout is chosen.
        if (extras == null)
            return;

        srcWord     = extras.getString("srcWord");
        // A missing word becomes empty, so the replace and encode calls below never see null.
        if (srcWord == null)
            srcWord = "";

        // Multiple word entries are separated by '\\' (optionally preceded by '+'); only the first is used.
        srcWord     = srcWord.replace("+\\", "\\").split("\\\\")[0];

        // May stay null; it is only copied into fromWebDictSrcPos on save.
        srcPos      = extras.getString("srcPos");

        // Loaded once per activity instance and reused for every dictionary page load.
        if (browserScript.length() == 0)
            browserScript = Utils.readAsset(getAssets(), "www/js/reader/web-dict.js");

        selectLayout(getResources().getConfiguration().orientation);

        Utils.addTitleView(this, getResources().getString(R.string.Title_WebDictionaries));
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // onLoaded and the polling runnable both check this flag and stop once the activity has
        // stopped.
        isOpen = true;

        PolyApplication.getGuiHandler().post(new Runnable()  {
            public void run()  {
                updateHelp();
                BGHelp.showHelpAt(0, "web-dict", 3);
            }});

        // Results are cleared on each start; only the save button fills all three, while onClose
        // sets fromWebDictOrig in both cases.
        fromWebDictOrig     = "";
        fromWebDictTransl   = "";
        fromWebDictSrcPos   = "";
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Stops any pending poll for the setup field so it does not keep rescheduling itself.
        if (lookForSourceId != null)
            nativeToJS.handler.removeCallbacks(lookForSourceId);

        isOpen = false;
    }

    /**
     * Also called on rotation, so every view field is looked up again from the new layout. An
     * orientation that is neither landscape nor portrait keeps the current content view.
     */
    private void selectLayout(int orientation)
    {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            setContentView(R.layout.activity_web_dict_landscape);
        else
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            setContentView(R.layout.activity_web_dict_portrait);

        webViews = new PolyWebView[2];
        webViews[0] = findViewById(R.id.webViewWebDict0);
        webViews[1] = findViewById(R.id.webViewWebDict1);

        webViewContainer0 = findViewById(R.id.webViewLayoutWebDict0);
        webViewContainer1 = findViewById(R.id.webViewLayoutWebDict1);

        editLayout0 = findViewById(R.id.editLayoutWebDict0);
        editLayout1 = findViewById(R.id.editLayoutWebDict1);

        urlEdit0 = findViewById(R.id.urlEditWebDict0);
        urlEdit1 = findViewById(R.id.urlEditWebDict1);

        prevBtn0 = findViewById(R.id.prevBtnWebDict0);
        prevBtn1 = findViewById(R.id.prevBtnWebDict1);

        saveBtn = findViewById(R.id.saveWebDict);

        super.afterCreate();

        translEdit = findViewById(R.id.translationWebDict);
        rootLayout = findViewById(R.id.layoutWebDict);

        separatorLayoutWebDict = findViewById(R.id.separatorLayoutWebDict);

        // Dragging the separator resizes the first pane. ACTION_DOWN records the touch point and
        // returns true so the move events that follow reach this listener. Each move adds the
        // offset to the first pane's current size along the split axis; for example, height 600,
        // down at y 10 and a move to y 40 give 630.
        separatorLayoutWebDict.setOnTouchListener(new View.OnTouchListener()
        {
            float x, y;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    x   = event.getX();
                    y   = event.getY();

                    return true;

                case MotionEvent.ACTION_MOVE:
                    int newPosition;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                        newPosition = webViewContainer0.getHeight() + Math.round(event.getY() - y);
                    }
                    else
                        newPosition = webViewContainer0.getWidth()  + Math.round(event.getX() - x);

                    setPosition(newPosition);

                    // Debounces saving: every move cancels the pending save, so it runs only once
                    // a second has passed without a move.
                    nativeToJS.handler.removeCallbacks(saveSettings);
                    nativeToJS.handler.postDelayed(saveSettings, 1000);

                    break;
                }
                return false;
            }});

        wireEditUrl(urlEdit0, 0);
        wireEditUrl(urlEdit1, 1);

        wirePrevButton(prevBtn0, 0);
        wirePrevButton(prevBtn1, 1);

        wireSaveButton();

        // viewCount is fixed in onCreate, but each layout brings new views, so hiding and sizes
        // are redone here for every layout (a rotation included).
        if (viewCount == 1)
        {
            webViewContainer1.setVisibility(View.GONE);
            separatorLayoutWebDict.setVisibility(View.GONE);
        }

        if (Utils.isSmallScreen())
        {
            translEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            urlEdit0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            urlEdit1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        }

        saveBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        // Restoring is queued behind the current GUI work and then handed to nativeToJS.handler,
        // the thread that also runs saveSettings.
        PolyApplication.getGuiHandler().post(new Runnable()  {
            public void run()
            {
                nativeToJS.handler.post(restoreSettings);
            }});
    }

    private void wireEditUrl(EditText edit, int num)
    {
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener()  {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                    return;

                String  url = edit.getText().toString().trim();

                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;

                webViews[num].loadUrl(url);
            }});
    }

    /**
     * Goes back only within the pane the button belongs to, and only when that pane has history.
     */
    private void wirePrevButton(ImageButton prevBtn, int num)
    {
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webViews[num].canGoBack())
                    webViews[num].goBack();
            }});
    }

    private void wireSaveButton()
    {
        // blocked(1000) is checked when the button is clicked, so a second click within a second
        // does nothing.
        saveBtn.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View view)
            {
                if (blocked(1000))
                    return;

                // The trimmed translation is stored together with the word and part of speech;
                // onClose(true) then logs the close as saved.
                fromWebDictOrig     = srcWord;
                fromWebDictTransl   = translEdit.getText().toString().trim();
                fromWebDictSrcPos   = srcPos;

                onClose(true);

                WebDictActivity.this.finish();
            }});
    }

    /**
     * Sets the first pane's size along the split axis, clamped to leave at least 100dp on each
     * side. For example, with 2 px per dp and an axis of 1000 px, 900 becomes 800. The upper clamp
     * runs last, so it wins when the axis is shorter than 200dp.
     */
    private void setPosition(int newPosition)
    {
        if (viewCount == 1)
            return;

        int orientation = getResources().getConfiguration().orientation,
                axisLength = orientation == Configuration.ORIENTATION_PORTRAIT ? rootLayout.getHeight()
                        : rootLayout.getWidth();

        float   oneDp   = Utils.dpToPx(1),
                sepSide = Utils.dpToPx(10);

        if (newPosition < Math.round(oneDp * 100))
            newPosition = Math.round(oneDp * 100);

        if (newPosition > axisLength - Math.round(oneDp * 100))
            newPosition = axisLength - Math.round(oneDp * 100);

        LinearLayout.LayoutParams params;

        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newPosition);

            // The separator is placed 10dp before the boundary.
            separatorLayoutWebDict.setY(newPosition - sepSide);
        }
        else
        {
            params = new LinearLayout.LayoutParams(newPosition, ViewGroup.LayoutParams.MATCH_PARENT);

            separatorLayoutWebDict.setX(newPosition - sepSide);
        }

        webViewContainer0.setLayoutParams(params);
    }

    /**
     * Half of the root layout's height in portrait or width otherwise; this is 0 while the root
     * has not been laid out.
     */
    private int getDefaultPosition()
    {
        int orientation = getResources().getConfiguration().orientation;

        int axisLength = orientation == Configuration.ORIENTATION_PORTRAIT ?  rootLayout.getHeight()
                : rootLayout.getWidth();

        return axisLength / 2;
    }

    private void openWebViewForEdit(int num)
    {
        // Clearing both entries makes onLoaded treat the pages that follow as setup pages and poll
        // them for the marker field.
        urls[num]           = "";
        sourceTextIds[num]  = "";

        if (num == 0)
            editLayout0.setVisibility(View.VISIBLE);
        else
            editLayout1.setVisibility(View.VISIBLE);

        // The local setup page gets the language pair from the static l1 and l2 as query
        // parameters.
        webViews[num].loadUrl(String.format("file:///android_asset/www/web-dict-setup.html?l1=%s&l2=%s",
                l1, l2));
    }

    /**
     * Contents of web-dict.js, run in each dictionary page after the query globals are set.
     */
    String browserScript = "";


    @Override
    protected boolean onShouldOverrideUrlLoading(WebView view, String url)
    {
        // Handles commands from the setup page. The decoded link is split on '|': index 1 is the
        // command, 2 the URL template and 3 an optional source id. A decoding failure is only
        // logged, and the raw string is split instead.
        if (url.startsWith("poly://"))
        {
            try
            {
                url = URLDecoder.decode(url, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            String[] cmdStrs = url.split("\\|");

            // Fewer than three parts is consumed without loading anything.
            if (cmdStrs.length < 3)
                return true;

            String command = cmdStrs[1];

            if (command.equals("openWebDict"))
            {
                // The pane is chosen by the WebView that raised the link.
                int num = view == webViews[0] ? 0 : 1;

                urls[num] = cmdStrs[2];
                sourceTextIds[num] = cmdStrs.length > 3 ? cmdStrs[3] : "";

                openDict(num, urls[num], sourceTextIds[num]);

                // The new choice is saved at once, so leaving edit mode restores it.
                nativeToJS.handler.post(saveSettings);

                return true;
            }
        }

        // Non-poly links, and poly links with other commands, load normally.
        return false;
    }

    /**
     * A null or empty URL switches the pane to setup. Otherwise every "<word>" in the template is
     * replaced by the UTF-8 URL-encoded word, where spaces become '+', and the page is loaded.
     * Encoding errors are only logged.
     */
    private void openDict(int num, String url, String sourceId)
    {
        if (url == null || url.length() == 0)
        {
            openWebViewForEdit(num);

            return;
        }

        try
        {
            if (num == 0)
                editLayout0.setVisibility(View.GONE);
            else
                editLayout1.setVisibility(View.GONE);

            String  urlHere = url.replace("<word>", URLEncoder.encode(srcWord, "UTF-8"));

            webViews[num].loadUrl(urlHere);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLoaded(final WebView webView_, final String url)
    {
        if (!isOpen)
            return;

        // Any view that is not the first pane counts as pane 1.
        final int num = (webView_ == webViews[0]) ? 0 : 1;

        // Local pages such as the setup page get neither injection nor polling.
        if (url.startsWith("file://"))
            return;

        if (urls[num].length() != 0)
        {
            // Single quotes are removed because both values go into single-quoted JavaScript
            // literals. An empty id after trimming means nothing is injected.
            final String srcWordHere = srcWord.replace("'", ""),
                        sourceIdHere = sourceTextIds[num].replace("'", "").trim();
            if (sourceIdHere.length() == 0)
                return;

            // Sets the query word and id as page globals, runs the dictionary script, then calls
            // setQueryText with true for the first pane and false for the second.
            final String  js = String.format(
                    "window.poly_queryText='%s';" +
                    "window.poly_queryId='%s';" +
                    "%s;" +
                    "window.poly.setQueryText(%s)",
                        Utils.escape(srcWordHere),
                        Utils.escape(sourceIdHere),
                        browserScript,
                        num == 0 ? "true" : "false");

            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    webView_.loadUrl("javascript:" + js);
                }
            });

            return;
        }

        //
        // Setup mode: poll the page for the input field holding 'lingoal'
        //
        if (num == 0)
            urlEdit0.setText(webView_.getUrl());
        else
            urlEdit1.setText(webView_.getUrl());

        lookForSourceId = new Runnable()
        {
            public void run()
            {
                if (!isOpen)
                    return;

                // The script searches input elements first, then textareas, for a value equal to
                // "lingoal" ignoring case. It returns the id of that element or of its nearest
                // ancestor with an id. It returns '?' when another field in the same list shares
                // that id, and '' when nothing matches or no id is found.
                String  sourceId = nativeToJS.eval("(function () {" +
                                "  function nearestId(x) {" +
                                "    for (var y = x; y != null; y = y.parentElement) {" +
                                "      if (y.id) return y.id;" +
                                "    }" +
                                "    return '';" +
                                "  }" +
                                "  function lookIn(arr) {" +
                                "    if (!arr) return '';" +
                                "    for (var i = 0; i < arr.length; i++) {" +
                                "      var elem = arr[i];" +
                                "      if (elem.value.toLowerCase() == 'lingoal') {" +
                                "        var id = nearestId(elem);" +
                                "        for (var j = 0; j < arr.length; j++) {" +
                                "          if (j != i && nearestId(arr[j]) == id) return '?';" +
                                "        }" +
                                "        return id;" +
                                "      }" +
                                "    }" +
                                "    return '';" +
                                "  }" +
                                "  var elems = document.getElementsByTagName('input')," +
                                "      id = lookIn(elems);" +
                                "  if (id) return id;" +
                                "  elems = document.getElementsByTagName('textarea');" +
                                "  return lookIn(elems);" +
                                "})()",
                        webView_);

                if (sourceId.length() != 0)
                {
                    // An ambiguous id, or a quote in the URL or id, ends polling with an error
                    // alert; no retry is scheduled.
                    if (sourceId.equals("?") || url.contains("'") || sourceId.contains("'"))
                    {
                        Utils.simpleAlert(getResources().getString(R.string.WebDictSetup_Error_CantUse));
                        return;
                    }

                    // The URL is the one loaded when this poll began, not the current address.
                    urls[num] = url;
                    sourceTextIds[num] = sourceId;

                    PolyApplication.getGuiHandler().post(new Runnable()  {
                        public void run()  {
                            // Reopening through openDict hides the edit row and reloads the page
                            // as a dictionary page with the real word.
                            openDict(num, urls[num], sourceTextIds[num]);
                        }});

                    nativeToJS.handler.post(saveSettings);

                    Utils.simpleAlert(getResources().getString(R.string.WebDictSetup_Success));
                }
                else
                {
                    // No match yet, so it checks again in 500 ms until a match, an error, or the
                    // activity stopping.
                    nativeToJS.handler.postDelayed(lookForSourceId, 500);
                }}};
        nativeToJS.handler.post(lookForSourceId);
    }

    /**
     * True between onStart and onStop.
     */
    boolean isOpen = false;
    Runnable lookForSourceId, saveSettings, restoreSettings;

    private void initRunnables()
    {
        // Stores the first pane's size under a key for the current orientation, and both panes'
        // entries under the keys suffixed 0 and 1. Locale.US keeps the digits in the keys ASCII.
        // Both panes are written, even on small screens.
        saveSettings = new Runnable()
        {
            public void run()
            {
                int pos;
                String orientation;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    pos = webViewContainer0.getHeight();

                    orientation = "portrait";
                }
                else
                {
                    pos = webViewContainer0.getWidth();

                    orientation = "landscape";
                }

                SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();

                String k = String.format("webDict-pos-%s", orientation);
                editor.putString(k, Integer.toString(pos));

                for (int n = 0; n < 2; ++n)
                {
                    k = String.format(Locale.US, "webDict-url-%d", n);
                    editor.putString(k, urls[n]);

                    k = String.format(Locale.US, "webDict-sourceTextId-%d", n);
                    editor.putString(k, sourceTextIds[n]);
                }

                editor.apply();
            }};

        // Reads the saved position for the current orientation; a missing or unparsable value, or
        // a saved 0, falls back to half the axis. Only the first viewCount panes are reloaded; on
        // a small screen pane 1 keeps its values in memory. The resizing and page loads are then
        // posted back to the GUI handler.
        restoreSettings = new Runnable()  {
            public void run()  {
                String orientation;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    orientation = "portrait";
                else
                    orientation = "landscape";

                SharedPreferences   prefs = getPreferences(MODE_PRIVATE);

                String  k = String.format("webDict-pos-%s", orientation),
                        sPos = prefs.getString(k, "");
                int     pos = 0;

                try
                {
                    pos = Integer.parseInt(sPos);
                }
                catch (NumberFormatException e)
                {
                }

                if (pos == 0)
                    pos = getDefaultPosition();

                for (int n = 0; n < viewCount; ++n)
                {
                    k = String.format(Locale.US, "webDict-url-%d", n);
                    urls[n] = prefs.getString(k, "");

                    k = String.format(Locale.US, "webDict-sourceTextId-%d", n);
                    sourceTextIds[n] = prefs.getString(k, "");
                }

                final int posHere = pos;

                PolyApplication.getGuiHandler().post(new Runnable()  {
                    public void run()  {
                        setPosition(posHere);

                        for (int n = 0; n < viewCount; ++n)
                            openDict(n, urls[n], sourceTextIds[n]);
                }});}};
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The layout is rebuilt for the new orientation, and selectLayout schedules a restore, so
        // both panes reload their saved pages.
        selectLayout(newConfig.orientation);
    }

    @Override
    public void onBackPressed()
    {
        // Closing without saving logs "no" and sets DictPopupWindow.willOpen.
        onClose(false);
        super.onBackPressed();
    }

    /**
     * Logs how many panes have a URL: both, one or none. For example, urls {"x", ""} gives "one".
     * Both paths set fromWebDictOrig to the word and raise HomeBaseActivity.returnedFromOther.
     */
    private void onClose(boolean save)
    {
        boolean dict1Empty = urls[0].length() == 0,
                dict2Empty = urls[1].length() == 0;
        String  dicts = dict1Empty == false && dict2Empty == false ? "both"
                : dict1Empty && dict2Empty ? "none"
                : "one";

        JSToNative.logEventWithParams("CloseWebDictionary",
                new String[] {
                    "setUp",
                    "saved" },
                new String[] {
                    dicts,
                    save ? "yes" : "no" });

        if (!save)
            DictPopupWindow.willOpen = true;

        fromWebDictOrig = srcWord;

        HomeBaseActivity.returnedFromOther = true;
    }

    ActionMenuItemView btnEdit;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web_dict, menu);

        // Fetch the edit button after a pause, once the menu item views exist.
        PolyApplication.getGuiHandler().post(new Runnable()  {
            public void run()  {
                    btnEdit = findViewById(R.id.action_editWebDict);

                    if (Utils.isPlayer())
                    {
                        menu.findItem(R.id.action_editWebDict).setIcon(R.drawable.edit_button_player);
                        menu.findItem(R.id.action_help_webDict).setIcon(R.drawable.help_player);
                    }}});

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id)
        {
        case android.R.id.home:
            onBackPressed();

            return true;

        // Leaving edit mode brings the icon back and reruns restoreSettings, which reloads the
        // saved entries. Entering it clears the icon and puts each visible pane on the setup page.
        case R.id.action_editWebDict:
            if (editMode)
            {
                editMode = false;

                btnEdit.setIcon(ContextCompat.getDrawable(this, Utils.isPlayer() ? R.drawable.edit_button_player
                        : R.drawable.v2_edit_button));

                nativeToJS.handler.post(restoreSettings);
            }
            else
            {
                editMode = true;
                btnEdit.setIcon(null);

                openWebViewForEdit(0);
                if (viewCount == 2)
                    openWebViewForEdit(1);
            }

            return true;

        case R.id.action_help_webDict:
            updateHelp();
            BGHelp.showFirstHelp();

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers a single help entry, anchored at the translation field and shown from onStart and
     * from the help action.
     */
    private void updateHelp()
    {
        BGHelp.Info info = new BGHelp.Info(translEdit, true, getResources().getString(R.string.Help_WebDict_0), "");

        BGHelp.initWithInfos(new BGHelp.Info[] { info }, "");
    }

    /**
     * Language codes, set only by openWebDict and read when building the setup page URL.
     */
    static String l1 = "", l2 = "";
}
