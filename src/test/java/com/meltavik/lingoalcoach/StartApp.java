package com.meltavik.lingoalcoach;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as Android would, on Robolectric: the manifest's application, then its launcher
 * activity, resumed with its options menu; prints what the screen shows. Then, as a short example
 * of the host's part, the page loads and answers the native code, and what native code handed
 * back to the page is printed.
 *
 *   mvn -B -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Activity:    " + activity.getClass().getName());
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        System.out.println("Action bar:  " + (actionBar == null ? "none" : (actionBar.isShowing() ? "shown" : "hidden")
                + ", up arrow " + ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0 ? "on" : "off")));
        System.out.println("Visible views (menu items are ActionMenuItemViews in the action bar):");
        print(activity.getWindow().getDecorView(), "  ");

        System.out.println("The page loads and is ready; native code hands it:");
        WebView webView = ((HTMLBaseActivity) activity).webView;
        Page page = new Page().load(webView, Page::ready);
        for (String script : page.scripts)
            System.out.println("  " + script);
        for (String expression : page.evaluated)
            System.out.println("  eval: " + expression);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        String more = view instanceof WebView ? " url=" + shadowOf((WebView) view).getLastLoadedUrl()
                : view instanceof ActionMenuItemView ? " \"" + ((ActionMenuItemView) view).getItemData().getTitle() + "\""
                : view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + more);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
