package com.meltavik.lingoalcoach;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Plays the web page's part, since a WebView runs no JavaScript here: every URL a web view loads
 * is recorded, and each NativeToJS.eval is answered through the page's bridge, as the page would.
 */
public class Page {
    private static final String EVAL_START = "javascript:var poly_Flag=false;try{native.retVal(";
    private static final String EVAL_END = ");poly_Flag=true;}finally{if(!poly_Flag){native.retVal('');}}";

    /** Records each loaded URL, javascript: ones too, in the order they are loaded. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<Object[]> loaded = Collections.synchronizedList(new ArrayList<Object[]>());
        @RealObject
        private WebView webView;

        @Implementation
        protected void loadUrl(String url, java.util.Map<String, String> additionalHttpHeaders) {
            loaded.add(new Object[]{webView, url});
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    private int seen;
    /** The expressions the native code evaluated in the page, in order. */
    public final List<String> evaluated = new ArrayList<>();
    /** The other javascript: URLs native code loaded. */
    public final List<String> scripts = new ArrayList<>();

    public Page() {
        seen = RecordingWebView.loaded.size();
    }

    /**
     * Runs the main looper and answers each eval with answers(expression) until nothing new
     * happens for a while.
     */
    public Page play(Function<String, String> answers) {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 500) {
            // The clock moves on with the page, so that delayed work runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            while (seen < RecordingWebView.loaded.size()) {
                Object[] load = RecordingWebView.loaded.get(seen++);
                String url = (String) load[1];
                quietSince = System.currentTimeMillis();
                if (url.startsWith(EVAL_START) && url.endsWith(EVAL_END)) {
                    String expression = url.substring(EVAL_START.length(), url.length() - EVAL_END.length());
                    evaluated.add(expression);
                    AppTestBase.bridge((WebView) load[0]).retVal(answers.apply(expression));
                } else if (url.startsWith("javascript:")) {
                    scripts.add(url);
                }
            }
            // Quiet only counts while the NativeToJS thread waits.
            if (PolyApplication.mainNativeToJS.getState() == Thread.State.RUNNABLE)
                quietSince = System.currentTimeMillis();
            sleep(5);
        }
        return this;
    }

    /** Answers every eval with the empty string, as a page without the called function does. */
    public Page play() {
        return play(expression -> "");
    }

    /** The page the web view loaded finishes loading, and plays along. */
    public Page load(WebView webView, Function<String, String> answers) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, webView.getUrl(), null);
        client.onPageFinished(webView, webView.getUrl());
        return play(answers);
    }

    /** The page is ready (window.poly.users exists) and answers other evals with "". */
    public static String ready(String expression) {
        return expression.contains("window.poly.users ?") ? "true" : "";
    }

    public boolean evaluated(String part) {
        for (String expression : evaluated)
            if (expression.contains(part)) return true;
        return false;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
