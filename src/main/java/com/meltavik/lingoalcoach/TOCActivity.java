/*
 * Shows a book's chapters or bookmarks, passed in as JSON array strings, and lets the user pick
 * one to jump to. onCreate reads the intent extras, defaulting missing ones to "[]" or "".
 * onCreateOptionsMenu puts a two-button switcher into the action bar and calls switchTo(true).
 * switchTo turns the chosen array into a MatrixCursor for the list and stores it in jsonArr, which
 * the click listener reads back by row id. switchTo needs the buttons, which are only looked up in
 * onCreateOptionsMenu, so it must not run earlier.
 */
package com.meltavik.lingoalcoach;

import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TOCActivity extends BGActivity {
    private ToggleButton btnChapters;
    private ToggleButton btnBookmarks;
    private ListView listView;
    /**
     * Array behind the list now shown; each switchTo replaces it, and the click listener indexes
     * into it by row id.
     */
    private JSONArray jsonArr;
    /**
     * True shows the "toc" list and false the "bookmarks" list; a tap on either button flips it.
     */
    private boolean isChapters = true;
    private String toc = "[]";
    private String bookmarks = "[]";
    private String initialUrl = "";
    /**
     * Cursor position of the entry whose "value" equals initialUrl, or -1 for no match.
     */
    private int initialNum = -1;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toc);

        listView = findViewById(R.id.tocListView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getString returns null for an absent key, which the checks below replace with
            // defaults.
            toc = extras.getString("toc");
            bookmarks = extras.getString("bookmarks");
            initialUrl = extras.getString("currentUrl");
            if (toc == null) toc="[]";
            if (bookmarks == null) bookmarks="[]";
            if (initialUrl == null) initialUrl="";
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(null);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void switchTo(boolean isChapters) {
        ToggleButton btnSel = isChapters ? btnChapters : btnBookmarks;
        ToggleButton btnUnsel = isChapters ? btnBookmarks : btnChapters;
        // Dropping the toggle's drawable lets the plain colours show: the selected button gets
        // white with blue text, the other keeps no background and white text.
        btnSel.setBackground(null);
        btnSel.setBackgroundColor(Color.WHITE);
        btnSel.setTextColor(Color.parseColor("#4b87f5"));
        btnUnsel.setBackground(null);
        btnUnsel.setTextColor(Color.WHITE);

        // Page column for the current orientation, falling back to the other one if missing
        String pageKey = Utils.isLandscape() ? "pageX":"page";
        String otherPageKey = Utils.isLandscape() ? "page":"pageX";
        // SimpleCursorAdapter needs an "_id" column, and here it is also bound to the toc_line_id
        // view.
        String[] from = {"_id", "text",pageKey};
        int[] to = {R.id.toc_line_id, R.id.toc_line_name, R.id.toc_line_page};

        MatrixCursor cursor = new MatrixCursor(from);
        initialNum = -1;
        try {
            jsonArr = new JSONArray(isChapters ? toc : bookmarks);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject obj = jsonArr.getJSONObject(i);
                // An entry that throws here is logged and skipped, and the loop goes on; because
                // ids are array indices, later rows still map to the right objects.
                try {

                    // For example, in landscape pageKey is "pageX", and an entry holding only
                    // "page" still shows that value.
                    String page = obj.has(pageKey) ? obj.getString(pageKey) : obj.getString(otherPageKey);
                    // The row id is the array index, which maps a row back to jsonArr in the click
                    // handler.
                    cursor.addRow(new Object[]{Integer.toString(i),
                            obj.getString("text"),
                            page
                    });
                    String toc_url = obj.getString("value");
                    if (toc_url == null) toc_url="";
                    if (initialUrl.equals(toc_url)) {
                        // Only the row of the last entry whose "value" equals the URL passed in as
                        // "currentUrl" is remembered; it stays -1 when nothing matches, so no row
                        // is preselected.
                        initialNum = cursor.getCount() - 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.toc_list_item, cursor, from, to, 0);

        listView.setAdapter(adapter);
        // Only the chapter list gets the current entry preselected and scrolled to; in the
        // bookmark list initialNum is computed but not used.
        if (isChapters && initialNum != -1) {
            listView.setSelection(initialNum);
            listView.setItemChecked(initialNum, true);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The id comes from the "_id" column, so a row built from array index 3 has id
                    // 3 and reads jsonArr[3].
                    JSONObject obj = jsonArr.getJSONObject((int) id);
                    if (obj == null) return;
                    String url = obj.getString("value");
                    // The JavaScript call is stored only when the current activity is a
                    // BookActivity; either way this screen closes. For url ch2.html in chapter
                    // mode the string is window.poly.goto("ch2.html"), with JSONObject.quote
                    // adding the quotes and escaping.
                    if (PolyApplication.currentActivity instanceof BookActivity) {
                        BookActivity.gotoUrl = String.format("window.poly.%s(%s)", TOCActivity.this.isChapters ? "goto" : "gotoBookmark", JSONObject.quote(url));
                    }
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate(R.menu.menu_toc, menu);
        ActionBar bar = getSupportActionBar();
        if (bar == null) return true;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout switcher = (RelativeLayout) inflater.inflate(R.layout.toc_switcher, null);
        // FILL_PARENT in both directions lets the custom view take up the bar's free space, and
        // the RIGHT gravity pushes the buttons to its end.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
        switcher.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(switcher, lp);

        // The buttons live in the custom view, so findViewById can only find them after
        // setCustomView has attached it to the window.
        btnChapters = findViewById(R.id.toc_button_chapters);
        btnBookmarks = findViewById(R.id.toc_button_bookmarks);
        btnChapters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isChapters = !isChapters;
                switchTo(isChapters);
            }
        });
        btnBookmarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isChapters = !isChapters;
                switchTo(isChapters);
            }
        });
        // Starts in chapter mode, which matches the field's initial value of true.
        switchTo(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow acts like Back and closes the screen without setting gotoUrl.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
