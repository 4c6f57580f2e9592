/*
 * The home screen of this flavour: the web app's start page, as the player home shows it. Screens
 * that bring HomeActivity to the front leave an expression in deferredExp; it is evaluated in the
 * home page when that shows again.
 */
package com.meltavik.lingoalcoach;

import android.os.Bundle;

public class HomeBaseActivity extends PlayBestActivity {
    public static SpotifyApiHost spotifyApiHost;
    /**
     * Evaluated in the home page when it shows, then cleared.
     */
    public static String deferredExp = "";
    public static Runnable cancelPostToast;
    public static boolean returnedFromOther;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The grammar and dictionary-info screens built on this are not the home.
        if (this instanceof HomeActivity)
            PolyApplication.mainWebView = homeWebView = webView;
    }

    @Override
    protected void onShow() {
        super.onShow();
        if (!(this instanceof HomeActivity) || deferredExp.length() == 0)
            return;
        final String expression = deferredExp;
        deferredExp = "";
        nativeToJS.handler.post(new Runnable() {
            public void run() {
                nativeToJS.eval(expression, webView);
            }
        });
    }
}
