/*
 * Shows a menu page on the translucent web layout. Its action-bar menu has an icon and a sign-in
 * entry that depend on intent extras and on the sign-in state the page reports. onShowPage records
 * that state and rebuilds the options menu when the state flips. onCreateOptionsMenu then sets the
 * icon and the sign-in item in a task posted to the GUI handler.
 */
package com.meltavik.lingoalcoach;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class MenuActivity extends HTMLTranslucentActivity {
    boolean notSignedIn;
    boolean isMenuComm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) return;
        // Left false when there are no extras; true only for the "menu-comm.html" page.
        isMenuComm = extras.getString("url").contains("menu-comm.html");
    }

    @Override
    protected void onShowPage(String page, boolean notSignedIn, String pageTitle, String vocabLevel,
                              String listType, String listId, String upgradeHelp) {
        // Rebuilds the menu only on a change, so repeated reports of the same state do no work.
        if (notSignedIn != this.notSignedIn) invalidateOptionsMenu();
        this.notSignedIn = notSignedIn;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_menu, menu);
        // Runs as a posted task, not inline. The icon comes from the current activity's
        // "iconToShow" extra: "menu" picks v2_menu, and any other or missing value picks v2_more.
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                String iconToShow = PolyApplication.currentActivity.getIntent().getStringExtra("iconToShow");
                if (iconToShow == null) iconToShow = "";
                MenuItem item = menu.findItem(R.id.action_menu);
                switch (iconToShow) {
                    case "menu": item.setIcon(R.drawable.v2_menu); break;
                    default: item.setIcon(R.drawable.v2_more); break;
                }
                MenuItem signItem = menu.findItem(R.id.action_signin);
                // The sign-in item is only ever made visible here, and only on the menu-comm page
                // while signed out.
                if (isMenuComm && notSignedIn)
                    signItem.setVisible(true);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.action_menu:
                onBackPressed();
                return true;
            case R.id.action_signin:
                if (!blocked(1000)) {
                    // Asks the home page's script to open settings and then start sign-in once
                    // settings are open.
                    String script =
                            "window.poly.menu.openSettings(function() { window.poly.signIn() })";
                    JSToNative.evalInHomeBase(script);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
