/*
 * Reuses the player screen for grammar content on a white background, adding an optional path from
 * the intent extras to the start URL.
 */
package com.meltavik.lingoalcoach;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

public class PlayGrammarActivity extends PlayBestActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout htmlContentLayout = findViewById(R.id.htmlContentLayout);
        htmlContentLayout.setBackgroundColor(Color.WHITE);
    }

    /**
     * Called from the base onCreate before the page loads: openPath "verbs" appends "&path=verbs"
     * after any Swiss or Finn parameters, and a missing value leaves them unchanged.
     */
    @Override
    protected String getMoreUrlParams(Bundle extras) {
        String ret = super.getMoreUrlParams(extras);

        if (extras == null) {
            return ret;
        }
        String openPath = extras.getString("openPath");
        if (openPath == null) {
            return ret;
        }
        return ret + String.format("&path=%s", openPath);
    }
}
