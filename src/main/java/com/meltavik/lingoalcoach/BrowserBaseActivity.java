/*
 * Injects the app's scripts and stylesheets into web pages shown in the main WebView. When a page
 * finishes loading, onLoaded builds one javascript: URL that sets window.poly and then adds script
 * and link elements whose URLs carry the **injection** marker. onShouldInterceptRequest answers
 * those marker URLs with files from the app assets. Subclasses extend the injection through
 * moreScripts, moreCss, moreProperties and getCurrentArticleId.
 */
package com.meltavik.lingoalcoach;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Arrays;

/**
 * Base for activities whose WebView shows web pages; after a page has loaded,
 * the app's own scripts and stylesheets are injected into it from the assets.
 */
public class BrowserBaseActivity extends HTMLBaseActivity {
    @Override
    protected void onLoaded(WebView view, String url) {
        if (view != webView) {
            // only the main webview gets the injection
            return;
        }
        if (url.equals("about:blank")) {
            url = ""; // treated as "no page loaded"
        }
        if (url.length() == 0) {
            return;
        }
        // WebView.loadUrl has to be called on the UI thread, so building and injecting the script
        // is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // inject the scripts, then the stylesheets, served from the assets' www folder
                String[] scripts = {
                        "js/libs/jquery-1.9.0.min",
                        "js/libs/diff-match-patch",
                        "js/articles/content-script-start",
                        "js/users/const", "js/users/core", "js/users/localize", "js/users/users-new", "js/users/points", "js/reader/bridge",
                        "js/reader/labels", "js/reader/cloze", "js/reader/nlp", "js/reader/quiz",
                        "grammar/grammar",
                        "js/articles/content-script-end",
                };
                String[] ms = moreScripts();
                // Appends the subclass scripts after the 15 base entries. For example, two extra
                // scripts give 17 slots, and the copy fills slots 15 and 16, after
                // content-script-end.
                scripts = Arrays.copyOf(scripts, scripts.length + ms.length);
                System.arraycopy(ms, 0, scripts, scripts.length - ms.length, ms.length);

                // moreProperties() is spliced into the format pattern right after
                // currentArticleId. Its text must therefore start with a comma, and any % in it is
                // read as a format specifier. window.poly is assigned before any script element is
                // added.
                String js = String.format("javascript:(function() { " +
                        "var script; " +
                        "window.poly = { isAndroid: true, appName: '%s', currentArticleId: '%s'" +
                        moreProperties() +
                        "};", Utils.appShortName(), getCurrentArticleId());
                for (String script : scripts) {
                    // async=false makes dynamically added scripts run in the order they were
                    // inserted, so jQuery runs before the scripts that use it.
                    js += "var script=document.createElement('script'); " +
                            " script.setAttribute('type','text/javascript'); " +
                            " script.async = false; " +
                            " script.setAttribute('src', '**injection**" + "www/" + script + ".js'); " +
                            "document.body.appendChild(script); ";
                }
                String[] css = {
                        "css/article-knowledge",
                };
                String[] mc = moreCss();
                css = Arrays.copyOf(css, css.length + mc.length);
                System.arraycopy(mc, 0, css, css.length - mc.length, mc.length);

                for (String c : css) {
                    js += "var stylesheet=document.createElement('link'); " +
                            " stylesheet.rel = 'stylesheet'; " +
                            " stylesheet.type = 'text/css'; " +
                            " stylesheet.media = 'screen'; " +
                            " stylesheet.href = '**injection**" + "www/" + c + ".css'; " +
                            "document.getElementsByTagName('head')[0].appendChild(stylesheet); ";
                }
                js += "})();";
                // Loading a javascript: URL runs the code inside the current page instead of
                // navigating away.
                view.loadUrl(js);
            }
        });
    }

    /**
     * Extra script paths, relative to www and without the .js suffix. The base list has none.
     */
    protected String[] moreScripts() {
        return new String[0];
    }

    /**
     * Extra object-literal members for window.poly. Empty by default.
     */
    protected String moreProperties() {
        return "";
    }

    /**
     * Extra stylesheet paths, relative to www and without the .css suffix.
     */
    protected String[] moreCss() {
        return new String[0];
    }

    @Override
    public WebResourceResponse onShouldInterceptRequest(WebView view, String url) {
        try {
            // deliver js, css requests from internal assets
            if (url.contains("**injection**")) {
                String path = url.substring(url.indexOf("**injection**") + "**injection**".length());
                return new WebResourceResponse(url.contains(".css") ? "text/css" : "application/javascript", "utf-8",
                        getAssets().open(path));
            }
        } catch (Exception e) {
            // If opening the asset fails, the error is logged and null is returned.
            e.printStackTrace();
        }
        // Returning null lets the WebView load the request itself.
        return null;
    }

    /**
     * Value placed in window.poly.currentArticleId. Empty unless a subclass overrides it.
     */
    protected String getCurrentArticleId() {
        return "";
    }
}
