/*
 * Static helpers shared across the app: asset and file copying, extraction of a zip into the
 * folder that holds it, screen and view geometry, build-flavor switches, string helpers for lemma
 * strings and escaping, one custom toast at a time, and a mapping from the system font scale to a
 * style class name. Most methods read PolyApplication.currentActivity, so that field must hold a
 * live activity before they are called. The fields toast and toastCountDown are shared state:
 * showToast sets both, and only the timer's finish or the returned Runnable clears them. The
 * flavor checks read BuildConfig.FLAVOR, and the display and short name pickers test them in a
 * fixed order because one flavor matches more than one check.
 */
package com.meltavik.lingoalcoach;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {

    /**
     * Timer that keeps the current toast on screen; it is created, cancelled and dropped together
     * with toast.
     */
    private static CountDownTimer toastCountDown;
    /**
     * Non-null while a toast is active, and showToast refuses to show another until this is back
     * to null.
     */
    private static Toast toast = null;

    public static String language = "";

    /**
     * Returns the whole asset as text, with lines rejoined by "\n", so a trailing line break is
     * dropped and "\r\n" endings come back as "\n"; for example "a\r\nb\n" gives "a\nb". An empty
     * asset gives null, because the first readLine is null. If the asset cannot be opened or read,
     * the trace is printed and "" or the text read so far is returned.
     */
    public static String readAsset(AssetManager manager, String filename) {
        String result = "";

        InputStream stream = null;
        BufferedReader reader = null;
        try {
            stream = manager.open(filename);
            reader = new BufferedReader(new InputStreamReader(stream));

            String line = reader.readLine();
            // Seeding with the first line keeps a newline from appearing before the text.
            result = line;
            while ((line = reader.readLine()) != null) {
                result = result + "\n" + line;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The stream and the reader are closed one after the other, and close errors are
            // swallowed so that neither close stops the method from returning.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }

        return result;
    }

    /**
     * Copies the stream into the file in 1024-byte chunks, creating or truncating the file. Errors
     * are printed, not thrown, so a caller cannot tell a failed copy from a good one. The input
     * stream is left open for the caller to close.
     */
    public static void writeToFile(InputStream inputStream, String outputFile) {
        OutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(outputFile));
            byte buffer[] = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates the parent folders and the destination file if they are missing, then copies the
     * whole source with one channel transfer. IO errors propagate to the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        if (!dst.getParentFile().exists())
            dst.getParentFile().mkdirs();

        if (!dst.exists()) {
            dst.createNewFile();
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // The transfer starts at position 0 of the output, which FileOutputStream has already
            // truncated, and asks for the full source size.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Extracts every entry into the folder that holds the zip file and returns false on any
     * exception, true otherwise. Files written before a failure are left on disk.
     */
    public static boolean unzip(String pathToZip) {
        try {
                int BUFFER = 102222;
                String outputDirectoryPath = "";
                File file = new File(pathToZip);
                // The folder path is rebuilt from every part except the last. For
                // "/data/files/pack.zip" the parts are "", "data", "files" and "pack.zip", which
                // gives "/data/files/". A bare name with no separator leaves the path empty, so
                // entries are written relative to the working directory.
                String[] pathParts = pathToZip.split(File.separator);
                if (pathParts.length > 1) {
                    for (int index = 0; index < (pathParts.length -1); index++) {
                        outputDirectoryPath = outputDirectoryPath + pathParts[index] + File.separator;
                    }
                }
                try {
                    // Only the existence check is logged; a missing file makes the ZipFile
                    // constructor throw, which the catch below turns into false.
                    Log.d("ExtractZipFilePlugin", (file.exists()) ? "exists" : "not exists");
                    ZipFile zip = new ZipFile(file);
                    Enumeration zipFileEntries = zip.entries();

                    while (zipFileEntries.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                        Log.d("ExtractZipFilePlugin", entry.getName());
                        BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry));
                        int currentByte;
                        byte[] data = new byte[BUFFER];

                        String currentFile = entry.getName();
                        String currentPath = outputDirectoryPath + currentFile;
                        File destFile = new File(currentPath);
                        // An empty output path is replaced with "." so the containment check still
                        // has a real base folder.
                        File outputDirectory = new File(outputDirectoryPath.length() == 0 ? "." : outputDirectoryPath);
                        // Entries that resolve outside the output folder are logged and skipped,
                        // and extraction continues. For example, "../x.txt" under "/data/files/"
                        // resolves to "/data/x.txt" and is not written.
                        if (!isInsideDirectory(outputDirectory, destFile)) {
                            Log.d("ExtractZipFilePlugin", "skipping entry outside output directory: " + currentFile);
                            bis.close();
                            continue;
                        }
                        // Directory entries only create their folder. File entries create any
                        // missing parent first, because an entry can name a file before its folder
                        // appears, or with no folder entry at all.
                        if (entry.isDirectory()) {
                            destFile.mkdirs(); // create folder
                            bis.close();
                        } else {
                            File parent = destFile.getParentFile();
                            if (parent.exists() == false) {
                                parent.mkdirs();
                            }
                            FileOutputStream fos = new FileOutputStream(destFile);
                            BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);
                            // The output is written chunk by chunk with the 102222-byte buffer
                            // that also sizes the BufferedOutputStream.
                            while ((currentByte = bis.read(data, 0, BUFFER)) != -1) {
                                bos.write(data, 0, currentByte);
                            }
                            bos.flush();
                            bos.close();
                            bis.close();
                        }
                    }
                    zip.close();
                } catch(Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
        } catch (Exception ex) {
                ex.printStackTrace();
                return false;
        }
        return true;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator added to the prefix keeps "/a/bc" from counting as inside "/a/b". A target equal
     * to the base counts as inside. An IOException from resolving the paths propagates to unzip,
     * which returns false.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    public static String getDocumentDir() {
        // Private files folder of the app, read through the current activity.
        return PolyApplication.currentActivity.getFilesDir().getAbsolutePath();
    }

    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = PolyApplication.currentActivity.getResources().getDisplayMetrics();
        // Rounds to the nearest pixel; for example, 10 dp at density 2.75 is 27.5 and becomes 28.
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Derives the navigation bar from the gap between the real and the usable display size. A
     * width gap means a side bar and gives (gap, usable height); otherwise a height gap gives
     * (usable width, gap). For example, real 1080x2340 and usable 1080x2214 give (1080, 126). With
     * no gap the result is (0, 0).
     */
    public static Point getNavigationBarSize() {
        Point usable = getAppUsableScreenSize();
        Point real = getRealScreenSize();
        if (usable.x < real.x) {
            return new Point(real.x - usable.x, usable.y);
        } else if (usable.y < real.y) {
            return new Point(usable.x, real.y - usable.y);
        } else {
            return new Point();
        }
    }

    public static Point getAppUsableScreenSize() {
        WindowManager windowManager =
                (WindowManager) PolyApplication.currentActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getSize reports the area left to the app, without the system decorations that
        // getRealScreenSize includes.
        display.getSize(size);
        return size;
    }

    /**
     * Full physical display size. API 17 and up use getRealSize; API 14 to 16 call the raw width
     * and height getters by reflection. Below API 14, or if reflection fails, unset fields stay 0,
     * and getNavigationBarSize then sees no gap.
     */
    public static Point getRealScreenSize() {
        WindowManager windowManager =
            (WindowManager) PolyApplication.currentActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(size);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            }
        } catch (IllegalAccessException
                | InvocationTargetException
                | NoSuchMethodException e) {
            // ignore
        }

        return size;
    }

    /**
     * Compares the current width in dp, not the shortest side, so the answer can change with
     * rotation. For example, 1080 px at density 2.625 is about 411 dp and counts as small, while
     * 2340 px in landscape is about 891 dp and does not.
     */
    public static boolean isSmallScreen() {
        DisplayMetrics metrics = PolyApplication.currentActivity.getResources().getDisplayMetrics();
        float dpWidth = metrics.widthPixels / metrics.density;
        return (dpWidth < 550.0f);
    }

    /**
     * Turns a point local to the view into screen coordinates. When isChromebook is true, the
     * content view's screen position is subtracted, making the result relative to the app's
     * content area. For example, a view at (100, 300), content at (40, 60) and p = (5, 5) give
     * (65, 245).
     */
    public static Point fromViewToScreen(View v, Point p) {
        int[] topGlobal = new int[2];
        v.getLocationOnScreen(topGlobal);
        int offset[] = new int[] { 0, 0 };
        if (isChromebook()) {
            View contentView = PolyApplication.currentActivity.findViewById(android.R.id.content);
            contentView.getLocationOnScreen(offset);
        }
        return new Point(topGlobal[0] - offset[0] + p.x, topGlobal[1] - offset[1] + p.y);
    }

    public static int getActionBarSize(Activity activity) {
        final TypedValue typedValue = new TypedValue();
        // Resolves the theme's actionBarSize attribute to pixels, and 0 is returned when the theme
        // does not define it.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static boolean viewContains(View view, int rawX, int rawY) {
        // Checks the view's exact bounds, with no extra margin.
        return viewContains(view, rawX, rawY, 0);
    }

    /**
     * The bounds are inclusive, and offset only widens the left and top edges. For example, with x
     * = 100, w = 50 and offset 10, rawX 92 passes (92 + 10 >= 100), rawX 150 passes, and 151
     * fails.
     */
    public static boolean viewContains(View view, int rawX, int rawY, int offset) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int w = view.getWidth();
        int h = view.getHeight();
        return !(rawX + offset < x || rawX > x + w || rawY + offset < y || rawY > y + h);
    }

    public static boolean isChromebook() {
        // Returns false when there is no current activity; otherwise it reports whether the
        // package manager has the named system feature.
        return PolyApplication.currentActivity != null &&
                PolyApplication.currentActivity.
                        getPackageManager().
                        hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * Shows a message with a single neutral OK button that only dismisses the dialog; it needs a
     * current activity to attach the dialog to.
     */
    public static void simpleAlert(String message) {
        AlertDialog alert = new AlertDialog.Builder(PolyApplication.currentActivity).create();
        alert.setMessage(message);
        alert.setButton(DialogInterface.BUTTON_NEUTRAL,
                        PolyApplication.currentActivity.getResources().getString(R.string.Button_OK),
                        new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                }
                        });
        alert.show();
    }

    public static boolean isLandscape() {
        return PolyApplication.currentActivity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Replaces the action bar title with a bold, centered, auto-resizing text view that fills the
     * bar, and returns that view so the caller can update it. Returns null when the activity has
     * no support action bar. The text turns white only outside the player group (player, swiss,
     * finn).
     */
    public static TextView addTitleView(AppCompatActivity activity, String title) {
        ActionBar ab = activity.getSupportActionBar();
        if (ab == null) {
            return null;
        }

        AutoResizeTextView tv = new AutoResizeTextView(activity);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setPadding(10, 0, 10, 0);
        tv.setText(title);
        if (!isPlayer())
            tv.setTextColor(Color.WHITE);
        ab.setDisplayShowCustomEnabled(true);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
                                                                   ActionBar.LayoutParams.FILL_PARENT);
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        ab.setCustomView(tv, params);
        return tv;
    }

    /**
     * Backslashes are escaped first, so the backslashes added by the later replacements are not
     * doubled; for example, a'b\ becomes a\'b\\. Quotes, CR, LF, U+2028 and U+2029 are escaped so
     * the value can sit inside a quoted script string. Null or empty input gives "".
     */
    public static String escape(String value) {
        if (value == null || value.length() == 0) {
                return "";
        }
        String result = value.replace("\\", "\\\\");
        result = result.replace("'", "\\'");
        result = result.replace("\"", "\\\"");
        result = result.replace("\n", "\\n");
        result = result.replace("\r", "\\r");
        result = result.replace("\u2028", "\\u2028");
        result = result.replace("\u2029", "\\u2029");
        return result;
    }

    /**
     * Only the first character changes and the rest is kept as is, so "abc" gives "Abc" and "aBC"
     * gives "ABC"; null or empty input gives "".
     */
    public static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. For example, manufacturer "acme" with model "acme X1"
        // gives "Acme X1", and with model "X1" it also gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    // clean web view to avoid memory leaks
    public static void destroyWebView(WebView webView) {
        // Null is a no-op. The view is detached from any parent, its children are removed, and
        // then it is destroyed.
        if (webView == null) return;
        ViewGroup parentLayout = (ViewGroup) webView.getParent();
        if (parentLayout != null) {
            parentLayout.removeView(webView);
        }
        webView.removeAllViews();
        webView.destroy();
    }

    public static String getStringResourceByName(String name) {
        String packageName = PolyApplication.currentActivity.getPackageName();
        // An unknown name makes getIdentifier return 0, and getString(0) then throws
        // Resources.NotFoundException.
        int resId = PolyApplication.currentActivity.getResources().getIdentifier(name, "string", packageName);
        return PolyApplication.currentActivity.getString(resId);
    }

    public static boolean isSprakkraft() {
        // Also true for the "player" flavor, so player builds pass both this check and isPlayer;
        // callers that care test isPlayer first.
        return BuildConfig.FLAVOR.equals("sprakkraft") ||
                BuildConfig.FLAVOR.equals("player");
    }

    public static boolean isPlayer() {
        // The player group contains three flavors, and isSwiss and isFinn each pick out one of
        // them.
        return BuildConfig.FLAVOR.equals("player") ||
                BuildConfig.FLAVOR.equals("swiss") ||
                BuildConfig.FLAVOR.equals("finn");        
    }

    public static boolean isSwiss() {
        return BuildConfig.FLAVOR.equals("swiss");
    }

    public static boolean isFinn() {
        return BuildConfig.FLAVOR.equals("finn");
    }

    public static boolean isInternalPoc() {
        return BuildConfig.FLAVOR.equals("lrc");
    }

    public static boolean isPoc() {
        return BuildConfig.FLAVOR.equals("poc");
    }

    public static boolean isComm() {
        return BuildConfig.FLAVOR.equals("comm");
    }

    public static boolean isDark() {
        // True only for the two player flavors covered by isSwiss and isFinn.
        return isSwiss() || isFinn();
    }

    public static boolean isInBrowser(boolean includeIntents) {
        // When includeIntents is true, the current activity is tested against BrowserActivity;
        // when it is false, it is tested against BrowserBaseActivity.
        if (includeIntents) {
            return PolyApplication.currentActivity instanceof BrowserActivity;
        } else {
            return PolyApplication.currentActivity instanceof BrowserBaseActivity;
        }
    }

    public static boolean ignoreAnalytics() {
        return false;
    }

    /**
     * isPlayer is tested before isSprakkraft because "player" satisfies both. Flavors that match
     * no branch, such as "poc" or "lrc", keep the default name.
     */
    public static String appDisplayName() {
        int textres = R.string.DisplayName_Lingoal;
        if (isPlayer()) {
            if (isSwiss()) {
                textres = R.string.DisplayName_SwissPlayer;
            } else if (isFinn()) {
                textres = R.string.DisplayName_FinnPlayer;
            } else {
                textres = R.string.DisplayName_Player;
            }
        } else if (isSprakkraft()) {
            textres = R.string.DisplayName_Sprakkraft;
        } else if (isComm()) {
            textres = R.string.DisplayName_Comm;
        }
        return PolyApplication.currentActivity.getResources().getString(textres);
    }

    /**
     * Uses the same decision order as appDisplayName, but with the short-name resources.
     */
    public static String appShortName() {
        int textres = R.string.ShortName_Lingoal;
        if (isPlayer()) {
            if (isSwiss()) {
                textres = R.string.ShortName_SwissPlayer;
            } else if (isFinn()) {
                textres = R.string.ShortName_FinnPlayer;
            } else {
                textres = R.string.ShortName_Player;
            }
        } else if (isSprakkraft()) {
            textres = R.string.ShortName_Sprakkraft;
        } else if (isComm()) {
            textres = R.string.ShortName_Comm;
        }
        return PolyApplication.currentActivity.getResources().getString(textres);
    }

    /**
     * Returns the manifest versionName, or "" if the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (pInfo != null) ? pInfo.versionName : "";
    }

    public static boolean isArticleInBrowser() {
        return true;
    }

    public static boolean isGrammarEnabled() {
        return true;
    }

    public static boolean useApptentive() {
        // True for every flavor outside the player group.
        return !isPlayer();
    }

    public static boolean isShareEnabled() {
        // isShareStandard uses the same condition, so the two always agree.
        return isSprakkraft() || isComm();
    }

    public static boolean isShareStandard() {
        return isSprakkraft() || isComm();
    }

    public static boolean isCastEnabled() {
        // True for the player group only, including swiss and finn.
        return isPlayer();
    }

    public static boolean isSpotifyEnabled() {
        // This and isFullYouTubeEnabled are tied to the "lrc" flavor through isInternalPoc.
        return isInternalPoc();
    }

    public static boolean isFullYouTubeEnabled() {
        return isInternalPoc();
    }

    public static boolean isHboEnabled() {
        return false;
    }

    /**
     * Returns the part after the first backslash, after first collapsing "+\" to "\". For example,
     * "abc+\def\ghi" becomes "abc\def\ghi" and gives "def". Without a backslash, the input comes
     * back whole.
     */
    public static String getSplitLemma(String standard) {
        if (standard.contains("+\\"))
            standard = standard.replace("+\\", "\\");

        // The regex "\\\\" matches one literal backslash. A trailing empty part is dropped by
        // split, so "abc\" gives one part and is returned whole.
        String[] split = standard.split("\\\\");
        if (split.length > 1) {
            return split[1];
        } else {
            return standard;
        }
    }

    /**
     * Returns the text before the first backslash, cut again at the first "+"; for example,
     * "abc+x\def" gives "abc". A string with no backslash is returned unchanged, even if it
     * contains "+".
     */
    public static String getHeadword(String standard) {
        if (!standard.contains("\\"))
            return standard;

        String[] split = standard.split("\\\\");
        String[] headParts = split[0].split("\\+");
        return headParts[0];
    }

    // always get the correct web view element
    public static WebView getHomeHost() {
        // Player flavors use PlayBestActivity's static web view; every other flavor uses
        // HomeActivity's.
        return Utils.isPlayer() ? PlayBestActivity.homeWebView : HomeActivity.homeWebView;
    }

    /**
     * Both the current and the legacy language codes are listed ("he"/"iw", "yi"/"ji") because
     * Locale.getLanguage() has returned the legacy forms for Hebrew and Yiddish.
     */
    private static final Set<String> RTL;

    static {
        final Set<String> rtl = new HashSet<>();

        rtl.add("ar");  // Arabic
        rtl.add("dv");  // Dhivehi (Maldivian)
        rtl.add("fa");  // Persian (Farsi)
        rtl.add("ha");  // Hausa
        rtl.add("he");  // Hebrew
        rtl.add("iw");  // Hebrew
        rtl.add("ji");  // Yiddish
        rtl.add("ps");  // Pashto
        rtl.add("ur");  // Urdu
        rtl.add("yi");  // Yiddish

        RTL = Collections.unmodifiableSet(rtl);
    }

    public static boolean isTextRTL() {
        // Reads the default locale, not the static language field.
        return RTL.contains(Locale.getDefault().getLanguage());
    }

    public static Runnable showToast(String text,
                                     boolean longDuration,
                                     boolean error) {
        // Shows a toast that closes on its own timer, with no early-close handle.
        return showToast(text, longDuration, error, false);
    }
            
    public static Runnable showToast(String text,
                                     boolean longDuration,
                                     boolean error,
                                     boolean stayOpen) {
        return showToast(text, longDuration, error, stayOpen, -1);
    }

    /**
     * If a toast is already active, returns null without showing anything. Error text is red. A
     * backgroundColor other than -1 is forced opaque, so 0x3366CC becomes 0xFF3366CC. The returned
     * Runnable exists only when stayOpen is true, so callers must handle null.
     */
    public static Runnable showToast(String text,
                                     boolean longDuration,
                                     boolean error,
                                     boolean stayOpen,
                                     int backgroundColor) {
        if (toast != null) {
                return null;
        }

        Context context = PolyApplication.currentActivity.getApplicationContext();
        View layout = PolyApplication.currentActivity.getLayoutInflater().inflate(R.layout.toast, null);
        TextView toastText = layout.findViewById(R.id.text);
        toastText.setText(text);
        if (error)
            toastText.setTextColor(Color.parseColor("#FF0000"));
        LinearLayout toastRoot = layout.findViewById(R.id.toast_layout_root);

        if (backgroundColor != -1) {
            toastRoot.setBackgroundColor(0xFF000000 | backgroundColor);
        }

        toast = new Toast(context);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // The system duration is always long, but the countdown below sets how long the toast
        // actually stays.
        toast.setDuration(Toast.LENGTH_LONG);

        // The toast lives 30000 ms when stayOpen is set, otherwise 8000 or 3000 ms, and the timer
        // ticks every 1000 ms.
        toastCountDown = new CountDownTimer(stayOpen ? 30000 : (longDuration ? 8000 : 3000), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The toast is shown again on each tick, so it stays until the timer ends.
                if (toast != null && toast.getView() != null) {
                    toast.show();
                }
            }

            @Override
            public void onFinish() {
                // Clearing toast here is what lets the next showToast call go through.
                if (toast != null) {
                    toastCountDown.cancel();
                    toast.cancel();
                    toast = null;
                }
            }
        };

        toast.show();
        toastCountDown.start();

        if (stayOpen) {
            // Closes the toast early; if it is already gone, this does nothing.
            return new Runnable() {
                @Override
                public void run() {
                    if (toast != null) {
                        toastCountDown.cancel();
                        toast.cancel();
                        toast = null;
                    }
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Showing makes the view visible at alpha 0 and animates it to translationY 0 and full alpha.
     * It starts from whatever translation a previous hide left behind. Clearing the listener
     * matters because a ViewPropertyAnimator keeps its listener, so the hide listener would
     * otherwise set the view to GONE after a show.
     */
    public static void slideView(final View view, boolean bottom, boolean animateIn) {
        if (animateIn) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0.f);
            view.animate()
                .translationY(0.f)
                .alpha(1.f)
                .setListener(null);
        } else {
            // Hiding slides the view down by its height unless bottom is set, in which case it
            // only fades. The view is set to GONE once the animation ends.
            view.animate()
                .translationY(bottom ? 0.f : view.getHeight())
                .alpha(0.f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.GONE);
                    }
                });
        }
    }

    // font scale thresholds, matched by index to fontClasses
    private static double[] scales = new double[] { 0.8,
                                                    0.9,
                                                    1.0,
                                                    1.1,
                                                    1.2,
                                                    1.35,
                                                    1.5,
                                                    1.812,
                                                    2.136,
                                                    2.588,
                                                    3.041 };
    /**
     * Class names matched by index to the scales thresholds.
     */
    private static String[] fontClasses = new String[] {
        "poly-fontsize-xs",
        "poly-fontsize-s",
        "poly-fontsize-m",
        "poly-fontsize-l",
        "poly-fontsize-xl",
        "poly-fontsize-xxl",
        "poly-fontsize-xxxl",
        "poly-fontsize-am",
        "poly-fontsize-al",
        "poly-fontsize-axl",
        "poly-fontsize-axxl" };

    /**
     * Returns the first class whose threshold plus 0.0005 exceeds the font scale, and the
     * tolerance lets a scale equal to a threshold map to that class. For example, 1.0 gives
     * "poly-fontsize-m", and 1.15 skips 1.1005 and gives "poly-fontsize-xl". Scales above 3.041
     * fall through to the last class, and anything below 0.8 gives "poly-fontsize-xs".
     */
    public static String getFontClass() {
        double fontScale = PolyApplication.getAppContext().getResources().getConfiguration().fontScale;
        for (int i = 0, count = scales.length; i < count; i++) {
            // Stops before reading past fontClasses if the two arrays ever differ in length.
            if (i >= fontClasses.length) {
                break;
            }
            if (scales[i] + 0.0005 > fontScale) {
                return fontClasses[i];
            }
        }
        return fontClasses[fontClasses.length - 1];
    }
}
