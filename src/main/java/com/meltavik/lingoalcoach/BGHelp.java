/*
 * Runs a sequence of help tooltips over a list of Info entries held in static state, with at most
 * one tooltip open at a time under TOOLTIP_ID. initWithInfos must come first, as it sets the list
 * and the nativeToJS bridge whose handler the public show methods post to. Work that evaluates
 * page scripts, such as show-count checks and element coordinates, runs on that handler, while
 * creating the tooltip is posted to the GUI handler. currIndex tracks the tour position;
 * lastIndex, lastI and lastDuration remember the last opened tip for reopen, and close resets
 * lastI.
 */
package com.meltavik.lingoalcoach;

import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import it.sephiroth.android.library.tooltip.TooltipManager;
import it.sephiroth.android.library.tooltip.TooltipView;

import java.util.Arrays;
import java.util.Locale;

public class BGHelp {

    /**
     * One help entry: view is the anchor, and for a WebView anchor id is empty (screen center), a
     * literal "x|y|w|h" string in dp, or a selector whose box the page's getHelp script returns.
     */
    public static class Info {
        public View view;
        public boolean enabled;
        public String text;
        public String id;

        public Info(View view, boolean enabled, String text, String id) {
            this.view = view;
            this.enabled = enabled;
            this.text = text;
            this.id = id;
        }
    }

    /**
     * Implemented by an activity that offers a guided demo; hasDemo and startDemo drive the
     * start-tour button.
     */
    public interface BGHelpDelegate {
        boolean hasDemo();
        void startDemo();
        boolean showHelpFor(int index, String id, int showCount);
    }

    /**
     * Empty until initWithInfos, so counting and searching find nothing before then.
     */
    private static Info[] infos = new Info[0];
    /**
     * -1 means no position, so the next forward step lands on the first enabled entry.
     */
    private static int currIndex = -1;
    private static NativeToJS nativeToJS;
    /**
     * Once set during a demo, every request with a nonzero showCount is refused.
     */
    private static boolean shownInDemo = false;
    /**
     * Only "dashboard" shows the play-intro button.
     */
    private static String filename = "";

    public static void initWithInfos(Info[] newInfos, String newFilename) {
        // Removes any tooltip from the old list before the indices change meaning.
        close();
        infos = newInfos;
        filename = newFilename;
        nativeToJS = PolyApplication.mainNativeToJS;
    }

    private static boolean isDemo;
    private static boolean hasDemo;
    private static void prepare() {
        // hasDemo is only asked outside a demo, so the start-tour button is hidden during one.
        isDemo = PolyApplication.mainNativeToJS.isDemo();
        hasDemo = false;
        if (!isDemo) {
            if (PolyApplication.currentActivity instanceof BGHelpDelegate) {
                BGHelpDelegate bgHelpDelegate = (BGHelpDelegate) PolyApplication.currentActivity;
                hasDemo = bgHelpDelegate.hasDemo();
            }
        }
    }

    public static void showHelpAt(final int index, final String id, final int showCount) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {

                // The count is checked once here with the caller's id; the attempts below pass
                // showCount 0, which skips checkCount.
                if (!checkCount(index, id, showCount)) {
                    return;
                }

                prepare();
                currIndex = index;
                // The loop skips entries that fail to open. It stops when nothing is enabled or
                // when it wraps back to the first entry it tried (the start index may be off).
                int startIndex = -1;
                while (!showHelpImpl(-1, 0, "", 0)) {
                    if (startIndex == -1) {
                        startIndex = currIndex;
                    }
                    if (!moveForward()) {
                        break;
                    }
                    if (startIndex == currIndex) {
                        break;
                    }
                }

            }
        });
    }

    /**
     * lastIndex is the i given to showHelpImpl (-1 for tour steps), lastI the entry opened and
     * lastDuration its duration.
     */
    private static int lastIndex;
    private static int lastI;
    private static int lastDuration;

    private static boolean checkCount(int i, String id, int showCount) {
        // 0 means the request is not counted.
        if (showCount == 0) {
            return true;
        }

        if (shownInDemo) {
            return false;
        }

        // Builds a per-entry key, e.g. id "lesson" at index 2 gives "shown-help-lesson-2"; upgrade
        // keys are used as given.
        if (!id.startsWith("shown-help-upgrade-")) {
            id = String.format(Locale.US, "shown-help-%s-%d", id, i);
        }
        String script = String.format(Locale.US, "window.poly.users.core.countDown('%s', %d)", id, showCount);
        // The page counts this showing down; any reply other than "expired" lets the tip show.
        return !nativeToJS.eval(script, PolyApplication.mainWebView).equals("expired");
    }

    private static boolean moveForward() {
        // Wraps to the start when nothing enabled follows. Example: 3 entries with 0 and 2 enabled
        // and currIndex 2: nextEnabled(2) is -1, then nextEnabled(-1) gives 0.
        currIndex = nextEnabled(currIndex);
        if (currIndex == -1) {
            // loop
            currIndex = nextEnabled(currIndex);
        }
        // False only when no entry is both enabled and has a view.
        return currIndex != -1;
    }

    /**
     * First index after i whose entry is enabled and has a view, or -1; pass -1 to search from the
     * start.
     */
    private static int nextEnabled(int i) {
        while(++i < infos.length) {
            if (infos[i].enabled && infos[i].view != null) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Last enabled index before i, searching from the end when i is -1; unlike nextEnabled it does
     * not check the view.
     */
    private static int prevEnabled(int i) {
        if (i == -1) {
            i = infos.length;
        }
        while (--i >= 0) {
            if (infos[i].enabled) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Opens the tip at index i or the next enabled one after it, with navigation hidden because
     * noButtons is set whenever i is not -1.
     */
    public static void showHelp(final int i, final int duration, final String id, final int showCount) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                showHelpImpl(i, duration, id, showCount);
            }
        });
    }

    /**
     * Returns true when no entry is enabled, which ends the retry loops in showHelpAt and
     * showNextHelp; returns false when the count has expired or the anchor coordinates cannot be
     * resolved.
     */
    private static boolean showHelpImpl(int i, int duration, String id, int showCount) {

        if (!checkCount(i, id, showCount)) {
            return false;
        }

        prepare();
        // With i == -1 the current index is used, or the first entry when there is none.
        // nextEnabled(prevI - 1) includes prevI itself when it is enabled.
        int prevI = (i != -1) ? i : currIndex;
        int nextEnabled = nextEnabled(Math.max(prevI, 0) - 1);
        if (nextEnabled == -1) {
            return true;
        }
        boolean ret = openHelp(i, nextEnabled, duration);
        // Only successful opens are remembered for reopen.
        if (ret) {
            lastIndex = i;
            lastI = nextEnabled;
            lastDuration = duration;
        }
        return ret;
    }

    /**
     * Replays the last opened tip with its original index mode and duration on the bridge handler;
     * does nothing once close has reset lastI to -1.
     */
    public void reopen() {
        if (lastI == -1) {
            return;
        }
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                openHelp(lastIndex, lastI, lastDuration);
            }
        });
    }

    private static String getHelpCoords(String css, WebView webView) {
        if (css.length() == 0) {
            return "";
        }
        // A value containing '|' is taken as literal coordinates and is not sent to the page.
        if (css.contains("|")) {
            return css;
        }
        String script = String.format("window.poly.getHelp && window.poly.getHelp('%s')", css);
        return nativeToJS.eval(script, webView);
    }

    public static boolean openHelp(final int i, final int index, final int duration) {
        // index must lie within infos; i only decides whether buttons show.
        final Info info = infos[index];
        final View view = info.view;
        if (view == null) {
            // nextEnabled skips entries with no view; one opened by reopen counts as shown.
            return true;
        }
        currIndex = index;
        final boolean noButtons = i != -1;
        if (view instanceof WebView) {
            final WebView webView = (WebView) view;
            String css = info.id;
            // The screen size gives the center anchor and decides whether the tooltip fits below
            // the element.
            Display display = PolyApplication.currentActivity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            final Point finalAnchor;
            if (css.length() == 0) {
                finalAnchor = new Point(size.x / 2, size.y / 2);
            } else {
                String coords = getHelpCoords(css, webView);
                if (coords.length() == 0) {
                    return false;
                }

                String[] parts = coords.split("\\|");
                if (parts.length != 4) {
                    return false;
                }

                if (parts[0].length() == 0 ||
                        parts[1].length() == 0 ||
                        parts[2].length() == 0 ||
                        parts[3].length() == 0
                        ) {
                    return false;
                }

                // Each dp value is truncated to int before conversion, e.g. "10.7" becomes 10.
                int x = Utils.dpToPx((int) Double.parseDouble(parts[0]));
                int y = Utils.dpToPx((int) Double.parseDouble(parts[1]));
                int w = Utils.dpToPx((int) Double.parseDouble(parts[2]));
                int h = Utils.dpToPx((int) Double.parseDouble(parts[3]));

                // Anchors at the element's bottom center. Example: if y and h convert to 1500 and
                // 120 px, anchorY is 1620; if 200 dp converts to 600 px on a 1920 px screen, 1620
                // + 600 ≥ 1920, so the anchor moves up to the top edge at 1500.
                int anchorX = x + w / 2;
                int anchorY = y + h;
                if (anchorY + Utils.dpToPx(200) >= size.y) {
                    anchorY = y;
                }
                // The coordinates are relative to the WebView and are converted to screen space
                // for the tooltip.
                finalAnchor = Utils.fromViewToScreen(webView, new Point(anchorX, anchorY));
            }
            // Returning true means the tooltip was queued; it is shown later on the GUI handler.
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    show(finalAnchor, null, info.text, noButtons, duration);
                }
            });
            // In a demo, showing an entry in the second half of the list sets shownInDemo, e.g.
            // index 3 or more with 6 entries.
            if (index >= infos.length / 2 && isDemo) {
                shownInDemo = true;
            }
            return true;
        } else {
            // Non-WebView anchors attach to the view itself and need no coordinate lookup.
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    show(null, view, info.text, noButtons, duration);
                }
            });
            return true;
        }
    }

    /**
     * Counts are computed on the bridge handler, since isHelpEnabled may evaluate page scripts;
     * the tooltip is then built on the GUI handler.
     */
    static private void show(final Point anchorPt, final View anchorView, final String text, final boolean noButtons, final int duration) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                final int enabledCount = getEnabledCount();
                final int enabledIndex = enabledIndex(currIndex);
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Only one tooltip, TOOLTIP_ID, exists at a time, so any earlier one is
                        // removed first; the tip being shown stays the one reopen opens.
                        int shownI = lastI;
                        close();
                        lastI = shownI;
                        TooltipManager tooltipManager = TooltipManager.getInstance(PolyApplication.currentActivity);
                        // A non-positive duration is passed as -1; touching outside also closes
                        // the tooltip.
                        TooltipManager.Builder builder = tooltipManager.create(TOOLTIP_ID)
                                .closePolicy(TooltipManager.ClosePolicy.TouchOutside, duration > 0 ? duration : -1)
                                .activateDelay(800)
                                .text(text)
                                .maxWidth(500)
                                ;
                        if (anchorPt != null) {
                            builder.anchor(anchorPt, TooltipManager.Gravity.BOTTOM);
                        } else {
                            builder.anchor(anchorView, TooltipManager.Gravity.BOTTOM);
                        }

                        // Hides the dictionary popup unless the tooltip points at that popup's
                        // word label; close brings it back through onClose.
                        if (anchorView == null ||  anchorView != DictPopupWindow.getWordLabel()) {
                            DictPopupWindow.disappear();
                        }

                        if (PolyApplication.currentActivity instanceof PlayerActivity) {
                            ((PlayerActivity) PolyApplication.currentActivity).pausePlayer();
                        }

                        // Buttons are set up only when the builder reports the tooltip as shown;
                        // their actions are posted to the GUI handler.
                        if (builder.show()) {
                            updateControls(noButtons, enabledCount, enabledIndex);
                            TooltipView tooltipView = tooltipManager.get(TOOLTIP_ID);
                            Button nextButton = tooltipView.findViewById(R.id.tooltip_Next);
                            if (nextButton != null) {
                                nextButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        PolyApplication.getGuiHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showNextHelp();
                                            }
                                        });
                                    }
                                });
                            }
                            Button startTourButton = tooltipView.findViewById(R.id.tooltip_startTour);
                            if (startTourButton != null) {
                                startTourButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        PolyApplication.getGuiHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (PolyApplication.currentActivity instanceof BGHelpDelegate) {
                                                    BGHelpDelegate bgHelpDelegate = (BGHelpDelegate) PolyApplication.currentActivity;
                                                    bgHelpDelegate.startDemo();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                            ImageButton playIntroButton = tooltipView.findViewById(R.id.tooltip_playIntro);
                            if (playIntroButton != null) {
                                playIntroButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        PolyApplication.getGuiHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(PolyApplication.currentActivity, HomeStandardActivity.class);
                                                intent.putExtra("startPage", "intro");
                                                PolyApplication.currentActivity.startActivity(intent);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets the visibility of the buttons and the page indicator on the open tooltip; returns if it
     * is gone.
     */
    static private void updateControls(boolean noButtons, int enabledCount, int enabledIndex) {
        final TooltipManager manager = TooltipManager.getInstance(PolyApplication.currentActivity);
        TooltipView tooltipView = manager.get(TOOLTIP_ID);
        if (tooltipView == null) {
            return;
        }
        Button nextButton = tooltipView.findViewById(R.id.tooltip_Next);
        Button startTourButton = tooltipView.findViewById(R.id.tooltip_startTour);
        ImageButton playIntroButton = tooltipView.findViewById(R.id.tooltip_playIntro);
        PolyPageIndicator pageIndicator = tooltipView.findViewById(R.id.tooltip_indicator);
        // A tip opened by explicit index shows no navigation.
        if (noButtons) {
            if (nextButton != null) {
                nextButton.setVisibility(View.GONE);
            }
            if (startTourButton != null) {
                startTourButton.setVisibility(View.GONE);
            }
            if (playIntroButton != null) {
                playIntroButton.setVisibility(View.GONE);
            }
            if (pageIndicator != null) {
                pageIndicator.setVisibility(View.GONE);
            }
            return;
        }
        // Play intro shows only for the "dashboard" list, next only with more than one enabled
        // entry, and start tour only when the delegate has a demo.
        if (playIntroButton != null) {
            playIntroButton.setVisibility(filename != null && filename.equals("dashboard") ? View.VISIBLE : View.GONE);
        }
        if (nextButton != null) {
            nextButton.setVisibility(enabledCount > 1 ? View.VISIBLE : View.GONE);
        }
        if (startTourButton != null) {
            startTourButton.setVisibility(hasDemo ? View.VISIBLE : View.GONE);
        }
        if (pageIndicator != null) {
            // Example: 4 enabled entries with the current one second among them give count 4 and
            // item 1.
            pageIndicator.setCount(enabledCount);
            pageIndicator.setCurrentItem(enabledIndex);
            pageIndicator.setVisibility(enabledCount <= 1 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Counts with isHelpEnabled, which also requires WebView coordinates to resolve, so the total
     * can be smaller than the set nextEnabled walks through.
     */
    static private int getEnabledCount() {
        int result = 0;
        for (int i = 0; i < infos.length; i++) {
            if (isHelpEnabled(i)) {
                result++;
            }
        }
        return result;
    }

    /**
     * Zero-based position of i0 among enabled entries. Example: with entries 0, 2 and 3 enabled,
     * i0 3 gives 3 - 1 = 2; if i0 itself is not enabled, the position of the enabled entry before
     * it results, and -1 when there is none.
     */
    static private int enabledIndex(int i0) {
        int result = 0;
        for (int i = 0; i <= i0; i++) {
            if (isHelpEnabled(i)) {
                result++;
            }
        }
        return result - 1;
    }

    /**
     * Repeats the checks openHelp makes before anchoring, without parsing the numbers.
     */
    static private boolean isHelpEnabled(int i) {
        if (i < 0 || i >= infos.length) {
            return false;
        }
        Info info = infos[i];
        View view = info.view;
        if (view == null) {
            return false;
        }
        if (!info.enabled) {
            return false;
        }
        if (!(view instanceof WebView)) {
            return true;
        }
        WebView webView = (WebView)view;
        String css = info.id;
        if (css.length() == 0)
            return true;
        String coords = getHelpCoords(css, webView);
        if (coords.length() == 0) {
            return false;
        }
        String[] parts = coords.split("\\|");
        return (parts.length == 4 && !Arrays.asList(parts).contains(""));
    }

    public static void showFirstHelp() {
        // Resetting to -1 makes moveForward land on the first enabled entry.
        currIndex = -1;
        showNextHelp();
    }

    public static void showNextHelp() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // Returns without showing when nothing is enabled.
                if (!moveForward()) {
                    return;
                }

                // Stops once the loop wraps back to where it started, so a list where every entry
                // fails cannot loop forever.
                int startIndex = currIndex;
                while (!showHelpImpl(-1, 0, "", 0)) {
                    if (!moveForward()) {
                        break;
                    }
                    if (startIndex == currIndex) {
                        break;
                    }
                }
            }
        });
    }

    /**
     * The only tooltip id used, so a new tip replaces the previous one.
     */
    static private final int TOOLTIP_ID = 1;

    static public boolean isOpen() {
        return TooltipManager.getInstance(PolyApplication.currentActivity) != null;
    }

    public static void close() {
        // When the current activity has no tooltip manager, lastI and the dictionary popup are
        // left as they were.
        final TooltipManager manager = TooltipManager.getInstance(PolyApplication.currentActivity);
        if (manager == null) {
            return;
        }
        manager.remove(TOOLTIP_ID);
        onClose();
    }

    public static void onClose() {
        // Makes reopen do nothing until another tip opens.
        lastI = -1;
        DictPopupWindow.reappear();
    }

    public static void clear() {
        // Also resets the position, so the next showNextHelp starts from the first enabled entry.
        currIndex = -1;
        close();
    }
}
