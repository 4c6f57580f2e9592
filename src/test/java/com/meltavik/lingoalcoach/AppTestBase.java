package com.meltavik.lingoalcoach;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;

/**
 * Runs the app as Android would: the manifest's application is created for each test, and what a
 * process keeps in statics is cleared after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public abstract class AppTestBase {

    /** The activity that the manifest's MAIN/LAUNCHER filter names, brought to resumed. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** The page's `native` object in this web view. */
    static JSToNative bridge(WebView webView) {
        return (JSToNative) shadowOf(webView).getJavascriptInterface("native");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void endProcess() {
        if (PolyApplication.dbPoly != null)
            PolyApplication.dbPoly.close();
        PolyApplication.dbPoly = null;
        PolyApplication.mainNativeToJS.handler.getLooper().quit();
        PolyApplication.tts = null;
        PolyApplication.ttsReady = false;
        PolyApplication.mainWebView = null;
        PolyApplication.currentActivity = null;
        PolyApplication.currentHost = null;
        PlayBestActivity.homeWebView = null;
        HomeBaseActivity.deferredExp = "";
        HTMLBaseActivity.deferredFunc = "";
        // A toast still showing would hold back the next test's toasts.
        ReflectionHelpers.setStaticField(Utils.class, "toast", null);
    }
}
