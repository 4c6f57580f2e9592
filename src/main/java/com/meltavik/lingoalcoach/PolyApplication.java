package com.meltavik.lingoalcoach;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.facebook.CallbackManager;

/**
 * The application: it holds what the screens share (the current screen and web view, the home
 * web view, the NativeToJS thread, the database, the speech engine) and starts them before a
 * screen uses them.
 */
public class PolyApplication extends Application {
    private static final String DATABASE_NAME = "poly.db";

    public static HTMLBaseActivity currentActivity;
    public static WebView currentHost;
    public static PolyWebView mainWebView;
    public static NativeToJS mainNativeToJS;
    public static DbPoly dbPoly;
    public static TextToSpeech tts;
    public static boolean ttsReady;
    public static String lastExpression = "";
    public static boolean returnToDashboard, alreadyOpenedRecommended, alreadyOpenedDict;
    public static CallbackManager fbCallbackManager;

    private static Context appContext;
    private static Handler guiHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        guiHandler = new Handler(Looper.getMainLooper());

        // NativeToJS makes its handler once its thread runs, so the screens wait for nothing.
        mainNativeToJS = new NativeToJS();
        mainNativeToJS.start();
        while (mainNativeToJS.handler == null)
            SystemClock.sleep(1);

        fbCallbackManager = CallbackManager.Factory.create();
        Flurry.init(appContext);
        Comscore.init(appContext);
        Adobe.init(appContext);
        initTTS();
    }

    public static Handler getGuiHandler() { return guiHandler; }

    public static Context getAppContext() { return appContext; }

    /**
     * Called as each screen is created and started. The database is opened by the first one, as
     * DbPoly takes its context from the current activity.
     */
    public static void onAppStart(Application application) {
        if (dbPoly == null && currentActivity != null)
            dbPoly = new DbPoly(DATABASE_NAME);
    }

    /**
     * Creates the shared speech engine unless it exists; ttsReady follows its initialisation.
     */
    public static void initTTS() {
        if (tts != null) return;
        tts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ttsReady = status == TextToSpeech.SUCCESS;
            }
        });
    }

    /**
     * Shuts the speech engine down; the next initTTS() creates a new one.
     */
    public static void resetTTS() {
        if (tts != null)
            tts.shutdown();
        tts = null;
        ttsReady = false;
    }

    /**
     * Opens the menu page of the given kind over the current screen.
     */
    public static void openMenu(String kind, String params, String iconToShow) {
        Intent intent = new Intent(currentActivity, MenuActivity.class);
        intent.putExtra("url", String.format("file:///android_asset/www/menu-%s.html?%s", kind, params));
        intent.putExtra("iconToShow", iconToShow);
        currentActivity.startActivity(intent);
    }

    /**
     * Shows a badge of the web app over the current screen.
     */
    public static void openBadge(String badgeId) {
        Intent intent = new Intent(currentActivity, HTMLTranslucentActivity.class);
        intent.putExtra("url", String.format("file:///android_asset/www/ionic2/www/index.html?start=badge&badgeId=%s", badgeId));
        currentActivity.startActivity(intent);
    }
}
