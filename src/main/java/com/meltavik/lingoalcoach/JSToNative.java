package com.meltavik.lingoalcoach;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JSToNative {
  /**
   * Created lazily by openSubscribe and shared by all instances; buyPremium and restorePremium
   * return without doing anything while it is still null, so a subscribe page has to be opened
   * first.
   */
  public static Billing billing;

  /**
   * Page that this instance's replies go to, both through nativeToJS.callback and through
   * callBack.
   */
  WebView host;
  /**
   * Arguments of the most recent dictPopup call, cached so that dictShow can later show the popup
   * again with a new message but the same word, position and grammar data.
   */
  static String lastMsg, lastLemma, lastLemmas, lastWord, lastPos, lastGotPos, lastGrammarData, lastDefinitions, lastDifficulty;
  /**
   * Numeric part of the same cache; lastKnowledge holds -1 when the knowledge text could not be
   * parsed, and all four stay 0 until the first dictPopup call.
   */
  static int lastTop, lastWordIndex, lastKnowledge, lastGrade;
  /**
   * Dialog created by the last failed connection check; while it is showing, checkConnection
   * returns at once and showToast(String) shows nothing, so only one connection error is on screen
   * at a time.
   */
  static AlertDialog connectionAlert;

  /**
   * Last settings object parsed by setClientSettings; it stays null until the first valid JSON
   * arrives and keeps its previous value when a later string fails to parse.
   */
  public static JSONObject clientSettings;

  /**
   * nativeToJS supplies the handler, eval and callback that almost every method uses; host is the
   * page that replies are sent to.
   */
  public JSToNative(NativeToJS nativeToJS, WebView host) {
    this.nativeToJS = nativeToJS;
    this.host = host;
  }

  /**
   * Static, so data set through one bridge instance is read back through any other; openPlayerInt
   * also writes it just before it starts the player screen.
   */
  static String initialData = "";
  NativeToJS nativeToJS;

  /**
   * Each call replaces the previous value, so getInitialData reports whatever was written last,
   * whether by script or by openPlayerInt.
   */
  @JavascriptInterface
  public void setInitialData(String data) {
    initialData = data;
  }

  public String getInitialData() {
    return initialData;
  }


  /**
   * Script reports a value here; the literal texts "undefined" and "null" that a stringified JS
   * value produces are treated like a Java null and become "" before the value reaches
   * nativeToJS.setRetVal.
   */
  @JavascriptInterface
  public void retVal(String value) {
    if (value == null || value.equals("undefined") || value.equals("null")) value = "";
    nativeToJS.setRetVal(value);
  }

  /**
   * Splits on "&", then each part on "=": "callback=cb&msg=a+b%20c" gives {callback: "cb", msg:
   * "a+b c"}. A part with no "=", or with a second "=" in its value, does not split into exactly
   * two pieces and is dropped, and a repeated key keeps its last value. Only values are
   * URL-decoded, not keys.
   */
  public HashMap<String, String> getMap(String url) {
    // window.location.href = 'poly://callback=<callback>&s[1]=<s1>';

    String[] parts = url.split("&");
    HashMap<String, String> result = new HashMap<String, String>();
    for (String part : parts) {
      if (part == null) continue;
      String[] keyValueParts = part.split("=");
      if (keyValueParts.length != 2) continue;
      // A plus is turned into %2B before decoding so that URLDecoder keeps it as "+" instead of
      // reading it as a space: "a+b" becomes "a%2Bb" and decodes back to "a+b".
      String value = keyValueParts[1].replaceAll("\\+", "%2B");
      try {
        // UTF-8 is a charset every Java runtime must support, so the empty catch below is not
        // reached for this charset name.
        value = URLDecoder.decode(value, "UTF-8");
      } catch (UnsupportedEncodingException e) {
      }
      result.put(keyValueParts[0], value);
    }

    return result;
  }

  /**
   * Looks up the script function name under "callback" and does nothing when the key is absent.
   * data is the source text of the argument list and is inserted as it stands: "'a', 'b'" produces
   * cb('a', 'b') and "" produces cb(), so callers quote and escape their own values.
   */
  public void callBack(HashMap<String, String> map, final String data /*unescaped*/) {
    String callback = map.get("callback");
    if (callback == null) return;

    final String p = callback + "(" + data + ")";
    // Posted to this instance's handler, but evaluated through PolyApplication.mainNativeToJS
    // against this instance's host page.
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        PolyApplication.mainNativeToJS.eval(p, host);
      }
    });
  }

  /**
   * Replaces the whole file with content, encoded by getBytes with the platform default charset,
   * which is UTF-8 on Android. Any failure, including a SecurityException from getFileFromPath or
   * a missing parent directory, is printed and swallowed, so callers cannot tell a failed write
   * from a successful one.
   */
  private void writeFile(String filename, String content) {
    try {
      File file = getFileFromPath(filename);
      FileOutputStream stream = new FileOutputStream(file);

      try {
        stream.write(content.getBytes());
      } catch(Exception e) {
        e.printStackTrace();
      } finally {
        // Closing in finally releases the stream even when the write throws.
        stream.close();
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sizes the buffer from file.length() and fills it with a single read call, then decodes it with
   * the default charset. Returns "" for a missing file, a rejected path or any other exception, so
   * an empty result can also mean the file could not be read.
   */
  public static String readFileInt(String filename) {
    try {
      File file = getFileFromPath(filename);
      byte[] content = new byte[(int)file.length()];

      FileInputStream stream = new FileInputStream(file);

      try {
        stream.read(content);
      } finally {
        stream.close();
      }

      return new String(content);
    } catch(Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * Returns the asset text synchronously to script. readLine strips line terminators and the lines
   * are appended without them, so an asset holding "a\nb" comes back as "ab". Returns "" when
   * there is no current activity and whatever was read so far when an IOException happens partway
   * through.
   */
  @JavascriptInterface
  public String readFileFromAssetsSync(String filename) {
    // The activity is needed only to reach the application context and its asset manager.
    if (PolyApplication.currentActivity == null) return "";
    Context myContext = PolyApplication.currentActivity.getApplicationContext();
    StringBuilder buf = new StringBuilder();
    try {
      InputStream json = myContext.getAssets().open(filename);
      BufferedReader in =
          new BufferedReader(new InputStreamReader(json, "UTF-8"));
      String str;

      while ((str = in.readLine()) != null) {
        buf.append(str);
      }

      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return buf.toString();
  }

  /**
   * Replies with the absolute paths of the immediate subdirectories joined by "|", for example
   * "<docs>/books/a|<docs>/books/b"; plain files are left out and the order is whatever listFiles
   * returns. The reply is "" when there are none, when path is not a directory or when the path is
   * rejected.
   */
  @JavascriptInterface
  public void getDirectories(final String callbackId, final String path) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        String res = "";
        try {
          File file = getFileFromPath(path);
          File[] dirs = file.listFiles();
          // listFiles returns null when the path is not a directory or cannot be read, which this
          // guard turns into an empty reply.
          if (dirs != null) for (File child : dirs) {
            if (child.isDirectory()) {
              if (res.length() != 0) res += "|";
              res += child.getAbsolutePath();
            }

          }
        } catch(Exception e) {
          e.printStackTrace();
        } finally {
          // Sending the reply in finally means the script callback fires even after an exception,
          // so the caller is not left waiting.
          nativeToJS.callback(callbackId, res, host);
        }
      }
    });
  }

  /**
   * Turns a missing key into "", so callers can call length() or equals without null checks; an
   * empty value and an absent key therefore look the same.
   */
  private String getParam(HashMap<String, String> map, String key) {
    String result = map.get(key);
    if (result == null) result = "";
    return result;
  }

  /**
   * Overload of the private writeFile(String, String); it replies "" whether or not the write
   * succeeded.
   */
  @JavascriptInterface
  public void writeFile(final String callbackId, final String path, final String data) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          writeFile(path, data);
        } finally {
          nativeToJS.callback(callbackId, "", host);
        }
      }
    });
  }

  /**
   * Replies with the file's content, or "" when readFileInt could not read it.
   */
  @JavascriptInterface
  public void readFile(final String callbackId, final String path) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        String res = "";
        try {
          res = readFileInt(path);
        } finally {
          nativeToJS.callback(callbackId, res, host);
        }
      }
    });
  }

  /**
   * Both names are resolved inside dir, and each resulting path is checked against the documents
   * directory. Replies "true" when File.renameTo reports success and "" otherwise, including when
   * either path is rejected.
   */
  @JavascriptInterface
  public void renameFile(final String callbackId, final String dir, final String oldName, final String newName) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        boolean res = false;
        try {
          File oldFile = getFileFromPath(dir + "/" + oldName);
          File newFile = getFileFromPath(dir + "/" + newName);
          res = oldFile.renameTo(newFile);
        } catch(Exception e) {
          e.printStackTrace();
        } finally {
          nativeToJS.callback(callbackId, res ? "true" : "", host);
        }
      }
    });
  }

  /**
   * Replies with the size in bytes as a decimal string; File.length gives 0 for a missing file and
   * size stays 0 for a rejected path, so empty, missing and rejected files all reply "0".
   */
  @JavascriptInterface
  public void getFileSize(final String callbackId, final String filepath) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        long size = 0;
        try {
          File file = getFileFromPath(filepath);
          size = file.length();
        } catch(Exception e) {
          e.printStackTrace();
        } finally {
          nativeToJS.callback(callbackId, Long.toString(size), host);
        }
      }
    });
  }

  /**
   * filename is relative to the books folder under the documents directory, e.g. "mybook" becomes
   * "<docs>/books/mybook". Only a directory is removed; a plain file with that name is kept. The
   * reply is "" in every case.
   */
  @JavascriptInterface
  public void removeDirectory(final String callbackId, final String filename) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          File file = getFileFromPath(Utils.getDocumentDir() + "/books/" + filename);
          if (file.isDirectory()) {
            deleteAllFolder(file);
          }
        } catch(Exception e) {
          e.printStackTrace();
        } finally {
          nativeToJS.callback(callbackId, "", host);
        }
      }
    });
  }

  /**
   * Depth-first: children are removed before their directory because File.delete fails on a
   * non-empty directory. The results of delete are ignored, so a partly deleted tree raises no
   * error, and a plain file passed in directly is simply deleted.
   */
  private void deleteAllFolder(File dir) {
    if(dir.isDirectory()) {
      File[] children = dir.listFiles();
      if (children != null) {
        for(File child : children) {
          deleteAllFolder(child);
        }
      }
    }

    dir.delete();
  }

  private static File getFileFromPath(String path) {
    File file;
    if (path.startsWith("file://")) {
      file = new File(Uri.parse(path).getPath());
    } else {
      // e.g. "articles.json" becomes "<docs>/articles.json", which is how
      // readFileInt("articles.json") finds its file.
      if (!path.startsWith("/")) path = Utils.getDocumentDir() + "/" + path;
      file = new File(path);
    }
    try {
      // The base is canonicalized too, so a symbolic link inside the documents path itself does
      // not make valid files look outside it.
      File base = new File(Utils.getDocumentDir()).getCanonicalFile();
      if (!isInsideDir(file.getCanonicalFile(), base)) {
        throw new SecurityException("Path outside documents folder: " + path);
      }
    } catch (IOException e) {
      // A path whose canonical form cannot be computed is rejected rather than used unchecked.
      throw new SecurityException("Cannot resolve path: " + path);
    }
    return file;
  }

  /**
   * Walks from file up through its parents and compares each one with dir, so dir itself also
   * counts as inside. With dir "/d", "/d/books/a" checks "/d/books/a", "/d/books", "/d" and
   * returns true, while "/d2/x" never meets "/d" because whole path components are compared, not
   * string prefixes. File.equals compares path names, so both arguments must already be canonical.
   */
  private static boolean isInsideDir(File file, File dir) {
    for (File f = file; f != null; f = f.getParentFile()) {
      if (f.equals(dir)) return true;
    }
    return false;
  }

  /**
   * Replies with initialData exactly as stored, unlike getInitialDataParams, which escapes it and
   * changes each "%".
   */
  @JavascriptInterface
  public void getInitialData(final String callbackId) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        nativeToJS.callback(callbackId, initialData, host);
      }
    });
  }

  /**
   * Passes false as the first argument and forwards noEvent; the close itself runs on the GUI
   * handler.
   */
  @JavascriptInterface
  public void closeDict(final boolean noEvent) {
    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {
        DictPopupWindow.close(false, noEvent);
      }
    });
  }

  @JavascriptInterface
  public void showArticleTitle(final String title, final boolean showDislikeBtn, final boolean showBookmarkBtn) {
    if (PolyApplication.currentActivity instanceof ArticleActivity) {
      PolyApplication.getGuiHandler().post(new Runnable() {
        @Override
        public void run() {
          // The type was checked before posting to avoid a useless post, and is checked again here
          // because the current activity can change before the runnable runs.
          if (!(PolyApplication.currentActivity instanceof ArticleActivity)) return;

          ((ArticleActivity)PolyApplication.currentActivity).showArticleTitle(title, showDislikeBtn, showBookmarkBtn);
        }
      });
    }
  }

  /**
   * Entry point from script; the work is done by logEventForUrl.
   */
  @JavascriptInterface
  public void logEvent(String url) {
    logEventForUrl(url);
  }

  public static void logEventForUrl(String url) {
    if (!url.startsWith("poly://logEvent?")) {
      url = "poly://logEvent?" + url;
    }

    Uri uri = Uri.parse(url);
    Set<String> args = uri.getQueryParameterNames();

    Map<String, String> params = new HashMap<>();
    for (String s : args) {
      params.put(s, uri.getQueryParameter(s));
    }

    // eventName also stays inside params; logEventWithParams removes it before sending.
    String eventName = uri.getQueryParameter("eventName");
    logEventWithParams(eventName, params);
  }

  /**
   * Pairs names[i] with values[i]; values must be at least as long as names or an
   * ArrayIndexOutOfBoundsException is thrown, and a repeated name keeps its last value.
   */
  public static void logEventWithParams(String eventName, String[] names, String[] values) {
    Map<String, String> params = new HashMap<>();

    for (int i = 0; i < names.length; ++i) {
      params.put(names[i], values[i]);
    }

    logEventWithParams(eventName, params);
  }

  /**
   * Sends one event to the analytics helpers after removing its control keys; note that it removes
   * them from the caller's map.
   */
  public static void logEventWithParams(String eventName, Map<String, String> params) {
    if (eventName == null) return;

    // With perSession "true", the name is recorded in Flurry.loggedEvents and later events with
    // that name are dropped; when that set is null nothing is deduplicated. The check runs before
    // the console test, so a per-session console event is also written only once.
    String perSession = params.get("perSession");
    boolean doOnce = (perSession != null && perSession.equals("true"));
    if (doOnce && (Flurry.loggedEvents != null)) {
      if (Flurry.loggedEvents.contains(eventName)) return;
      Flurry.loggedEvents.add(eventName);
    }

    // "console" events only write their msg parameter to logcat and never reach analytics.
    if (eventName.equals("console")) {
      Log.i("poly", "console: " + params.get("msg"));
      return;
    }

    String timedString = params.get("timed");
    String endTimed = params.get("endTimed");

    // These keys only steer how the event is logged, so they are removed before the remaining
    // entries are sent as event parameters.
    params.remove("callback");
    params.remove("eventName");
    params.remove("perSession");
    params.remove("endTimed");
    params.remove("timed");

    // endTimed "true" closes a timed event. When analytics are ignored the else branch runs
    // instead, where only the debug log line below is written.
    if (!Utils.ignoreAnalytics() && endTimed != null && endTimed.equals("true")) {
      Flurry.endTimedEvent(eventName, params);
    } else {
      Log.d("poly", "Event: " + eventName + " " + params.toString());
      if (!Utils.ignoreAnalytics()) {
        // The same cleaned parameters also go to Firebase, copied into a Bundle as strings, with
        // the current activity passed along.
        Flurry.logEvent(eventName, params, (timedString != null) && timedString.equals("true"));

        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : params.entrySet()) {
          bundle.putString(entry.getKey(), entry.getValue());
        }
        Firebase.logEvent(PolyApplication.currentActivity, eventName, bundle);
      }
    }
  }

  /**
   * Static, so native code can use it without a bridge instance; name and value are placed inside
   * single quotes and logSpecialEvent is run on the home host page.
   */
  public static void sendLogEvent(final String name, final String value) {
    PolyApplication.mainNativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        PolyApplication.mainNativeToJS.eval(String.format("window.poly.users.core.logSpecialEvent('%s', '%s')", name, value), Utils.getHomeHost());
      }
    });
  }

  /**
   * Forwards the post id and the show flag, with fixed true and false in the other two positions.
   */
  @JavascriptInterface
  public void showTweetPreview(final String twitterPostId, final boolean show) {
    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {
        if (!(PolyApplication.currentActivity instanceof ArticleActivity)) return;

        ((ArticleActivity)PolyApplication.currentActivity).showTweetPreview(true, twitterPostId, false, show);
      }
    });
  }

  /**
   * Runs only when the current activity implements BGHelp.BGHelpDelegate, checked both before and
   * after the post.
   */
  @JavascriptInterface
  public void showHelp(final int helpIdx, final String id, final int timeout) {
    if (PolyApplication.currentActivity instanceof BGHelp.BGHelpDelegate) {
      PolyApplication.getGuiHandler().post(new Runnable() {
        @Override
        public void run() {
          if (!(PolyApplication.currentActivity instanceof BGHelp.BGHelpDelegate)) return;

          ((BGHelp.BGHelpDelegate)PolyApplication.currentActivity).showHelpFor(helpIdx, id, timeout);
        }
      });
    }
  }

  /**
   * Shows data as a dialog that has only an OK button, through alertAndroid.
   */
  @JavascriptInterface
  public void showError(String data) {
    alertAndroid(data);
  }

  /**
   * DictPopupWindow is told at once on the calling thread, while the article screen's preview is
   * updated on the GUI handler with !isCloze, so switching cloze on passes false.
   */
  @JavascriptInterface
  public void onClozeMode(final boolean isCloze) {
    DictPopupWindow.onClozeMode(isCloze);
    if (PolyApplication.currentActivity instanceof ArticleActivity) {
      PolyApplication.getGuiHandler().post(new Runnable() {
        @Override
        public void run() {
          if (!(PolyApplication.currentActivity instanceof ArticleActivity)) return;

          ((ArticleActivity)PolyApplication.currentActivity).showTweetPreview(!isCloze, "", true, false);
        }
      });
    }
  }

  /**
   * BGHelp.close runs on the GUI handler whatever the current activity is.
   */
  @JavascriptInterface
  public void closeHelp() {
    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {
        BGHelp.close();
      }
    });
  }

  /**
   * Replies with an empty string through the callback id; text and lang are not read.
   */
  @JavascriptInterface
  public void analyze(final String callbackId, final String text, final String lang) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        nativeToJS.callback(callbackId, "", host);
      }
    });
  }

  /**
   * Both button texts are empty, so confirm uses "OK" for the positive button; AlertDialog does
   * not show a button whose text is empty, so the cancel button stays hidden.
   */
  @JavascriptInterface
  public void alertAndroid(String msg) {
    confirm(msg, "", "");
  }

  /**
   * An empty okText becomes the literal "OK" here, so the localized Button_OK fallback in the
   * private confirm is never used on this path. OK runs window.poly.okFunc only if it exists,
   * while cancel calls window.poly.cancelFunc without that check.
   */
  @JavascriptInterface
  public void confirm(String msg, String okText, String cancelText) {
    confirm(msg, okText.length() == 0 ? "OK" : okText, cancelText, "window.poly.okFunc && window.poly.okFunc()", "window.poly.cancelFunc()");
  }

  /**
   * Caches every argument in the static last* fields, then either shows the message in the popup
   * or, when msg is empty, asks the page what to do instead. x is accepted but not used.
   */
  @JavascriptInterface
  public void dictPopup(final String lemma, final String word, final String pos, final String msg,
                        final boolean wasAnalyzed, final String knowledge, final int wordIndex,
                        final String gotPos, final int x, final int y, final int grade, final String grammarData,
                        final String definitions, final String difficulty, final String lemmas) {

    // -1 marks a knowledge value that is null, empty or not a number: "3" gives 3 and "x" gives
    // -1.
    int knowledgeInt = -1;
    try {
      knowledgeInt = Integer.parseInt(knowledge, 10);
    } catch (Exception e) {
      // nothing
    }
    final int finalKnowledgeInt = knowledgeInt;

    // Falls back to the single lemma when no lemma list was given.
    String lemmasValue = lemma;
    if (lemmas != null && lemmas.length() != 0) {
      lemmasValue = lemmas;
    }
    final String finalLemmas = lemmasValue;

    // The cache is written before branching so that a later dictShow call uses this call's values.
    lastLemma = lemma;
    lastLemmas = finalLemmas;
    lastWord = word;
    lastPos = pos;
    lastMsg = msg;
    lastKnowledge = finalKnowledgeInt;
    lastWordIndex = wordIndex;
    lastGotPos = gotPos;
    lastTop = y;
    lastGrade = grade;
    lastGrammarData = grammarData;
    lastDefinitions = definitions;
    lastDifficulty = difficulty;

    // An empty message means there is no translation to show, so one of three actions is chosen on
    // nativeToJS.handler.
    if (msg == null || msg.length() == 0) {
      nativeToJS.handler.post(new Runnable() {
        @Override
        public void run() {
          String noAutoWebDict = nativeToJS.eval("window.poly.users.core.getNoAutoWebDict() ? 'true' : ''", PolyApplication.currentHost);
          // Since lastMsg was just set to this call's empty msg, dictShow("") shows the
          // DictPopup_NoTranslations text.
          if (noAutoWebDict.equals("true")) {
            dictShow("");
          } else if (wasAnalyzed) {
            // The language name and l1 are read from the page on this thread, and onOpenDict(true)
            // is called there, before opening the web dictionary is posted to the GUI handler.
            final String name = nativeToJS.eval("window.poly.users.core.getCurrentLanguage().name", PolyApplication.currentHost);
            final String l1 = nativeToJS.eval("window.poly.users.core.getCurrentLanguage().l1", PolyApplication.currentHost);
            nativeToJS.eval("window.poly.onOpenDict && window.poly.onOpenDict(true)", PolyApplication.currentHost);
            PolyApplication.getGuiHandler().post(new Runnable() {
              @Override
              public void run() {
                WebDictActivity.openWebDict(lemma, pos, name, l1);
              }
            });
          } else {
            // Neither case applies, so the page only clears its selection and no popup appears.
            nativeToJS.eval("window.poly.clearSelection()", PolyApplication.currentHost);
          }
        }
      });
      return;
    }

    // A non-empty message is shown straight away with this call's values and with lemmas already
    // filled in by the fallback above.
    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {
        DictPopupWindow.showMsg(msg, lemma, word, pos, gotPos, wordIndex, grade, y, finalKnowledgeInt, grammarData, definitions, difficulty, finalLemmas);
      }
    });
  }

  /**
   * Merges the new text with the cached lastMsg and shows it with the other values cached by the
   * last dictPopup. Both empty gives the NoTranslations text; a new empty msg with a non-empty
   * lastMsg returns without showing anything; both non-empty gives "new|last", e.g. "hus" and
   * "house" give "hus|house"; a new msg with an empty lastMsg is shown as it is.
   */
  @JavascriptInterface
  public void dictShow(String msg) {
    if (msg == null || msg.length() == 0) {
      if (lastMsg == null || lastMsg.length() == 0) {
        msg = PolyApplication.currentActivity.getResources().getString(R.string.DictPopup_NoTranslations);
      } else {
        return;
      }
    }
    else if (lastMsg != null && lastMsg.length() != 0) {
      msg = String.format("%s|%s", msg, lastMsg);
      if (!msg.contains("|")) msg += "|";
    }

    final String msgFinal = msg;
    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {
        DictPopupWindow.showMsg(msgFinal, lastLemma, lastWord, lastPos, lastGotPos, lastWordIndex, lastGrade, lastTop, lastKnowledge, lastGrammarData, lastDefinitions, lastDifficulty, lastLemmas);
      }
    });
  }

  /**
   * Replies with the documents directory that every relative path in this class is resolved
   * against.
   */
  @JavascriptInterface
  public void getDocumentsDir(final String callbackId) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        nativeToJS.callback(callbackId, Utils.getDocumentDir(), host);
      }
    });
  }

  /**
   * Forwarded only when a BookActivity is current at the time the runnable runs.
   */
  @JavascriptInterface
  public void onPageOpen(final boolean hasBookmark,
                         final boolean nextEnabled, final boolean prevEnabled, final String pageNo) {
    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {
        if (!(PolyApplication.currentActivity instanceof BookActivity)) return;
        ((BookActivity)PolyApplication.currentActivity).onPageOpen(hasBookmark, nextEnabled, prevEnabled, pageNo);
      }
    });
  }


  /**
   * Replies with five "|"-separated fields: books directory with a trailing "/", folder name plus
   * "/", the literal "knowledge", the page CFI, and "true" in landscape or "" otherwise, e.g.
   * "<docs>/books/|mybook/|knowledge|<cfi>|true". res is a field of the runnable, so if building
   * it throws, the finally block still replies "".
   */
  @JavascriptInterface
  public void getBookDir(final String callbackId) {
    nativeToJS.handler.post(new Runnable() {
      String res = "";
      @Override
      public void run() {
        try {
          res = String.format("%s|%s|%s|%s|%s",
              Utils.getDocumentDir() + "/books/",
              BookActivity.getFolderName() + "/", "knowledge",
              BookActivity.getPageCfi(),
              PolyApplication.currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "true" : "");
        } finally {
          nativeToJS.callback(callbackId, res, host);
        }
      }
    });
  }

  /**
   * Passes -1 for bgColor, the same value that showToast(String) uses when the request has no
   * bgColor key.
   */
  @JavascriptInterface
  public void showToast(String msg, boolean showAsLong, boolean isError)  {
    showToast(msg, showAsLong, isError, -1);
  }

  /**
   * A "localize:" prefix makes the rest a string resource name: "localize:Error_NoConnection"
   * shows that resource's text. The text is resolved on the calling thread; only the toast is
   * posted to the GUI handler.
   */
  private void showToast(final String origMsg, final boolean showAsLong, final boolean isError, final int bgColor) {
    final String msg = origMsg.startsWith("localize:") ? Utils.getStringResourceByName(origMsg.substring("localize:".length())) : origMsg;
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        Utils.showToast(msg, showAsLong, isError, false, bgColor);
      }
    });
  }

  /**
   * Runs the delete directly on the calling thread, while saves are queued on nativeToJS.handler;
   * a saveAnalysis still waiting in that queue is applied after this delete.
   */
  @JavascriptInterface
  public void clearAnalyses() {
    PolyApplication.dbPoly.execSQL("delete from analyses");
  }

  /**
   * The row key is the four values bookName, chapter, page and textContent; the reply is the
   * string that dbPoly.query returns for the three selected columns.
   */
  @JavascriptInterface
  public void getAnalysis(final String callbackId, final String bookName, final String chapter, final String page, final String textContent) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        String res = "";
        try {
          res = PolyApplication.dbPoly.query("select analyzed, userData, analyzedTokens from analyses where bookName = ? and chapter = ? and page = ? and textContent = ?",
            new String[]{bookName, chapter, page, textContent});
        } finally {
          nativeToJS.callback(callbackId, res, host);
        }
      }
    });
  }

  /**
   * Inserts only when no row has the same four key values, so the first save for a page is kept
   * and later ones are ignored rather than updating it. The insert has no column list, so the
   * seven values must follow the table's column order.
   */
  @JavascriptInterface
  public void saveAnalysis(final String bookName, final String chapter, final String page, final String textContent, final String analyzed, final String userData, final String analyzedTokens) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        String res = PolyApplication.dbPoly.query("select * from analyses where bookName = ? and chapter = ? and page = ? and textContent = ?",
          new String[]{bookName, chapter, page, textContent});
        // A non-empty query result means a matching row already exists.
        if (res.length() != 0) return;

        PolyApplication.dbPoly.execSQL("insert into analyses values(?, ?, ?, ?, ?, ?, ?)",
          new String[]{bookName, chapter, page, textContent, analyzed, userData, analyzedTokens});
      }
    });
  }

  /**
   * Deletes every cached analysis of the book; runs on nativeToJS.handler, unlike clearAnalyses.
   */
  @JavascriptInterface
  public void deleteAnalyses(final String bookName) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        PolyApplication.dbPoly.execSQL("delete from analyses where bookName = ?", new String[]{bookName});
      }
    });
  }

  /**
   * Non-article kinds are stored with a "post" prefix: kind "post" with id "42" looks up "post42",
   * the same form that getHaveReadFor matches with "post%".
   */
  @JavascriptInterface
  public void getHaveRead(final String callbackId, final String kind, final String origId) {

    final String id = kind.equals("article") ? origId : "post" + origId;

    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        String res = "";
        try {
          res = PolyApplication.dbPoly.query("select * from haveread where id = ?",
            new String[]{id});
        } finally {
          nativeToJS.callback(callbackId, res, host);
        }
      }
    });
  }

  /**
   * Records the id once; a second save for the same id is skipped, so the first createdAt is kept.
   */
  @JavascriptInterface
  public void saveHaveRead(final String kind, final String origId, final String createdAt) {

    final String id = kind.equals("article") ? origId : "post" + origId;

    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        String res = PolyApplication.dbPoly.query("select * from haveread where id = ?",
          new String[]{id});
        if (res.length() != 0) return;

        PolyApplication.dbPoly.execSQL("insert into haveread values(?, ?)", new String[]{id, createdAt});
      }
    });
  }

  /**
   * Replies with the haveread column of the paragraph row, as formatted by dbPoly.query.
   */
  @JavascriptInterface
  public void getParagraph(final String callbackId, final String bookName, final String chapter, final String textContent) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        String res = "";
        try {
          res = PolyApplication.dbPoly.query("select haveread from paragraphs where bookName = ? and chapter = ? and textContent = ?",
            new String[]{bookName, chapter, textContent});
        } finally {
          nativeToJS.callback(callbackId, res, host);
        }
      }
    });
  }

  /**
   * The task is posted to the same handler twice, so the check and insert run only after any tasks
   * that were already queued when the outer task ran. A new row gets haveread 'true', and an
   * existing row is left unchanged.
   */
  @JavascriptInterface
  public void saveParagraph(final String bookName, final String chapter, final String textContent) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        nativeToJS.handler.post(new Runnable() {
          @Override
          public void run() {
            String res = PolyApplication.dbPoly.query("select * from paragraphs where bookName = ? and chapter = ? and textContent = ?",
              new String[]{bookName, chapter, textContent});
            if (res.length() != 0) return;

            PolyApplication.dbPoly.execSQL("insert into paragraphs values(?, ?, ?, 'true')",
              new String[]{bookName, chapter, textContent});
          }
        });
      }
    });
  }

  /**
   * Runs directly on the calling thread, like clearAnalyses, so a saveArticleParagraph still
   * queued on nativeToJS.handler is applied afterwards.
   */
  @JavascriptInterface
  public void clearArticleParagraphs() {
    PolyApplication.dbPoly.execSQL("delete from articleParagraphs");
  }

  /**
   * Same doubly queued check-then-insert as saveParagraph, keyed by article id and paragraph text.
   */
  @JavascriptInterface
  public void saveArticleParagraph(final String articleId, final String textContent) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        nativeToJS.handler.post(new Runnable() {
          @Override
          public void run() {
            String res = PolyApplication.dbPoly.query("select * from articleParagraphs where articleId = ? and textContent = ?",
              new String[]{articleId, textContent});
            if (res.length() != 0) return;

            PolyApplication.dbPoly.execSQL("insert into articleParagraphs values(?, ?, 'true')",
              new String[]{articleId, textContent});
          }
        });
      }
    });
  }

  /**
   * Replies with the haveread column for the article paragraph, as formatted by dbPoly.query.
   */
  @JavascriptInterface
  public void getArticleParagraph(final String callbackId, final String articleId, final String textContent) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        String res = "";
        try {
          res = PolyApplication.dbPoly.query("select haveread from articleParagraphs where articleId = ? and textContent = ?",
            new String[]{articleId, textContent});
        } finally {
          nativeToJS.callback(callbackId, res, host);
        }
      }
    });
  }

  /**
   * In a BrowserActivity, browseToArticle is called directly on the calling thread, not posted. In
   * an ArticleActivity, the url and filename are stored in BrowserActivity's static next* fields
   * and the article screen is finished; nothing here opens the browser itself, and any other
   * activity ignores the call.
   */
  @JavascriptInterface
  public void browseToUrl(final String url, final String filename) {
    if (PolyApplication.currentActivity instanceof BrowserActivity) {
      ((BrowserActivity) PolyApplication.currentActivity).browseToArticle(filename, url, true);
    } else if (PolyApplication.currentActivity instanceof ArticleActivity) {
      PolyApplication.getGuiHandler().post(new Runnable() {
        @Override
        public void run() {
          BrowserActivity.nextFilename = filename;
          BrowserActivity.nextUrl = url;
          PolyApplication.currentActivity.finish();
        }
      });
    }
  }

  /**
   * Returns PolyApplication.lastExpression synchronously to script.
   */
  @JavascriptInterface
  public String getLastExpression() {
    return PolyApplication.lastExpression;
  }

  /**
   * Builds a limit message from string resources and shows it with OK and Cancel buttons that only
   * close the dialog. contentType "_easyArticle" or "_book" selects the content noun and any other
   * value uses the articles noun; remains 1 selects the singular hour word, so remains 1 reads as
   * one hour and remains 3 uses the plural form.
   */
  @JavascriptInterface
  public void checkIt(final int remains, final String contentType, final int allowed) {
    Resources res = PolyApplication.currentActivity.getResources();

    String msgPart1 = res.getString(R.string.Message_OpenNotAllowed);
    String msgPart2 = res.getString(R.string.Message_OpenNotAllowed_1_articles);
    if (contentType.equals("_easyArticle")) {
      msgPart2 = res.getString(R.string.Message_OpenNotAllowed_1_easy_articles);
    }
    else if (contentType.equals("_book")) {
      msgPart2 = res.getString(R.string.Message_OpenNotAllowed_1_book_pages);
    }
    String msgPart3 = res.getString(R.string.Message_OpenNotAllowed_3_hours);
    if (remains == 1) {
      msgPart3 = res.getString(R.string.Message_OpenNotAllowed_3_hour);
    }

    // The argument order allowed, noun, remains, unit must match the placeholders of
    // Message_OpenNotAllowed.
    final String msg = String.format(msgPart1, allowed, msgPart2, remains, msgPart3);

    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {

        AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity)
            .setMessage(msg)
            .setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(res.getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        })
          . setNegativeButton(res.getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });

        builder.show();
      }
    });
  }

  /**
   * url does not matter in this mode, because isForAndroid true only checks the device's active
   * network.
   */
  @JavascriptInterface
  public void checkConnectionForUrl(String url) {
    checkConnection(url, true);
  }

  /**
   * With isForAndroid the device's active network is checked. Otherwise a connection to url is
   * opened with a 20000 ms connect timeout on the calling thread, which blocks until it connects
   * or fails. Within this class both callers pass true. An alert is shown only when a check
   * produced an error message.
   */
  public static void checkConnection(String url, boolean isForAndroid) {
    // Returns at once while an earlier connection alert is still on screen, so failures do not
    // stack dialogs.
    if (connectionAlert != null && connectionAlert.isShowing()) return;

    String errorMsg = "";

    Resources res = PolyApplication.currentActivity.getResources();

    if (isForAndroid) {
      ConnectivityManager cm =
        (ConnectivityManager) PolyApplication.currentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

      if (activeNetwork == null || !activeNetwork.isAvailable()) {
        // The no-connection text is a format string that takes the app's display name.
        errorMsg = String.format(res. getString(R.string.Error_NoConnection), Utils.appDisplayName());
      }
    } else {
      try {
        URL urlObj = new URL(url);
        URLConnection connection = urlObj.openConnection();
        connection.setConnectTimeout(20000);
        connection.connect();
      } catch (Exception e) {
        errorMsg = res.getString(R.string.Error_ConnectionError);
      }
    }
    if (errorMsg.length() == 0) return;

    final String message = errorMsg;
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity)
            .setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(res.getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });

        // Stored before being shown so that the next call's isShowing check and showToast(String)
        // see it.
        connectionAlert = builder.create();

        connectionAlert.show();
      }
    });
  }

  /**
   * Queued through nativeToJS.handler and then the GUI handler; opens ArticleActivity for the
   * fixed file name "excerpt", marked as not a tweet and not in the list.
   */
  @JavascriptInterface
  public void openArticleExcerpt() {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        PolyApplication.getGuiHandler().post(new Runnable() {
          @Override
          public void run() {
              Intent articleIntent = new Intent(PolyApplication.currentActivity.getApplicationContext(), ArticleActivity.class);
              articleIntent.putExtra("filename", "excerpt");
              articleIntent.putExtra("isTweet", false);
              articleIntent.putExtra("notInList", true);
              PolyApplication.currentActivity.startActivity(articleIntent);
          }
        });
      }
    });
  }

  /**
   * Replaces the shared settings object on success; invalid JSON is printed and leaves the old
   * object in place.
   */
  @JavascriptInterface
  public void setClientSettings(String settings) {
    try {
      clientSettings = new JSONObject(settings);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @JavascriptInterface
  public void onPageReady() {
    // Only this outer check guards against a missing activity; the runnable calls onPageReady
    // without checking again.
    if (PolyApplication.currentActivity != null) {
      PolyApplication.getGuiHandler().post(new Runnable() {
        @Override
        public void run() {
          PolyApplication.currentActivity.onPageReady();
        }
      });
    }
  }

  @JavascriptInterface
  public void updateSlider(final int currentTime, final int duration) {
    // Any duration above 1000 * 1000 * 1000 is dropped before any UI work.
    if (duration > 1000 * 1000 * 1000) return;

    if (PolyApplication.currentActivity instanceof PlayerActivity) {
      PolyApplication.getGuiHandler().post(new Runnable() {
        @Override
        public void run() {
          if (!(PolyApplication.currentActivity instanceof PlayerActivity)) return;

          ((PlayerActivity)PolyApplication.currentActivity).updateSlider(currentTime, duration);
        }
      });
    }
  }

  @JavascriptInterface
  public void playerPlay(final boolean playOrPause, final int currentTime) {
    if (PolyApplication.currentActivity instanceof PlayerActivity) {
      PolyApplication.getGuiHandler().post(new Runnable() {
        @Override
        public void run() {
          if (!(PolyApplication.currentActivity instanceof PlayerActivity)) return;

          ((PlayerActivity)PolyApplication.currentActivity).playerPlay(playOrPause, currentTime);
        }
      });
    }
  }

  @JavascriptInterface
  public void playerPlayCast(final boolean playOrPause) {
    if (PolyApplication.currentActivity instanceof PlayerActivity) {
      PolyApplication.getGuiHandler().post(new Runnable() {
        @Override
        public void run() {
          if (!(PolyApplication.currentActivity instanceof PlayerActivity)) return;

          ((PlayerActivity)PolyApplication.currentActivity).playerPlayCast(playOrPause);
        }
      });
    }
  }

  @JavascriptInterface
  public void speakSentence(final String url) {
    if (PolyApplication.currentActivity instanceof ReaderActivity) {
      PolyApplication.getGuiHandler().post(new Runnable() {
        @Override
        public void run() {
          if (!(PolyApplication.currentActivity instanceof ReaderActivity)) return;

          ((ReaderActivity)PolyApplication.currentActivity).speakSentence(url);
        }
      });
    }
  }

  /**
   * The runnable given to resetSpeech replies to callbackId when the reader calls it. If the
   * current activity is not a ReaderActivity at either check, nothing is called and the script
   * callback never fires.
   */
  @JavascriptInterface
  public void resetSpeech(final String callbackId, final String url) {
    if (PolyApplication.currentActivity instanceof ReaderActivity) {
      PolyApplication.getGuiHandler().post(new Runnable() {
        @Override
        public void run() {
          if (!(PolyApplication.currentActivity instanceof ReaderActivity)) return;

          ((ReaderActivity)PolyApplication.currentActivity).resetSpeech(url, new Runnable() {
            @Override
            public void run() {
              nativeToJS.callback(callbackId, "'", host);
            }
          });
        }
      });
    }
  }

  @JavascriptInterface
  public void pauseSpeech(final String url) {
    if (PolyApplication.currentActivity instanceof ReaderActivity) {
      PolyApplication.getGuiHandler().post(new Runnable() {
        @Override
        public void run() {
          if (!(PolyApplication.currentActivity instanceof ReaderActivity)) return;

          ((ReaderActivity)PolyApplication.currentActivity).pauseSpeech(url);
        }
      });
    }
  }

  @JavascriptInterface
  public void speakNextBlock() {
    if (PolyApplication.currentActivity instanceof ReaderActivity) {
      PolyApplication.getGuiHandler().post(new Runnable() {
        @Override
        public void run() {
          if (!(PolyApplication.currentActivity instanceof ReaderActivity)) return;

          ((ReaderActivity)PolyApplication.currentActivity).speakNextBlock();
        }
      });
    }
  }

  /**
   * Routed through nativeToJS.handler before the GUI handler, so the finish comes after tasks that
   * were already queued on nativeToJS.handler.
   */
  @JavascriptInterface
  public void closeArticle() {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        PolyApplication.getGuiHandler().post(new Runnable() {
          @Override
          public void run() {
            if (PolyApplication.currentActivity instanceof ArticleActivity) {
              PolyApplication.currentActivity.finish();
            }
          }
        });
      }
    });
  }

  @JavascriptInterface
  public void openPlayer(
    String filename, String subtitleUrl, String title, final int duration, String episodeId, String otherData, boolean showVideoSwitches) {
    String url = String.format("article://%s", filename);

    openPlayerInt(url, subtitleUrl, title, duration, "", episodeId, otherData, true, "", "", "", showVideoSwitches);
  }

  @JavascriptInterface
  public void closePlayer() {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        PolyApplication.getGuiHandler().post(new Runnable() {
          @Override
          public void run() {
            if (PolyApplication.currentActivity instanceof PlayerActivity) {
              PolyApplication.currentActivity.finish();
            }
          }
        });
      }
    });
  }

  /**
   * Chooses the no-subtitles text by the Utils.isPlayer flag and shows it as a long error toast.
   */
  @JavascriptInterface
  public void restartVideo() {
    Resources res = PolyApplication.currentActivity.getResources();
    String msg = Utils.isPlayer() ? res.getString(R.string.Message_NoSubtitlesSVT) : res.getString(R.string.Message_NoSubtitles);
    showToast(msg, true, true);
  }

  /**
   * Builds and shows the dialog directly on the calling thread, without a post. OK posts
   * refreshData to the main web view through nativeToJS.handler.
   */
  private void refreshArticlesOnErrorInt() {
    Resources res = PolyApplication.currentActivity.getResources();

    AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity)
        .setMessage(res.getString(R.string.Message_refreshArticlesOnError))
        .setIcon(android.R.drawable.ic_dialog_alert);

    builder.setPositiveButton(res.getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        nativeToJS.handler.post(new Runnable() {
          @Override
          public void run() {
            nativeToJS.eval("window.poly.refreshData()", PolyApplication.mainWebView);
          }
        });
      }
    });

    builder.show();
  }

  /**
   * This form and the one-argument overload below behave the same, so script can call it with or
   * without an argument.
   */
  @JavascriptInterface
  public void refreshArticlesOnError() {
    refreshArticlesOnErrorInt();
  }

  @JavascriptInterface
  public void refreshArticlesOnError(String ignored) {
    refreshArticlesOnErrorInt();
  }

  /**
   * Loads the URL into the static PlayerActivity.emVideoView, only while a PlayerActivity is
   * current.
   */
  @JavascriptInterface
  public void exoMediaSetSrc(final String url) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        PolyApplication.getGuiHandler().post(new Runnable() {
          @Override
          public void run() {
            if (PolyApplication.currentActivity instanceof PlayerActivity) {
              PlayerActivity.emVideoView.setVideoURI(Uri.parse(url));
            }
          }
        });
      }
    });
  }

  @JavascriptInterface
  public void exoMediaPlay() {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        PolyApplication.getGuiHandler().post(new Runnable() {
          @Override
          public void run() {
            if (PolyApplication.currentActivity instanceof PlayerActivity) {
              PlayerActivity.emVideoView.start();
            }
          }
        });
      }
    });
  }

  /**
   * Unlike the other exoMedia calls, there is no activity type check; any exception from pause,
   * such as a missing view, is swallowed.
   */
  @JavascriptInterface
  public void exoMediaPause() {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        PolyApplication.getGuiHandler().post(new Runnable() {
          @Override
          public void run() {
            try {
              PlayerActivity.emVideoView.pause();
            } catch(Exception e) {
            }
          }
        });
      }
    });
  }

  @JavascriptInterface
  public void exoMediaRestart(final int time) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        PolyApplication.getGuiHandler().post(new Runnable() {
          @Override
          public void run() {
            if (PolyApplication.currentActivity instanceof PlayerActivity) {
              // restart is followed by seekTo, so the position is set after the restart.
              PlayerActivity.emVideoView.restart();
              PlayerActivity.emVideoView.seekTo(time);
            }
          }
        });
      }
    });
  }

  /**
   * The exoMedia getters run synchronously on the calling thread and read the static view
   * directly; they return 0, or false for exoMediaGetPlaying, when no PlayerActivity is current.
   */
  @JavascriptInterface
  public int exoMediaGetCurrentTime() {
    if (!(PolyApplication.currentActivity instanceof PlayerActivity)) return 0;
    return PlayerActivity.emVideoView.getCurrentPosition();
  }

  @JavascriptInterface
  public int exoMediaGetDuration() {
    if (!(PolyApplication.currentActivity instanceof PlayerActivity)) return 0;
    return PlayerActivity.emVideoView.getDuration();
  }

  @JavascriptInterface
  public void exoMediaSetCurrentTime(final int time) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        PolyApplication.getGuiHandler().post(new Runnable() {
          @Override
          public void run() {
            if (PolyApplication.currentActivity instanceof PlayerActivity) {
              PlayerActivity.emVideoView.seekTo(time);
            }
          }
        });
      }
    });
  }

  @JavascriptInterface
  public boolean exoMediaGetPlaying() {
    if (!(PolyApplication.currentActivity instanceof PlayerActivity)) return false;
    return PlayerActivity.emVideoView.isPlaying();
  }

  /**
   * setStepByStep, setAutoBubbles and playerSeek all check for a PlayerActivity before posting and
   * again inside the runnable.
   */
  @JavascriptInterface
  public void setStepByStep(final boolean stepByStep) {
    if (!(PolyApplication.currentActivity instanceof PlayerActivity)) return;

    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {
          if (PolyApplication.currentActivity instanceof PlayerActivity) {
            ((PlayerActivity)PolyApplication.currentActivity).setStepByStep(stepByStep);
          }
      }
    });
  }

  @JavascriptInterface
  public void setAutoBubbles(final boolean autoBubbles) {
    if (!(PolyApplication.currentActivity instanceof PlayerActivity)) return;

    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {
          if (PolyApplication.currentActivity instanceof PlayerActivity) {
            ((PlayerActivity)PolyApplication.currentActivity).setAutoBubbles(autoBubbles);
          }
      }
    });
  }

  @JavascriptInterface
  public void playerSeek(final int time) {
    if (!(PolyApplication.currentActivity instanceof PlayerActivity)) return;

    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
          if (PolyApplication.currentActivity instanceof PlayerActivity) {
            ((PlayerActivity)PolyApplication.currentActivity).playerSeek(time);
          }
      }
    });
  }

  /**
   * FLAG_ACTIVITY_CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the front, closes
   * the activities above it and hands it the intent instead of creating a new instance.
   */
  @JavascriptInterface
  public void downgradeLanguage() {
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        Intent homeIntent = new Intent(PolyApplication.currentActivity.getApplicationContext(), HomeActivity.class);
        homeIntent.addFlags(Intent. FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PolyApplication.currentActivity.startActivity(homeIntent);
      }
    });
  }

  /**
   * Active only when Utils.isSprakkraft is true and Utils.isPlayer is false; an empty email or
   * password is not saved.
   */
  @JavascriptInterface
  public void saveSharedPassword(final String email, final String password) {
    if (!Utils.isSprakkraft() || Utils.isPlayer()) return;

    if (email.length() == 0 || password.length() == 0) return;

    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
          PolyApplication.currentActivity.saveCredentials(email, password);
      }
    });
  }

  /**
   * Calls Adobe.trackState directly on the calling thread, while trackStateAdobe posts the same
   * call to the GUI handler.
   */
  @JavascriptInterface
  public void trackState(String state, String arg1, String arg2) {
    Adobe.trackState(state, arg1, arg2);
  }

  @JavascriptInterface
  public void doShare(String msg) {
    // Runs directly on the calling thread, without a post.
    HTMLBaseActivity.performShare(msg);
  }

  @JavascriptInterface
  public void backHome() {
    // Calls onLeave on the current activity directly from the calling thread.
    PolyApplication.currentActivity.onLeave();
  }

  @JavascriptInterface
  public void setInWordList(final String inList, final String lemma, final String pos) {
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        DictPopupWindow.setInWordList(inList, lemma, pos);
      }
    });
  }

  @JavascriptInterface
  public void trackStateAdobe(final String state, final String arg1, final String arg2) {
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        Adobe.trackState(state, arg1, arg2);
      }
    });
  }

  @JavascriptInterface
  public void openBadge(final String badgeId) {
     PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        PolyApplication.openBadge(badgeId);
      }
    });
  }

  /**
   * Reads the current language's id, name, l1 and level plus the user settings as JSON from the
   * main web view, then calls back with five quoted arguments: cb('id', 'name', 'l1', 'level',
   * '{...}').
   */
  @JavascriptInterface
  public void getLanguageData(final String url) {
    final HashMap<String, String> map = getMap(url);
    nativeToJS.handler.post(new Runnable() {
      public void run() {
        String langId = nativeToJS.eval("window.poly.users.getCurrentLanguage()._id", PolyApplication.mainWebView);
        String langName = nativeToJS.eval("window.poly.users.getCurrentLanguage().name", PolyApplication.mainWebView);
        String l1Name = nativeToJS.eval("window.poly.users.getCurrentLanguage().l1", PolyApplication.mainWebView);
        String langLevel = nativeToJS.eval("window.poly.users.getCurrentLanguage().level", PolyApplication.mainWebView);
        String userSettings = nativeToJS.eval("JSON.stringify(window.poly.users.user.settings)", PolyApplication.mainWebView);
        String res = String.format("'%s', '%s', '%s', '%s', '%s'", langId, langName, l1Name, langLevel, userSettings);
        callBack(map, res);
      }
    });
  }

  @JavascriptInterface
  public void checkReadyStates(final String url) {
    final HashMap<String, String> map = getMap(url);
    nativeToJS.handler.post(new Runnable() {
      public void run() {
        String states = getParam(map, "states");
        // states is put inside quotes as the argument, and the result of the page's check is
        // passed to the callback as its raw argument text.
        String res = nativeToJS.eval(String.format("window.poly.users.core.checkReadyStates('%s')", states), PolyApplication.mainWebView);
        callBack(map, res);
      }
    });
  }

  @JavascriptInterface
  public void getCategoriesData(final String url) {
    final HashMap<String, String> map = getMap(url);
    nativeToJS.handler.post(new Runnable() {
      public void run() {
        // categories is raw JSON text and the language name is added as a second quoted argument:
        // "[1,2]" with name "X" becomes cb([1,2], 'X').
        String categories = nativeToJS.eval("JSON.stringify(window.poly.users.currentCategories)", PolyApplication.mainWebView);
        String langName = nativeToJS.eval("(window.poly.users.getCurrentLanguage() || {}).name", PolyApplication.mainWebView);
        categories += ", '" + langName + "'";
        callBack(map, categories);
      }
    });
  }

  @JavascriptInterface
  public void categoriesChanged(final String url) {
    final HashMap<String, String> map = getMap(url);
    nativeToJS.handler.post(new Runnable() {
      public void run() {
        // Reloads posts and then articles in the main web view before the empty callback runs.
        nativeToJS.eval("window.poly.getPosts()", PolyApplication.mainWebView);
        nativeToJS.eval("window.poly.queryArticles()", PolyApplication.mainWebView);
        callBack(map, "");
      }
    });
  }

  /**
   * A missing ids key reaches getHaveReadFor as "" rather than null, so this path never takes the
   * dashboard branch that returns every read id.
   */
  @JavascriptInterface
  public void getHaveRead(final String url) {
    final HashMap<String, String> map = getMap(url);
    nativeToJS.handler.post(new Runnable() {
      public void run() {
        String ids = getParam(map, "ids");

        String minCreatedAt = getParam(map, "minCreatedAt");
        String maxCreatedAt = getParam(map, "maxCreatedAt");

        callBack(map, getHaveReadFor(getParam(map, "kind"), ids, minCreatedAt, maxCreatedAt));
      }
    });
  }

  /**
   * Returns a quoted, comma-separated string of ids, ready to be used as one callback argument.
   */
  public String getHaveReadFor(String kind, String ids, String minCreatedAt, String maxCreatedAt) {
    boolean queryPosts = kind.equals("post");
    // No ids (the dashboard): all read ids of that kind; posts are kept as "post" + id
    if (ids == null) return "'" + android.text.TextUtils.join(",", PolyApplication.dbPoly.queryToArray(queryPosts ?
        "select substr(id, 5) from haveread where id like ? order by id" : "select id from haveread where id not like ? order by id", new String[]{"post%"})) + "'";

    String[] articleIds = ids.split(",");
    // split drops trailing empty strings, so an ids string such as "," gives no elements and the
    // result is "" without quotes; an empty ids string still gives one empty element.
    if (articleIds.length == 0) return "";

    // Sorted with String order so that it lines up with the SQL "order by id" in the merge below;
    // for ASCII ids the two orders agree.
    Arrays.sort(articleIds);

    String[] readIds;
    if (queryPosts) {
      // Posts are picked by createdAt between the two bounds, compared as strings; their ids keep
      // the "post" prefix, which the merge matches by prefixing the requested ids.
      readIds = PolyApplication.dbPoly.queryToArray("select id from haveread where createdAt >= ? and createdAt <= ? order by id", new String[]{minCreatedAt, maxCreatedAt});
    } else {
      // Articles are limited to the range between the smallest and largest requested id and to
      // rows whose createdAt is empty.
      readIds = PolyApplication.dbPoly.queryToArray("select id from haveread where id >= ? and id <= ? and createdAt = '' order by id",
                                              new String[]{articleIds[0], articleIds[articleIds.length - 1]});
    }

    // Both lists are sorted, so walk them together to collect the ids that were read
    String res = "";
    // j only moves forward, so each stored id is compared once and the merge takes time in
    // proportion to the two lengths. Example: requested a1, a3, a5 and read a0, a3, a4: a0 is
    // passed, a3 matches, a4 is passed, and the result is "'a3'".
    int j = 0;
    for (int i = 0; i < articleIds.length; ++i) {
      String id = articleIds[i];
      // Requested ids are compared in stored form: "article" ids as given, other kinds with the
      // kind prefixed, e.g. "post" + "42".
      String cmp = kind.equals("article") ? id : (kind + id);
      while (j < readIds.length) {
        int c = readIds[j].compareTo(cmp);
        // A stored id greater than the current request stops the inner walk, and it is kept for
        // the next requested id.
        if (c > 0) break;

        if (c == 0) {
          if (res.length() != 0) res += ",";
          res += id;
        }

        // j also advances after a match, so a requested id that appears twice is reported only
        // once.
        ++j;
      }
    }

    return "'" + res + "'";
  }

  /**
   * Replies with the user's display name, language id and name, the contents of articles.json and
   * tweets.json, and the read ids of articles and posts. A non-empty clearHaveRead parameter
   * outside player mode first deletes all read records, so both lists come back empty. In player
   * mode the files and lists are replaced by empty placeholders.
   */
  @JavascriptInterface
  public void getDashboardData(final String url) {
    final HashMap<String, String> map = getMap(url);
    nativeToJS.handler.post(new Runnable() {
      public void run() {
        boolean isPlayer = Utils.isPlayer();
        if (!isPlayer && getParam(map, "clearHaveRead").length() != 0) {
          PolyApplication.dbPoly.execSQL("delete from haveread");
        }

        String displayName = nativeToJS.eval("window.poly.users.user.displayname", PolyApplication.mainWebView);
        String langId = nativeToJS.eval("window.poly.users.getCurrentLanguage()._id", PolyApplication.mainWebView);
        String langName = nativeToJS.eval("window.poly.users.getCurrentLanguage().name", PolyApplication.mainWebView);
        String articles = isPlayer ? "''" : readFileInt("articles.json");
        String tweets = isPlayer ? "''" : readFileInt("tweets.json");
        String articleHaveRead = isPlayer ? "'', '{}'" : getHaveReadFor("article", null, null, null);
        String tweetHaveRead = isPlayer ? "''" : getHaveReadFor("post", null, null, null);

        // Only displayName is escaped; articles, tweets and the read lists are inserted as raw
        // argument text, already in script form.
        String res = String.format("'%s', '%s', '%s', %s, %s, %s, %s", Utils.escape(displayName), langId, langName, articles, tweets, articleHaveRead, tweetHaveRead);

        callBack(map, res);
      }
    });
  }

  /**
   * The flags are parsed before posting; only "true" counts as set. A feed tweet also carries the
   * page's tweetsUserData.
   */
  @JavascriptInterface
  public void showArticle(final String url) {
    final HashMap<String, String> map = getMap(url);
    final boolean isTweet = getParam(map, "isTweet").equals("true");
    final boolean isFeed = getParam(map, "isFeed").equals("true");
    final boolean noBrowser = getParam(map, "noBrowser").equals("true");
    final boolean isHbo = getParam(map, "isHbo").equals("true");

    nativeToJS.handler.post(new Runnable() {
      public void run() {
        final String userData = isTweet && isFeed ? nativeToJS.eval("window.poly.tweetsUserData || {}", Utils.getHomeHost()) : "";

        PolyApplication.getGuiHandler().post(new Runnable() {
          public void run() {
            // An article screen that is already current is not opened again.
            if (PolyApplication.currentActivity instanceof ArticleActivity) return;

            Intent articleIntent = new Intent(
                PolyApplication.currentActivity.getApplicationContext(),
                isTweet || noBrowser ? ArticleActivity.class : BrowserActivity.class);
            articleIntent.putExtra("filename", isTweet ? getParam(map, "postId") : getParam(map, "filename"));
            articleIntent.putExtra("category", getParam(map, "category"));
            articleIntent.putExtra("isTweet", isTweet);
            articleIntent.putExtra("like", "{}");
            articleIntent.putExtra("userData", userData);
            articleIntent.putExtra("isFeed", isFeed);
            articleIntent.putExtra("isHbo", isHbo);

            if (!isTweet) {
              articleIntent.putExtra("url", getParam(map, "url"));
              articleIntent.putExtra("title", getParam(map, "title"));
            }

            PolyApplication.currentActivity.startActivity(articleIntent);
          }
        });
      }
    });
  }

  @JavascriptInterface
  public void showBook(String args) {
    final HashMap<String, String> map = getMap(args);

    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        // Does nothing when a BookActivity is already current.
        if (PolyApplication.currentActivity instanceof BookActivity) return;

        Intent bookIntent = new Intent(
            PolyApplication.currentActivity.getApplicationContext(), BookActivity.class);
        bookIntent.putExtra("folderName", getParam(map, "folderName"));
        bookIntent.putExtra("page", getParam(map, "page"));

        PolyApplication.currentActivity.startActivity(bookIntent);
      }
    });
  }

  /**
   * Parses the request and hands it to openPlayerInt. duration must be empty or an integer, or
   * parseInt throws; showVideoSwitches is set by any non-empty value, so "false" also turns it on.
   */
  @JavascriptInterface
  public void openPlayer(final String args) {
    final HashMap<String, String> map = getMap(args);
    final String url = getParam(map, "url");
    final String subtitleUrl = getParam(map, "subtitleUrl");
    final String urlVideo = getParam(map, "urlVideo");
    final String title = getParam(map, "title");
    final String durationStr = getParam(map, "duration");
    final int duration = durationStr == null || durationStr.length() == 0 ? 0 : Integer.parseInt(durationStr);
    final String programId = getParam(map, "programId");
    final String episodeId = getParam(map, "episodeId");
    final String otherData = getParam(map, "otherData");
    String seriesTitle = getParam(map, "seriesTitle");
    String episodeTitle = getParam(map, "episodeTitle");
    final boolean showVideoSwitches = getParam(map, "showVideoSwitches").length() != 0;

    openPlayerInt(url, subtitleUrl, title, duration, programId, episodeId, otherData, true, seriesTitle, episodeTitle, urlVideo, showVideoSwitches);
  }

  public void openPlayerInt(final String url, final String subtitleUrl, final String title, final int duration, final String programId, final String episodeId, final String otherData, boolean setInitial, final String seriesTitle, final String episodeTitle, final String urlVideo, final boolean showVideoSwitches) {
    nativeToJS.handler.post(new Runnable() {
      public void run() {
        final String token = nativeToJS.eval("localStorage.getItem('JWTToken')", PolyApplication.currentActivity.webView);
        final String lang = nativeToJS.eval("localStorage.getItem('currentLanguage')", PolyApplication.currentActivity.webView);

        final String otherDataValue = otherData == null ? "" : otherData;

        setInitialData(url + "|" + (urlVideo == null ? "" : urlVideo) + "|" + otherData);

        PolyApplication.getGuiHandler().post(new Runnable() {
          public void run() {
            // Nothing is started when a PlayerActivity is already current, although initialData
            // has already been replaced.
            if (PolyApplication.currentActivity instanceof PlayerActivity) return;

            Intent videoIntent = new Intent(
                PolyApplication.currentActivity.getApplicationContext(), PlayerActivity.class);
            videoIntent.putExtra("fromBrowser", true);
            videoIntent.putExtra("url", url);
            videoIntent.putExtra("lang", lang);
            videoIntent.putExtra("token", token);
            videoIntent.putExtra("title", title);
            videoIntent.putExtra("subtitleUrl", subtitleUrl);
            String langlevel = "1";
            try {
              // lang is expected to be the stored JSON of the current language; when it is not
              // valid JSON or has no "level", the level stays "1".
              langlevel = new JSONObject(lang).getString("level");
            } catch (JSONException e) {
              e.printStackTrace();
            }
            videoIntent.putExtra("langlevel", langlevel);
            videoIntent.putExtra("duration", duration);
            videoIntent.putExtra("otherData", otherDataValue);
            videoIntent.putExtra("programId", programId);
            videoIntent.putExtra("episodeId", episodeId);
            videoIntent.putExtra("seriesTitle", seriesTitle);
            videoIntent.putExtra("episodeTitle", episodeTitle);
            videoIntent.putExtra("showVideoSwitches", showVideoSwitches);

            PolyApplication.currentActivity.startActivity(videoIntent);
          }
        });
      }
    });
  }

  @JavascriptInterface
  public void mapReveal(String args) {
    final HashMap<String, String> map = getMap(args);
    nativeToJS.handler.post(new Runnable() {
      public void run() {
        String param = getParam(map, "reveal");
        // reveal is inserted as a script expression without quotes, so "true" gives
        // window.poly.mapReveal(true).
        nativeToJS.eval(String.format("window.poly.mapReveal(%s)", param), PolyApplication.mainWebView);
      }
    });
  }

  /**
   * Same removal as removeDirectory, with the folder name taken from the request, but no reply is
   * sent.
   */
  @JavascriptInterface
  public void deleteFolder(String args) {
    final HashMap<String, String> map = getMap(args);
    nativeToJS.handler.post(new Runnable() {
      public void run() {
        try {
          File file = getFileFromPath(Utils.getDocumentDir() + "/books/" + getParam(map, "folder"));
          if (file.isDirectory()) {
            deleteAllFolder(file);
          }
        } catch(Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * An alert is a confirm request that arrives through this second name.
   */
  @JavascriptInterface
  public void alert(String args) {
    confirm(args);
  }

  /**
   * The tag selects per-dialog handlers on window.poly; tag "2" gives OK "window.poly.confirmOK2
   * && window.poly.confirmOK2()" and cancel "window.poly.confirmCancel2()", and a missing tag uses
   * "0".
   */
  @JavascriptInterface
  public void confirm(String args) {
    HashMap<String, String> map = getMap(args);
    String tag = getParam(map, "tag");
    if (tag == null || tag.length() == 0) {
      tag = "0";
    }
    String msg = getParam(map, "msg");
    String okText = getParam(map, "okText");
    if (okText.length() == 0) okText = "OK";
    String cancelText = getParam(map, "cancelText");

    String onOK = String.format("window.poly.confirmOK%s && window.poly.confirmOK%s()", tag, tag);
    String onCancel = String.format("window.poly.confirmCancel%s()", tag);

    confirm(msg, okText, cancelText, onOK, onCancel);
  }

  /**
   * Builds the dialog on the GUI handler. Button clicks post their script back to
   * nativeToJS.handler, where it is evaluated in whichever web view is current at click time.
   */
  private void confirm(final String msg, final String okText, final String cancelText, final String onOK, final String onCancel) {
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        // Resolved when the dialog is built, so an empty OK text gets the localized Button_OK
        // string.
        final String okTextNow = okText.length() == 0 ? PolyApplication.currentActivity.getResources().getString(R.string.Button_OK) : okText;

        AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity)
            .setMessage(msg)
            .setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(okTextNow, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            nativeToJS.handler.post(new Runnable() {
              @Override
              public void run() {
                nativeToJS.eval(onOK, PolyApplication.currentActivity.webView);
              }
            });
          }
        });

        // With the callers in this class onCancel is never empty, so a negative button is always
        // set, although an empty cancelText keeps it hidden.
        if (onCancel.length() != 0) {
          builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                  nativeToJS.eval(onCancel, PolyApplication.currentActivity.webView);
                }
              });
            }
          });
        }

        builder.show();
      }
    });
  }

  /**
   * Escapes the credentials and starts sign-in in the main web view; the callback runs right after
   * that call with no arguments, so it carries no sign-in result.
   */
  @JavascriptInterface
  public void signin(String args) {
    final HashMap<String, String> map = getMap(args);
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        String email = getParam(map, "email");
        String password = getParam(map, "password");

        nativeToJS.eval(String.format("window.poly.users.signin('%s', '%s', false)", Utils.escape(email), Utils.escape(password)), PolyApplication.mainWebView);
        callBack(map, "");
      }
    });
  }

  /**
   * Escapes all three values before building the signup call; as with signin, the callback gets no
   * arguments.
   */
  @JavascriptInterface
  public void signup(String args) {
    final HashMap<String, String> map = getMap(args);
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        String email = getParam(map, "email");
        String password = getParam(map, "password");
        String displayName = getParam(map, "displayName");
        nativeToJS.eval(String.format("window.poly.users.signup('%s', '%s', '%s')", Utils.escape(email), Utils.escape(password), Utils.escape(displayName)), PolyApplication.mainWebView);
        callBack(map, "");
      }
    });
  }

  /**
   * Replies with two quoted and escaped arguments: cb('name', 'email').
   */
  @JavascriptInterface
  public void getProfileData(String args) {
    final HashMap<String, String> map = getMap(args);
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        String displayName = nativeToJS.eval("window.poly.users.user.displayname", PolyApplication.mainWebView);
        String email = nativeToJS.eval("window.poly.users.user.email", PolyApplication.mainWebView);

        String res = String.format("'%s', '%s'", Utils.escape(displayName), Utils.escape(email));
        callBack(map, res);
      }
    });
  }

  /**
   * The user object is turned into JSON, escaped and quoted, so the callback gets one string
   * argument to parse.
   */
  @JavascriptInterface
  public void getUserData(String args) {
    final HashMap<String, String> map = getMap(args);
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        String res = nativeToJS.eval("JSON.stringify(window.poly.users.user)", PolyApplication.mainWebView);
        res = String.format("'%s'", Utils.escape(res));
        callBack(map, res);
      }
    });
  }

  /**
   * args is not read; the sign-out runs in the main web view.
   */
  @JavascriptInterface
  public void signOut(String args) {
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        nativeToJS.eval("window.poly.users.signout()", PolyApplication.mainWebView);
      }
    });
  }

  /**
   * Starts the forgot-password flow in the main web view; no callback is sent.
   */
  @JavascriptInterface
  public void resetPassword(String args) {
    final HashMap<String, String> map = getMap(args);
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        String email = getParam(map, "email");
        nativeToJS.eval(String.format("window.poly.users.forgotPassword('%s')", Utils.escape(email)), PolyApplication.mainWebView);
      }
    });
  }

  /**
   * Script entry point without a callback id; an empty id is passed to the page's signinFacebook.
   */
  @JavascriptInterface
  public void loginFacebook() {
    loginFacebook("");
  }

  /**
   * Logs out of any previous session, registers a result callback and asks for the email
   * permission. On success, a Graph "me" request fetches id, name and email, and the result is
   * passed to the page's signinFacebook with callbackId; cancel and error are only logged, so the
   * page is not told.
   */
  private void loginFacebook(final String callbackId) {
    LoginManager manager = LoginManager.getInstance();
    manager.logOut();

    manager.registerCallback(PolyApplication.fbCallbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(LoginResult result) {
        Log.v("FBLogin login", result.toString());
        GraphRequest request = GraphRequest.newMeRequest(
          result.getAccessToken(),
            new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
              Log.v("FBLogin", response.toString());

              String name = "";
              String email = "";
              String id = "";

              // A field missing from the response stays "", and the sign-in call goes ahead with
              // whatever was returned.
              try {
                email = object.getString("email");
              }
              catch (JSONException e) {
              }

              try {
                name = object.getString("name");
              }
              catch (JSONException e) {
              }

              try {
                id = object.getString("id");
              }
              catch (JSONException e) {
              }

              final String nameF = name;
              final String emailF = email;
              final String idF = id;
              nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                  // name and email are escaped, while the id and callbackId are inserted as they
                  // are.
                  nativeToJS.eval(String.format("window.poly.users.signinFacebook('%s', '%s', '%s', '%s')",
                      idF, Utils.escape(nameF), Utils.escape(emailF), callbackId), Utils.getHomeHost());
                }
              });

            }
          });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
      }

      @Override
      public void onCancel() {
        Log.e("FBLogin", "login canceled");
      }

      @Override
      public void onError(FacebookException e) {
        Log.e("FBLogin", "login failed");
      }
    });

    List<String> permissions = Arrays.asList("email");
    manager.logInWithReadPermissions(PolyApplication.currentActivity, permissions);
  }

  private void loginFailure() {
    Resources res = PolyApplication.currentActivity.getResources();
    alertAndroid(res.getString(R.string.Error_LoginFailed));
  }

  /**
   * Only the "Facebook" network is handled; its callback parameter is passed on as the callback
   * id, and any other network is ignored.
   */
  @JavascriptInterface
  public void signInSocial(String args) {
    HashMap<String, String> map = getMap(args);
    String network = getParam(map, "network");
    if (network.equals("Facebook")) {
      loginFacebook(getParam(map, "callback"));
      return;
    }
  }

  /**
   * allowed and remains must be integers; a missing value becomes "" and parseInt throws.
   */
  @JavascriptInterface
  public void checkIt(String args) {
    HashMap<String, String> map = getMap(args);
    String contentType = getParam(map, "contentType");
    int allowed = Integer.parseInt(getParam(map, "allowed"));
    int remains = Integer.parseInt(getParam(map, "remains"));

    checkIt(remains, contentType, allowed);
  }

  /**
   * Reads url from the request and runs the same device network check as checkConnectionForUrl.
   */
  @JavascriptInterface
  public void checkConnection(String args) {
    HashMap<String, String> map = getMap(args);
    String url = getParam(map, "url");
    checkConnection(url, true);
  }

  /**
   * Shows no toast while the connection alert is on screen.
   */
  @JavascriptInterface
  public void showToast(String args) {
    if (connectionAlert != null && connectionAlert.isShowing()) {
      return;
    }

    HashMap<String, String> map = getMap(args);

    String msg = getParam(map, "msg");
    boolean isLong = getParam(map, "isLong").equals("true");
    boolean isError = getParam(map, "isError").equals("true");
    // bgColor is parsed only when the key exists, so a present but empty value makes parseInt
    // throw; without the key, -1 is used.
    int bgColor = map.containsKey("bgColor") ? Integer.parseInt(getParam(map, "bgColor")) : -1;

    showToast(msg, isLong, isError, bgColor);
  }

  /**
   * Reads every page parameter on the GUI handler and forwards them to the current activity;
   * notSignedIn is set only by "true".
   */
  @JavascriptInterface
  public void onShowPage(String args) {
    final HashMap<String, String> map = getMap(args);
    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {
        if (PolyApplication.currentActivity == null) return;

        String page = getParam(map, "page");
        String pageTitle = getParam(map, "title");
        boolean notSignedIn = getParam(map, "notSignedIn").equals("true");
        String vocabLevel = getParam(map, "vocabLevel");
        String listType = getParam(map, "listType");
        String listId = getParam(map, "listId");
        String upgradeHelp = getParam(map, "upgradeHelp");

        PolyApplication.currentActivity.onShowPage(page, notSignedIn, pageTitle, vocabLevel, listType, listId, upgradeHelp);
      }
    });
  }

  @JavascriptInterface
  public void onLeavePage(String args) {
    final HashMap<String, String> map = getMap(args);
    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {
        if (PolyApplication.currentActivity == null) return;

        String page = getParam(map, "page");
        PolyApplication.currentActivity.onLeavePage(page);
      }
    });
  }

  @JavascriptInterface
  public void showLoading(String ignore) {
    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {
        if (PolyApplication.currentActivity == null) return;
        // showLoading reports progress 70 and hideLoading reports 100 for the current web view.
        PolyApplication.currentActivity.onLoadProgress(PolyApplication.currentActivity.webView, 70);
      }
    });
  }

  @JavascriptInterface
  public void hideLoading(String ignore) {
    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {
        if (PolyApplication.currentActivity == null) return;
        PolyApplication.currentActivity.onLoadProgress(PolyApplication.currentActivity.webView, 100);
      }
    });
  }

  /**
   * Replies through callBack with the file's content, or "" when it could not be read.
   */
  @JavascriptInterface
  public void readFile(final String args) {
    final HashMap<String, String> map = getMap(args);
    nativeToJS.handler.post(new Runnable() {
      public void run() {
        final String filename = getParam(map, "filename");
        String content = "";
        try {
          content = JSToNative.readFileInt(filename);
        } finally {
          callBack(map, content);
        }
      }
    });
  }

  /**
   * The content does not come with the request: getdata names a function on window.poly whose
   * return value is written to filename. With getdata "saveState", the page evaluates "window.poly
   * && window.poly.saveState ? window.poly.saveState() : ''". A missing getdata or empty content
   * writes nothing.
   */
  @JavascriptInterface
  public void writeFile(final String args) {
    final HashMap<String, String> map = getMap(args);
    nativeToJS.handler.post(new Runnable() {
      public void run() {
        if (PolyApplication.currentActivity == null) {
          callBack(map, "");
          return;
        }
        String filename = getParam(map, "filename");
        try {
          String getDataFunc = map.get("getdata");
          if (getDataFunc == null) return;
          String exp = String.format("window.poly && window.poly.%s ? window.poly.%s() : ''", getDataFunc, getDataFunc);
          String content = PolyApplication.mainNativeToJS.eval(exp, PolyApplication.currentHost);
          if (content == null || content.length() == 0) return;
          writeFile(filename, content);
        } finally {
          callBack(map, "");
        }
      }
    });
  }

  /**
   * Active only when Utils.isSprakkraft is true and Utils.isPlayer is false; the request data is
   * not read.
   */
  @JavascriptInterface
  public void appStart(String data) {
    if (!Utils.isSprakkraft() || Utils.isPlayer()) return;

    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        PolyApplication.currentActivity.retrieveCredentials(false);
      }
    });
  }


  @JavascriptInterface
  public void trackStateAdobe(String data) {
    HashMap<String, String> map = getMap(data);
    // A missing tags key becomes "", while a missing state or contentType is passed as null.
    trackStateAdobe(
        map.get("state"),
        map.get("contentType"),
        map.containsKey("tags") ? map.get("tags") : "");
  }


  /**
   * Text fields are taken with map.get and may be null, while wordIndex, x, y and grade must be
   * integers or parseInt throws. An empty grammarData becomes "{}".
   */
  @JavascriptInterface
  public void dictPopup(String args) {
    HashMap<String, String> map = getMap(args);
    String lemma = map.get("lemma");
    String word = map.get("word");
    String pos = map.get("pos");
    String msg = map.get("msg");
    boolean wasAnalyzed = getParam(map, "wasAnalyzed").equals("true");
    String knowledge = map.get("knowledge");
    int wordIndex = Integer.parseInt(getParam(map, "wordIndex"));
    String gotPos = map.get("gotPos");
    int x = Integer.parseInt(getParam(map, "x"));
    int y = Integer.parseInt(getParam(map, "y"));
    int grade = Integer.parseInt(getParam(map, "grade"));

    String grammarData = getParam(map, "grammarData");
    if (grammarData.length() == 0) grammarData = "{}";

    String definitions = map.get("definitions");
    String difficulty = getParam(map, "difficulty");
    String lemmas = getParam(map, "lemmas");

    dictPopup(lemma, word, pos, msg, wasAnalyzed, knowledge, wordIndex, gotPos, x, y, grade, grammarData, definitions, difficulty, lemmas);
  }

  /**
   * Two independent posts: one reads the language name and l1 from the page and then opens the web
   * dictionary, the other closes a DictInfoActivity if one is current.
   */
  @JavascriptInterface
  public void openWebDict(String args) {
    HashMap<String, String> map = getMap(args);
    final String lemma = map.get("lemma");
    final String pos = map.get("pos");

    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        final String name = nativeToJS.eval("window.poly.users.core.getCurrentLanguage().name", PolyApplication.currentHost);
        final String l1 = nativeToJS.eval("window.poly.users.core.getCurrentLanguage().l1", PolyApplication.currentHost);
        PolyApplication.getGuiHandler().post(new Runnable() {
          @Override
          public void run() {
            WebDictActivity.openWebDict(lemma, pos, name, l1);
            }
        });
      }
    });

    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {
        if (PolyApplication.currentActivity instanceof DictInfoActivity) PolyApplication.currentActivity.finish();
      }
    });
  }

  /**
   * Same as the positional setInWordList, with the flag read from the "inWordList" key.
   */
  @JavascriptInterface
  public void setInWordList(String data) {
    HashMap<String, String> map = getMap(data);
    final String inList = map.get("inWordList");
    final String lemma = map.get("lemma");
    final String pos = map.get("pos");
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        DictPopupWindow.setInWordList(inList, lemma, pos);
      }
    });
  }


  /**
   * Replies through callBack with no arguments; text and lang are read but not used.
   */
  @JavascriptInterface
  public void analyze(final String args) {
    final HashMap<String, String> map = getMap(args);
    String text = map.get("text");
    String lang = map.get("lang");
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        callBack(map, "");
      }
    });
  }

  /**
   * The translation comes from the "trans" key, and a missing one becomes "", which dictShow
   * handles as no new translation.
   */
  @JavascriptInterface
  public void dictShowWithParams(String args) {
    HashMap<String, String> map = getMap(args);
    String msg = map.get("trans");
    if (msg == null) msg = "";
    dictShow(msg);
  }

  @JavascriptInterface
  public void saveSharedPassword(String data) {
    HashMap<String, String> map = getMap(data);
    saveSharedPassword(
        map.get("email"),
        map.get("password"));
  }

  /**
   * resolveSavedPassword runs the runnable once saved credentials are available; the reply has two
   * quoted arguments, cb('email','password').
   */
  @JavascriptInterface
  public void getSharedPassword(final String args) {
    final HashMap<String, String> map = getMap(args);

    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        PolyApplication.currentActivity.resolveSavedPassword(new Runnable() {
          @Override
          public void run() {
            String email = PolyApplication.currentActivity.getSavedEmail();
            String password = PolyApplication.currentActivity.getSavedPassword();

            callBack(map, "'" + Utils.escape(email) + "','" + Utils.escape(password) + "'");
          }
        });
      }
    });
  }

  /**
   * The request data is not read; only the localized password-reset message is shown.
   */
  @JavascriptInterface
  public void passwordSent(String data) {
    alertAndroid(PolyApplication.currentActivity.getResources().getString(R.string.Message_Password_Reset));
  }

  @JavascriptInterface
  public void showErrorWithParams(String data) {
    HashMap<String, String> map = getMap(data);
    // A missing "data" key passes null to showError.
    showError(map.get("data"));
  }

  @JavascriptInterface
  public void signedIn(String data) {
    HashMap<String, String> map = getMap(data);
    // Sets the analytics user id from the "userId" key.
    Flurry.setUserId(map.get("userId"));
  }

  @JavascriptInterface
  public void getInitialDataParams(final String args) {
    final HashMap<String, String> map = getMap(args);
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        // Each "%" in the stored data is replaced by the character \1 before escaping, so "50%"
        // arrives as "50\1" inside a quoted argument.
        String data = "'" + Utils.escape(initialData.replace("%", "\1")) + "'";
        callBack(map, data);
      }
    });
  }

  /**
   * Shows the post-success toast after running and clearing any pending
   * HomeActivity.cancelPostToast, then tells the home page about the new post through addPosted
   * with the four values quoted.
   */
  @JavascriptInterface
  public void openArticleByUrl(String data) {
    HashMap<String, String> map = getMap(data);
    final String ref = map.get("ref");
    final String type = map.get("type");
    final String poster = map.get("poster");
    final String date = map.get("date");

    nativeToJS.handler.post(new Runnable() {
      public void run() {
        PolyApplication.getGuiHandler().post(new Runnable() {
          public void run() {
            if (HomeActivity.cancelPostToast != null) {
              HomeActivity.cancelPostToast.run();
              HomeActivity.cancelPostToast = null;
            }

            Utils.showToast(PolyApplication.currentActivity.getResources().getString(R.string.Post_succeeded), true, false);

            nativeToJS.handler.post(new Runnable() {
              public void run() {
                nativeToJS.eval(String.format("window.poly.addPosted('%s', '%s', '%s', '%s', true)", ref, type, poster, date), Utils.getHomeHost());
              }
            });
          }
        });
      }
    });
  }

  @JavascriptInterface
  public void select(final String args) {
    final HashMap<String, String> map = getMap(args);
    // The choices arrive in one "list" parameter separated by the character \1; the list is
    // required, because a missing key makes split fail on null.
    final String[] list = map.get("list").split("\1");
    nativeToJS.handler.post(new Runnable() {
      public void run() {
        PolyApplication.getGuiHandler().post(new Runnable() {
          @Override
          public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity);
            builder.setTitle(PolyApplication.currentActivity.getResources().getString(R.string.Where_Save));
            builder.setItems(list, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int i) {
                nativeToJS.handler.post(new Runnable() {
                  public void run() {
                    // Replies with the chosen index as a number: for "A\1B\1C", choosing B gives
                    // cb(1).
                    callBack(map, Integer.toString(i));
                  }
                });
              }
            });
            builder.show();
          }
        });
      }
    });

  }


  @JavascriptInterface
  public void showHelpAt(String data) {
    final HashMap<String, String> map = getMap(data);
    // i and count must be integers or parseInt throws; count is passed where showHelp takes its
    // timeout.
    final int i = Integer.parseInt(getParam(map, "i"));
    final String screen = getParam(map, "screen");
    final int count = Integer.parseInt(getParam(map, "count"));

    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {
        showHelp(i, screen, count);
      }
    });
  }

  /**
   * type "svtVideo" expects ref in the form "program:12;episode:34" and opens the article info
   * page for those two ids in an external viewer; any missing part ends the call silently. type
   * "browser" opens ref directly, and any other type is ignored.
   */
  @JavascriptInterface
  public void openInBrowser(final String args) {
    final HashMap<String, String> map = getMap(args);
    final String type = getParam(map, "type");
    final String ref = getParam(map, "ref");
    if (type.equals("svtVideo")) {
      // ref = "program:<programId>;episode:<episodeId>"
      String[] parts = ref.split(";");
      if (parts.length < 2) return;
      String part1 = parts[0];
      String part2 = parts[1];
      parts = part1.split(":");
      if (parts.length < 2) return;
      String programId = parts[1];
      parts = part2.split(":");
      if (parts.length < 2) return;
      String episodeId = parts[1];
      final Uri uri = Uri.parse(String.format("https://videoplay.example/node/api/articles/getArticleInfoPage/?type=svt&program=%s&episode=%s", programId, episodeId));
      PolyApplication.getGuiHandler().post(new Runnable() {
        public void run() {
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          PolyApplication.currentActivity.startActivity(intent);
        }
      });
    } else if (type.equals("browser")) {
      final Uri uri = Uri.parse(ref);
      PolyApplication.getGuiHandler().post(new Runnable() {
        public void run() {
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          PolyApplication.currentActivity.startActivity(intent);
        }
      });
    }
  }

  @JavascriptInterface
  public void playerOpenIonic(String data) {
    HashMap<String, String> map = getMap(data);
    final String start = getParam(map, "start");
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        Intent historyIntent = new Intent(PolyApplication.currentActivity, PlayHistoryActivity.class);
        // start is inserted into the query string of a bundled asset page without encoding.
        historyIntent.putExtra("url", String.format("file:///android_asset/www/ionic2/www/index.html?start=%s", start));
        PolyApplication.currentActivity.startActivity(historyIntent);
      }
    });
  }

  @JavascriptInterface
  public void closeDict(String args) {
    HashMap<String, String> map = getMap(args);
    // Only "true" sets noEvent; anything else closes the popup normally.
    final boolean noEvent = getParam(map, "noEvent").equals("true");
    closeDict(noEvent);
  }

  /**
   * Creates the shared spotifyApiHost if needed and replies cb('true') when the app is installed,
   * or cb() otherwise.
   */
  @JavascriptInterface
  public void spotifyInstalledCheck(String args) {
    if (HomeBaseActivity.spotifyApiHost == null) {
      HomeBaseActivity.spotifyApiHost = new SpotifyApiHost(PolyApplication.getAppContext());
    }

    HashMap<String, String> map = getMap(args);
    String res = HomeBaseActivity.spotifyApiHost.checkInstalled() ? "'true'" : "";
    callBack(map, res);
  }

  @JavascriptInterface
  public void getSongState(String args) {
    // getSongState, spotifyResume, spotifyPause, spotifySkip, spotifyPlayListFromIndex and
    // spotifySetCurrentTime do nothing until another call has created spotifyApiHost.
    if (HomeBaseActivity.spotifyApiHost == null) return;
    HomeBaseActivity.spotifyApiHost.sendCurrentState();
  }

  @JavascriptInterface
  public void spotifyResume(String args) {
    if (HomeBaseActivity.spotifyApiHost == null) return;
    HomeBaseActivity.spotifyApiHost.resume();
  }

  @JavascriptInterface
  public void spotifyPlay(String args) {
    if (HomeBaseActivity.spotifyApiHost == null) {
      HomeBaseActivity.spotifyApiHost = new SpotifyApiHost(PolyApplication.getAppContext());
    }

    final HashMap<String, String> map = getMap(args);
    String uri = getParam(map, "uri");
    String noResetPosition = getParam(map, "retainCtxt");
    // Any non-empty retainCtxt value keeps the current position; the callback with 'true' runs
    // only when play calls the given runnable.
    HomeBaseActivity.spotifyApiHost.play(uri, noResetPosition.length() != 0, new Runnable(){
      @Override
      public void run() {
        callBack(map, "'true'");
      }
    });
  }

  @JavascriptInterface
  public void spotifySkip(String data) {
    if (HomeBaseActivity.spotifyApiHost == null) return;

    HashMap<String, String> map = getMap(data);
    // step must be an integer or parseInt throws.
    int dir = Integer.parseInt(getParam(map, "step"));
    HomeBaseActivity.spotifyApiHost.skipNext(dir);
  }

  @JavascriptInterface
  public void spotifyPlayListFromIndex(String data) {
    if (HomeBaseActivity.spotifyApiHost == null) return;

    HashMap<String, String> map = getMap(data);
    String uri = getParam(map, "listUri");
    int idx = Integer.parseInt(getParam(map, "idx"));
    HomeBaseActivity.spotifyApiHost.playListFromIndex(uri, idx);
  }


  @JavascriptInterface
  public void spotifyPause(String args) {
    if (HomeBaseActivity.spotifyApiHost == null) return;
    HomeBaseActivity.spotifyApiHost.pause();
  }

  @JavascriptInterface
  public void spotifyGetCurrentTime(String data) {
    HashMap<String, String> map = getMap(data);
    // Without a host the page gets -1 at once; otherwise the host is given the callback name and
    // answers it itself.
    if (HomeBaseActivity.spotifyApiHost == null) {
      callBack(map, "-1");
      return;
    }
    String callback = map.get("callback");
    HomeBaseActivity.spotifyApiHost.getCurrentTime(nativeToJS, callback, host);
  }

  @JavascriptInterface
  public void spotifyCheckPlayOnDemand(String data) {

    HashMap<String, String> map = getMap(data);

    boolean silent = getParam(map, "silent").equals("true");
    String action = getParam(map, "action");

    // As with the current time, -1 is returned when there is no host; silent is set only by
    // "true".
    if (HomeBaseActivity.spotifyApiHost == null) {
      callBack(map, "-1");
      return;
    }
    String callback = map.get("callback");
    HomeBaseActivity.spotifyApiHost.checkPlayOnDemand(nativeToJS, callback, silent, action, host);
  }

  @JavascriptInterface
  public void spotifySetCurrentTime(String data) {
    if (HomeBaseActivity.spotifyApiHost == null) return;

    HashMap<String, String> map = getMap(data);
    String timeStr = getParam(map, "time");
    // An empty time seeks to 0; any other value must be a whole number that fits in a long.
    long time = timeStr == null || timeStr.length() == 0 ? 0 : Long.parseLong(timeStr);
    HomeBaseActivity.spotifyApiHost.seekTo(time);
  }

  /**
   * Opens the playlist URI "spotify:playlist:<id>" with an android-app referrer naming this
   * package; it is started directly on the calling thread, not posted.
   */
  @JavascriptInterface
  public void spotifyOpen(String data) {
    HashMap<String, String> map = getMap(data);
    String id = getParam(map, "id");
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(String.format(Locale.US, "spotify:playlist:%s", id)));
    intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + PolyApplication.getAppContext().getPackageName()));
    PolyApplication.currentActivity.startActivity(intent);
  }

  @JavascriptInterface
  public void spotifyPrepareToAddPlaylist(String data) {
    if (HomeBaseActivity.spotifyApiHost == null) {
      HomeBaseActivity.spotifyApiHost = new SpotifyApiHost(PolyApplication.getAppContext());
    }

    // Creates the shared host if needed before preparing it.
    HomeBaseActivity.spotifyApiHost.prepareToAddPlaylist();
  }

  @JavascriptInterface
  public void getFirebaseInstanceId(String data) {
    // Hands this bridge and the raw request to Firebase.getFirebaseInstanceId.
    Firebase.getFirebaseInstanceId(this, data);
  }

  @JavascriptInterface
  public void openMenu(String data) {
    HashMap<String, String> map = getMap(data);
    final String kind = getParam(map, "kind");
    final String urlparams = getParam(map, "params");
    final String iconToShow = getParam(map, "iconToShow");

    // kind, params and iconToShow are read before posting and forwarded unchanged.
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        PolyApplication.openMenu(kind, urlparams, iconToShow);
      }
    });
  }

  @JavascriptInterface
  public void closeMenu() {
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        // Only a MenuActivity is finished; the deferred* setters below rely on this to close the
        // menu after storing their request.
        if (PolyApplication.currentActivity instanceof MenuActivity) {
          PolyApplication.currentActivity.finish();
        }
      }
    });
  }

  /**
   * Stores the expression in HomeBaseActivity.deferredExp and brings HomeActivity to the front
   * with CLEAR_TOP and SINGLE_TOP; the expression is only stored here and is not evaluated by this
   * code.
   */
  public static void evalInHomeBase(final String expression) {
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        HomeBaseActivity.deferredExp = expression;
        Intent homeIntent = new Intent(PolyApplication.currentActivity.getApplicationContext(), HomeActivity.class);
        homeIntent.addFlags(Intent. FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PolyApplication.currentActivity.startActivity(homeIntent);
      }
    });
  }


  @JavascriptInterface
  public void openSettings() {
    evalInHomeBase("window.poly.menu.openSettings()");
  }

  @JavascriptInterface
  public void openProfile() {
    evalInHomeBase("window.poly.menu.openProfile()");
  }

  @JavascriptInterface
  public void openLists() {
    evalInHomeBase("window.poly.menu.openLists()");

  }

  @JavascriptInterface
  public void openFeed() {
    evalInHomeBase("window.poly.menu.openFeed()");
  }

  @JavascriptInterface
  public void openMediaType(String data) {
    // data is placed inside single quotes as a string argument, while openMediaItem inserts its
    // data as a raw script expression.
    evalInHomeBase("window.poly.menu.openMediaType('" + data + "')");
  }

  @JavascriptInterface
  public void openWordList() {
    evalInHomeBase("window.poly.menu.openWordList()");
  }

  @JavascriptInterface
  public void openActivity() {
    evalInHomeBase("window.poly.menu.openActivity()");
  }

  @JavascriptInterface
  public void openMediaItem(String data) {
    evalInHomeBase("window.poly.menu.openMediaItem(" + data + ")");
  }

  @JavascriptInterface
  public void openLearnAndAnalyze() {
    evalInHomeBase("window.poly.menu.openLearnAndAnalyze()");
  }

  @JavascriptInterface
  public void openSongs() {
    evalInHomeBase("window.poly.menu.openSongs()");
  }

  @JavascriptInterface
  public void openSupport() {
    // openSupport, openPlayerSettings, openReaderSettings, shareArticle, saveArticle and openTOC
    // store a function name in a static deferredFunc field of the target class and then close the
    // menu; none of them runs the function itself.
    HTMLBaseActivity.deferredFunc = "openSupport";
    closeMenu();
  }

  @JavascriptInterface
  public void openPlayerSettings() {
    PlayerActivity.deferredFunc = "openPlayerSettings";
    closeMenu();
  }

  @JavascriptInterface
  public void openReaderSettings() {
    ReaderActivity.deferredFunc = "openReaderSettings";
    closeMenu();
  }

  @JavascriptInterface
  public void shareArticle() {
    HTMLBaseActivity.deferredFunc = "share";
    closeMenu();
  }

  @JavascriptInterface
  public void saveArticle() {
    HTMLBaseActivity.deferredFunc = "save";
    closeMenu();
  }

  @JavascriptInterface
  public void openTOC() {
    BookActivity.deferredFunc = "openTOC";
    closeMenu();
  }

  @JavascriptInterface
  public void doBadgeShare(String data) {
    // Runs only for an HTMLBaseActivity and calls performBadgeShare directly on the calling
    // thread, with an empty first argument.
    if (!(PolyApplication.currentActivity instanceof HTMLBaseActivity)) return;

    HashMap<String, String> map = getMap(data);
    String title = getParam(map, "title");
    String desc = getParam(map, "description");
    String extendedDesc = getParam(map, "extendedDescription");
    String imageUrl = getParam(map, "image");

    PolyApplication.currentActivity.performBadgeShare("", title, desc, extendedDesc, imageUrl);
  }

  @JavascriptInterface
  public void setTitle(String data) {
    final HashMap<String, String> map = getMap(data);
    // The request is parsed before the type check, and the check is repeated inside the runnable
    // because the activity can change in between.
    if (!(PolyApplication.currentActivity instanceof HTMLBaseActivity)) return;
    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override
      public void run() {
        if (!(PolyApplication.currentActivity instanceof HTMLBaseActivity)) return;

        String title = getParam(map, "title");
        PolyApplication.currentActivity.setTitle(title);
      }
    });
  }

  @JavascriptInterface
  public boolean isInteractive() {
    PowerManager powerManager = (PowerManager) PolyApplication.getAppContext().getSystemService(Context.POWER_SERVICE);

    boolean isScreenOn;
    // PowerManager.isInteractive exists from API 20 (KITKAT_WATCH) on; older versions fall back to
    // isScreenOn.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
      isScreenOn = powerManager.isInteractive();
    } else{
      isScreenOn = powerManager.isScreenOn();
    }
    return isScreenOn;
  }

  @JavascriptInterface
  public void getSpotifyUserToken(String data) {
    HashMap<String, String> map = getMap(data);
    // Scopes arrive as one comma-separated string, e.g. "a,b" gives ["a", "b"].
    String[] scopes = getParam(map, "scopes").split(",");
    if (HomeBaseActivity.spotifyApiHost == null) {
      HomeBaseActivity.spotifyApiHost = new SpotifyApiHost(PolyApplication.getAppContext());
    }
    HomeBaseActivity.spotifyApiHost.getSpotifyUserToken(scopes);
  }

  @JavascriptInterface
  public void getCurrentArticle(String args) {
    final HashMap<String, String> map = getMap(args);
    if (!(PolyApplication.currentActivity instanceof BrowserActivity)) return;

    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        if (!(PolyApplication.currentActivity instanceof BrowserActivity)) return;

        BrowserActivity activity = (BrowserActivity)PolyApplication.currentActivity;
        // The BrowserActivity is given the callback name and sends the reply itself.
        activity.getCurrentArticle(map.get("callback"));
      }
    });
  }

  @JavascriptInterface
  public void applyCallback(String args) {
    final HashMap<String, String> map = getMap(args);
    if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity)) return;

    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity)) return;

        BrowserBaseActivity activity = (BrowserBaseActivity)PolyApplication.currentActivity;
        String callback = map.get("callbackToApply");
        String result = map.get("result");
        // Calls the script function named by callbackToApply in the current browser page with the
        // escaped result as its one quoted argument.
        activity.webView.loadUrl(String.format("javascript:%s('%s')", callback, Utils.escape(result)));
      }
    });
  }

  @JavascriptInterface
  public void ajax(String args) {
    final HashMap<String, String> map = getMap(args);
    if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity)) return;

    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity)) return;

        String callback = map.get("callback");
        String params   = map.get("params");

        // The request is forwarded to the main web view, and the callback name is passed along for
        // that page to use.
        nativeToJS.eval(String.format("window.poly.users.core.ajaxWithCallback('%s', '%s')", Utils.escape(params), Utils.escape(callback)), PolyApplication.mainWebView);
      }
    });
  }

  @JavascriptInterface
  public void getLocalStorage(String args) {
    final HashMap<String, String> map = getMap(args);
    if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity)) return;

    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity)) return;

        String data = nativeToJS.eval("window.poly.users.core.getLocalStorage()", PolyApplication.mainWebView);
        // Reads the main web view's local storage data and replies with it as one escaped, quoted
        // argument.
        callBack(map, String.format("'%s'", Utils.escape(data)));
      }
    });
  }

  @JavascriptInterface
  public void setUserData(String data) {
    if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity)) return;

    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity)) return;

        // The data is escaped, quoted and parsed with JSON.parse in the main web view, so it must
        // be valid JSON text.
        nativeToJS.eval(String.format("window.poly.userDataForArticle = JSON.parse('%s')", Utils.escape(data)), PolyApplication.mainWebView);
      }
    });
  }

  @JavascriptInterface
  public void refreshHighlight(String args) {

    final HashMap<String, String> map = getMap(args);
    if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity)) return;

    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity)) return;

        String lemma = map.get("lemma");
        String difficulty = map.get("difficulty");
        String inWordList = map.get("inWordList");

        // The lemma is escaped and followed by "|", while difficulty and inWordList are inserted
        // as raw script values: "hus", 3 and true give window.poly.refreshHighlight('hus|', 3,
        // true).
        nativeToJS.eval(String.format(Locale. US, "window.poly.refreshHighlight('%s|', %s, %s)", Utils.escape(lemma), difficulty, inWordList), PolyApplication.currentActivity.webView);
      }
    });
  }

  @JavascriptInterface
  public void openSubscribe(String args) {
    // The first call creates the shared Billing object that buyPremium and restorePremium need.
    if (billing == null) billing = new Billing(PolyApplication.currentActivity.getApplicationContext());
    billing.openSubscribe();
  }

  @JavascriptInterface
  public void manageSubscription(String args) {
    Billing.manageSubscription();
  }

  @JavascriptInterface
  public void closeSubscribe(String args) {
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        // Finishes only an HTMLContentActivity whose url contains "/subscribe.html?";
        // closeSubscribePage below applies the same test for native callers.
        if (!(PolyApplication.currentActivity instanceof HTMLContentActivity) ||
            !((HTMLContentActivity)PolyApplication.currentActivity).url.contains("/subscribe.html?")) return;
        PolyApplication.currentActivity.finish();
      }
    });
  }

  public static void closeSubscribePage() {
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        if (!(PolyApplication.currentActivity instanceof HTMLContentActivity) ||
            !((HTMLContentActivity)PolyApplication.currentActivity).url.contains("/subscribe.html?")) return;
        PolyApplication.currentActivity.finish();
      }
    });
  }


  @JavascriptInterface
  public void buyPremium(String args) {
    if (billing == null) return;
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        billing.purchase(PolyApplication.currentActivity);
      }
    });
  }

  @JavascriptInterface
  public void restorePremium(String args) {
    if (billing == null) return;
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        billing.restore();
      }
    });
  }

  @JavascriptInterface
  public void articleFound(String args) {
    if (!(PolyApplication.currentActivity instanceof BrowserActivity)) return;
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        if (!(PolyApplication.currentActivity instanceof BrowserActivity)) return;
        BrowserActivity browser = (BrowserActivity)PolyApplication.currentActivity;
        browser.articleFound();
      }
    });
  }

  @JavascriptInterface
  public void articleNotFound(final String data) {
    if (!(PolyApplication.currentActivity instanceof BrowserActivity)) return;
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        if (!(PolyApplication.currentActivity instanceof BrowserActivity)) return;
        BrowserActivity browser = (BrowserActivity)PolyApplication.currentActivity;
        // articleNotFound gets true only when data is null or empty.
        browser.articleNotFound(data == null || data.length() == 0);
      }
    });
  }

  // No-op bridge methods

  @JavascriptInterface
  public void closeAll() {
  }

  @JavascriptInterface
  public void close() {
  }

  @JavascriptInterface
  public void refreshDashboard(final String args) {
  }

  @JavascriptInterface
  public void showLegend(String data) {
  }

  @JavascriptInterface
  public void hideLegend() {
  }

  @JavascriptInterface
  public void onBusy() {
  }

}
