/*
 * Shows a dictionary entry in the web app on a white background. The lemma, part of speech, word
 * form and grade come from the intent extras and are appended to the dict-info start URL. Back
 * pops views inside the page, and the activity finishes only when the page reports that nothing is
 * left to close.
 */
package com.meltavik.lingoalcoach;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.Locale;

public class PlayDictInfoActivity extends HTMLContentActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout htmlContentLayout = findViewById(R.id.htmlContentLayout);
        htmlContentLayout.setBackgroundColor(Color.WHITE);

        Bundle extras = getIntent().getExtras();

        String lemma = extras.getString("lemma", "");
        String pos = extras.getString("pos", "");
        String wordForm = extras.getString("wordForm", "");
        int grade = extras.getInt("grade");

        url = "file:///android_asset/www/ionic2/www/index.html?start=dict-info";
        // Locale.US keeps the grade in ASCII digits; lemma "hus", pos "nn", grade 2 and word
        // "husen" give "&lemma=hus&pos=nn&grade=2&word=husen".
        url +=  String.format(Locale.US, "&lemma=%s&pos=%s&grade=%d&word=%s",
                Uri.encode(lemma, ":"), Uri.encode(pos), grade, Uri.encode(wordForm));
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        nativeToJS.handler.post(new Runnable() {
                public void run() {
                    // eval runs on the handler thread, so finish is posted back to the GUI
                    // handler.
                    if (nativeToJS.eval("window.poly.popView()", webView).equals("close")) {
                        PolyApplication.getGuiHandler().post(new Runnable() {
                                public void run() {
                                    finish();
                                }
                            });
                    }
                }
            });
    }
}
