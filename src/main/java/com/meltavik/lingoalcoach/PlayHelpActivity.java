/*
 * Hosts a web support form. The first page load installs a minimal window.poly object marking the
 * host as Android. Any later load is treated as the form's reply: its body text is read, the
 * screen is closed, and a sent message is shown when the text begins with the thank-you phrase.
 */
package com.meltavik.lingoalcoach;

import android.view.Menu;
import android.webkit.WebView;

public class PlayHelpActivity extends HTMLContentActivity {
    /**
     * False until the first onLoaded completes; every later load counts as a reply.
     */
    private boolean isOpen;
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onLoaded(WebView view, String url) {
        super.onLoaded(view, url);
        if (isOpen) {
            nativeToJS.handler.post(new Runnable() {
                    public void run() {
                        final String res = nativeToJS.eval("document.body.textContent", webView);
                        PolyApplication.getGuiHandler().post(new Runnable() {
                                public void run() {
                                    onBackPressed();
                                    // The toast is posted again, so it is shown after the back
                                    // press has been handled.
                                    if (res.startsWith("Thank you")) {
                                        PolyApplication.getGuiHandler().post(new Runnable() {
                                                public void run() {
                                                    Utils.showToast(getResources().getString(R.string.Message_Support_Message_Sent), true, false);
                                                }
                                            });
                                    }
                                }
                            });
                    }
                });
        } else {
            nativeToJS.handler.post(new Runnable() {
                    public void run() {
                        nativeToJS.eval("window.poly={isAndroid:true}", webView);
                    }
                });
        }
        isOpen = true;
    }

    protected void onResume() {
        super.onResume();
        // Reports a fixed screen-state name to the analytics helper on every resume.
        Adobe.trackState("svtplay.se:ovrigt:ovrigt:sprakplay-support", "interaktivt:support", "");
    }
}
