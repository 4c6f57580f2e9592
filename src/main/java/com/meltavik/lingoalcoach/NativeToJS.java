/*
 * Runs JavaScript in registered WebViews and hands the result back to the calling thread.
 * prepareHost exposes a JSToNative object to a page as "native". eval loads a javascript: URL on
 * the UI thread whose script passes its value to native.retVal, then blocks on jsReturnValueLock
 * until setRetVal stores the value, interrupt releases it with "", or ten seconds pass. Only one
 * eval runs at a time, and currentHost marks the WebView being waited on so removeHost can release
 * the wait. run makes this a looper thread, and handler stays null until run has executed.
 */
package com.meltavik.lingoalcoach;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

/**
 * handles calls from native to JS
 */
public class NativeToJS extends Thread {
    private final boolean WAIT_FOR_RESULT_FOREVER_FOR_DEBUG = false;

    public Handler handler;
    private String retVal = "";

    /**
     * Handshake flag guarded by jsReturnValueLock: setRetVal or interrupt sets it, and the waiter
     * clears it when it takes retVal.
     */
    private boolean retValReady = false;
    private final Object jsReturnValueLock = new Object();

    private Set<WebView> webViews = new HashSet<>();
    /**
     * True only while eval's loadUrl call is running on the UI thread.
     */
    public boolean internalChange = false;

    private WebView currentHost;

    public NativeToJS() {}

    public void run() {
        Looper.prepare();
        handler = new NativeToJSHandler(this);
        Looper.loop();
    }

    public JSToNative prepareHost(WebView webView) {
        JSToNative result = new JSToNative(this, webView);
        webView.addJavascriptInterface(result, "native");
        webViews.add(webView);
        return result;
    }

    public void removeHost(WebView webView) {
        if (webView == null) return;
        webViews.remove(webView);
        if (currentHost == null) return;
        interrupt(webView);
    }

    public synchronized String eval(String expression, final WebView webView) {
        // An unregistered WebView gets "" at once, without touching the UI thread.
        if (!webViews.contains(webView)) return "";
        synchronized (jsReturnValueLock) {
            retVal = "";
            retValReady = false;
        }
        if (expression == null || expression.length() == 0) expression = "''";
        currentHost = webView;

        final String expr = expression;

        PolyApplication.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PolyApplication.lastExpression = expr;
                if (webView == null) return;
                if (!webViews.contains(webView)) return;
                try {
                    internalChange = true;
                    // If the expression throws, the finally block still sends '' so the waiter
                    // returns instead of timing out.
                    webView.loadUrl("javascript:var poly_Flag=false;try{native.retVal(" + expr +
                            ");poly_Flag=true;}finally{if(!poly_Flag){native.retVal('');}}");
                } finally {
                    internalChange = false;
                }
            }
        });

        String result = waitForJsReturnValue(10000, expression);
        PolyApplication.lastExpression = "";

        return result;
    }

    private String waitForJsReturnValue(int timeoutMillis, String expression) {
        long start = System.currentTimeMillis();
        // Re-checks the flag after each wake-up and waits only for the time left: with a 10000 ms
        // limit, a wake-up at 4000 ms waits at most 6000 ms more.
        while (System.currentTimeMillis() - start <= timeoutMillis) {
            synchronized (jsReturnValueLock) {
                if (retValReady) {
                    retValReady = false;
                    currentHost = null;
                    return retVal;
                }

                long remaining = timeoutMillis - (System.currentTimeMillis() - start);
                if (remaining > 0) {
                    try {
                        jsReturnValueLock.wait(remaining);
                    } catch (InterruptedException e) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        currentHost = null;
        Log.e("poly", "Gave up after waiting " + timeoutMillis / 1000 + " sec for return value for: " + expression);
        return "";
    }

    public void callback(String callbackId, String result, WebView webView) {
        if (result == null) result = "";
        // Backslashes are doubled first so the backslashes added later for quotes and line breaks
        // are not doubled again; it's becomes it\'s inside the single-quoted argument.
        result = result.replace("\\", "\\\\");
        result = result.replace("'", "\\'");
        result = result.replace("\n", "\\n");
        result = result.replace("\r", "\\r");

        eval("window.cordova.callback(" + callbackId + ", '" + result + "')", webView);
    }

    public void setRetVal(String retVal) {
        synchronized (jsReturnValueLock) {
            this.retVal = retVal;
            retValReady = true;
            jsReturnValueLock.notifyAll();
        }
    }

    public void interrupt(WebView webView) {
        if (webView != currentHost) return;
        if (currentHost == null) return;
        synchronized (jsReturnValueLock) {
            // Checked again under the lock, since the wait may have finished and cleared
            // currentHost in between.
            if (webView != currentHost) return;
            retVal = "";
            retValReady = true;
            jsReturnValueLock.notifyAll();
        }
    }
    public boolean isDemo() {
        if (!(PolyApplication.currentActivity instanceof ArticleActivity)) return false;
        return ((ArticleActivity)PolyApplication.currentActivity).isDemo();
    }

}
