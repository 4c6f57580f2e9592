/*
 * Shows an article or post in a WebView loaded from a bundled HTML page, with a second WebView
 * that can show a post preview, and drives the page from native buttons, the menu and swipes. The
 * intent extras set mode flags (demo, excerpt, tweet, feed, hbo), and these decide which controls
 * are visible and what initial data the page receives. Calls into the page go through
 * nativeToJS.eval, posted on nativeToJS.handler, while widget changes are posted back to the GUI
 * handler. Leaving is a two-step flow: goToNext or onBackPressed set canLeave and leaveToNext, and
 * onLeave reads them to either ask the page for the next item or fall back to the base leave
 * behaviour.
 */
package com.meltavik.lingoalcoach;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Locale;

public class ArticleActivity extends ReaderActivity implements BGHelp.BGHelpDelegate {
  /**
   * canLeave and leaveToNext are written on the nativeToJS handler thread by goToNext and
   * onBackPressed and read by onLeave. hasDemo is refreshed asynchronously by each
   * showArticleTitle call.
   */
  private boolean isFeed, isTweet, isHbo, hasDemo, leaveToNext, canLeave, isDemo, isExcerpt, notInList;
  /**
   * filename starts as the intent extra but is replaced by the post id each time a preview is
   * shown, so later setLike and nextArticle calls use that id.
   */
  private String filename, title;
  private ProgressBar progressBar;
  private ActionMenuItemView btnHelp, btnShare, btnSave;
  private ImageButton btnLike, btnDislike;
  private PolyWebView webViewPreview;
  static private String savedInitialData = "";
  /**
   * Static, so the most recent non-empty post id survives across instances of this activity.
   */
  static private String lastPostId = "";
  static final private int MIN_ARTICLES_OPEN_BEFORE_AD = 1;
  static final private int MIN_TWEETS_OPEN_BEFORE_AD = 3;
  static final private int MIN_ARTICLES_OPEN_BEFORE_BACKFILL_AD = 5;
  static final private int MIN_TWEETS_OPEN_BEFORE_BACKFILL_AD = 10;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_article);
    webView = findViewById(R.id.webViewArticle);
    webViewPreview = findViewById(R.id.webViewPreview);
    // The preview page may run scripts and use DOM storage but may not reach other file URLs.
    webViewPreview.getSettings().setJavaScriptEnabled(true);
    webViewPreview.getSettings().setAllowUniversalAccessFromFileURLs(false);
    webViewPreview.getSettings().setAllowFileAccessFromFileURLs(false);
    webViewPreview.getSettings().setDomStorageEnabled(true);
    btnSpeak = findViewById(R.id.article_speech_play);
    btnStop = findViewById(R.id.article_speech_stop);
    afterCreate();
    listenToWebView(webView);
    listenToWebView(webViewPreview);

    Bundle extras = getIntent().getExtras();
    // With no extras the method returns before any button is wired or the page URL is loaded.
    if (extras == null) {
      return;
    } else {
      filename = extras.getString("filename");
      // When extras exist they must contain "filename"; the values "demo" and "excerpt" select the
      // demo tour and excerpt mode.
      isDemo = filename.equals("demo");
      isExcerpt = filename.equals("excerpt");
      isTweet = extras.getBoolean("isTweet");
      isFeed = extras.getBoolean("isFeed");
      isHbo = extras.getBoolean("isHbo");
      notInList = extras.getBoolean("notInList");
      String like = extras.getString("like");
      if (!isExcerpt) {
        String mode = "";
        if (isTweet)
          mode += "twitterMode";
        // Fields are joined with "^|^": the mode, the like extra and, only for feed tweets,
        // userData. For example, a feed tweet with like "1" and userData "u" gives
        // "twitterMode^|^1^|^u", and a plain article with like "0" gives "^|^0". Excerpts receive
        // no initial data.
        jsToNative.setInitialData(mode + "^|^" + like + ((!isFeed || !isTweet) ? "" : "^|^" + extras.getString("userData", "")));
      }
    }

    findViewById(R.id.toolbar_bottom_article).setVisibility(isExcerpt || isHbo ? View.GONE : View.VISIBLE);
    btnNext = findViewById(R.id.article_next_button);
    btnNext.setVisibility(isExcerpt ? View.GONE : View.VISIBLE);
    btnNext.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        goToNext(false);
      }
    });
    btnSpeak.setVisibility(isExcerpt ? View.GONE : View.VISIBLE);
    progressBar = findViewById(R.id.progress_bar_article);
    btnLike = findViewById(R.id.article_like_button);
    btnDislike = findViewById(R.id.article_dislike_button);
    btnLike.setVisibility(isExcerpt ? View.GONE : View.VISIBLE);
    btnDislike.setVisibility(isExcerpt ? View.GONE : View.VISIBLE);
    btnLike.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setLike(1);
        showArticleTitle(title, true, false);
      }
    });
    btnDislike.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setLike(-1);
        showArticleTitle(title, false, true);
      }
    });

    // The filename is inserted without encoding. For example, "a1" with hbo on and neither
    // regional flag set yields "...?isNewDesign=true&filename=a1&isHboEnabled=true".
    String pageUrl = String.format("file:///android_asset/www/index-article.html?isNewDesign=true&filename=%s%s%s%s",
      filename, isHbo ? "&isHboEnabled=true" : "", Utils.isSwiss() ? "&isSwiss=true" : "", Utils.isFinn() ? "&isFinn=true" : "");
    webView.loadUrl(pageUrl);

    if (Utils.isPlayer() || isExcerpt)
      Utils.addTitleView(this, getResources().getString(R.string.Title_WordTest));
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Both buttons start unfilled; showArticleTitle later sets the real like state.
    setLightGrey(btnLike, false);
    setLightGrey(btnDislike, true);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A pending return to the dashboard closes this activity as soon as it comes back to the
    // foreground.
    if (PolyApplication.returnToDashboard)
      finish();
  }

  @Override
  protected void onDestroy() {
    Utils.destroyWebView(webViewPreview);
    super.onDestroy();
  }

  /**
   * Only acts in tweet mode. Visibility changes even for an empty id, but the layout weight,
   * lastPostId and loading need a non-empty one. Height 0 with weight 1 lets the preview share
   * vertical space, and weight 0 collapses it.
   */
  public void showTweetPreview(final boolean showPreview, String postId, final boolean cheat, final boolean update) {
    if (!isTweet)
      return;
    webViewPreview.setVisibility(showPreview ? View.VISIBLE : View.GONE);
    if (postId == null || postId.length() == 0)
      return;
    lastPostId = postId;
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, showPreview ? 1 : 0);
    webViewPreview.setLayoutParams(params);
    if (showPreview) {
      filename = postId;
      String url = String.format("https://tweets.example/node/tweet.html?id=%s", Uri.encode(postId));
      webViewPreview.loadUrl(url);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.menu_article, menu);
    MenuItem helpItem = menu.findItem(R.id.action_help_article);
    MenuItem itemMenu = menu.findItem(R.id.action_menu);
    if (isExcerpt) {
      helpItem.setVisible(false);
    }
    if (Utils.isPlayer() || isExcerpt) {
      itemMenu.setVisible(false);
      Utils.addTitleView(this, getResources().getString(R.string.Title_WordTest));
    }
    // Deferred to a later pass on the GUI thread, after the menu has been laid out, because
    // btnHelp serves as the anchor for the first demo help step.
    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override public void run() {
        btnHelp = findViewById(R.id.action_help_article);
      }
    });
    return true;
  }

  @Override
  protected boolean showFeedbackButton() {
    // The feedback button is hidden whenever hbo mode is on, whatever the base class decides.
    return !isHbo && super.showFeedbackButton();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // In demo or excerpt mode, Up behaves exactly like Back; otherwise the base class handles
        // it.
        if (isDemo || isExcerpt) {
          onBackPressed();
          return true;
        }
        break;
      case R.id.action_menu:
        // When blocked(1000) reports true, the tap is consumed without opening the menu.
        if (blocked(1000))
          return true;
        nativeToJS.handler.post(new Runnable() {
          @Override public void run() {
            // The page receives the kind ("tweet" or "article"), then "isDemo=true" or an empty
            // string.
            nativeToJS.eval(String.format("window.poly.openMenu('%s', '%s', 'ArticleActivity')", isTweet ? "tweet" : "article", isDemo ? "isDemo=true" : ""), webView);
          }
        });
        return true;
      case R.id.action_help_article:
        // The help steps are rebuilt first so their anchors match whether the dictionary popup is
        // open right now.
        updateHelp();
        BGHelp.showFirstHelp();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void goToNext(final boolean force) {
    // Items not in a list and excerpts have no next item. On the JS thread the page is asked
    // whether leaving needs confirmation: canLeave becomes true when no check is needed or force
    // is set, and otherwise the dialog is shown.
    if (notInList || isExcerpt)
      return;
    nativeToJS.handler.post(new Runnable() {
      @Override public void run() {
        canLeave = !checkBeforeLeave() || force;
        leaveToNext = true;
        if (!canLeave)
          messageBeforeLeave();
      }
    });
  }

  private boolean checkBeforeLeave() {
    String res = nativeToJS.eval("window.poly.checkBeforeLeave()", webView);
    // Excerpts never need confirmation; otherwise the page must return the exact string "true".
    return !isExcerpt && res.equals("true");
  }

  private void messageBeforeLeave() {
    PolyApplication.getGuiHandler().post(new Runnable() {
      @Override public void run() {
        String message = getResources().getString(R.string.Message_No_Checked_Checkboxes);
        String yes = getResources().getString(R.string.Button_Yes);
        String no = getResources().getString(R.string.Button_No);

        // The dialog is built on PolyApplication.currentActivity. "Yes" does nothing, so canLeave
        // stays false and onLeave keeps returning early. "No" calls goToNext(true), which forces
        // canLeave to true.
        AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity)
          .setMessage(message)
          .setIcon(android.R.drawable.ic_dialog_alert);

        builder
          .setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          })
          .setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              goToNext(true);
            }
          });

        builder.show();
      }
    });
  }

  @Override
  public void onBackPressed() {
    // onClose runs on both paths. In player or excerpt mode the normal back handling follows.
    // Otherwise the page check still runs but its result is ignored, and leaveToNext=false makes
    // onLeave take the base path.
    onClose();
    if (Utils.isPlayer() || isExcerpt)
      super.onBackPressed();
    else
      nativeToJS.handler.post(new Runnable() {
        @Override public void run() {
          checkBeforeLeave();
          canLeave = true;
          leaveToNext = false;
        }
      });
  }

  @Override
  protected void onLeave() {
    // Nothing happens until goToNext or onBackPressed has set canLeave.
    if (!canLeave)
      return;
    if (leaveToNext) {
      // The steps alternate threads: each eval stays on nativeToJS.handler, and each logging call
      // runs on the GUI handler. Articles ask for nextArticle with the current filename, while
      // tweets use nextPost. Only articles also fetch an event URL, evaluated against the home
      // host, and log it.
      nativeToJS.handler.post(new Runnable() {
        @Override public void run() {
          final String command = !isTweet ? String.format("window.poly.nextArticle('%s', false)", filename) : "window.poly.nextPost(false)";
          final String eventName = isTweet ? "NextTweet" : "NextArticle";
          nativeToJS.eval(command, webView);
          PolyApplication.getGuiHandler().post(new Runnable() {
            @Override public void run() {
              JSToNative.logEventWithParams(eventName, new String[] {"direction"}, new String[] {"next"});
              if (!isTweet) {
                nativeToJS.handler.post(new Runnable() {
                  @Override public void run() {
                    final String commandURL = "window.poly.users.core.getUserEventUrl('Open_browser') + '&timed=true'";
                    final String url = nativeToJS.eval(commandURL, Utils.getHomeHost());
                    PolyApplication.getGuiHandler().post(new Runnable() {
                      @Override public void run() {
                        JSToNative.logEventForUrl(url);
                      }
                    });
                  }
                });
              }
            }
          });
        }
      });
    } else
      PolyApplication.getGuiHandler().post(new Runnable() {
      @Override public void run() {
        // The qualified super call is needed to reach the base onLeave from inside the anonymous
        // Runnable.
        ArticleActivity.super.onLeave();
      }
    });
  }

  @Override
  protected void onClose() {
    DictPopupWindow.close(false);
    // Tells the home screen that it is being returned to from another screen.
    HomeBaseActivity.returnedFromOther = true;
  }

  @Override
  protected void onSwipe(WebView webView, boolean left, long diffTime) {
    // Only a quick left swipe advances. A left swipe of 300 ms calls goToNext(false), while a 500
    // ms swipe or any right swipe is ignored.
    if (diffTime <= 400 && left)
      goToNext(false);
  }

  @Override
  protected void onLoadProgress(WebView webView, int progress) {
    // A hidden bar is shown again when a new load starts. Progress is capped at 95 (100 becomes
    // 95), so the bar never reads complete; showArticleTitle hides it.
    if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE)
      progressBar.setVisibility(ProgressBar.VISIBLE);
    if (progress > 95)
      progress = 95;
    progressBar.setProgress(progress);
  }

  private String getLikeIconName(boolean dislike, boolean enabled) {
    // For example, dislike enabled gives "v2_dislike_filled", and like not enabled gives
    // "v2_like".
    return (dislike ? "v2_dislike" : "v2_like") + (enabled ? "_filled" : "");
  }

  private void setBlue(ImageButton button, boolean dislike) {
    String drawableName = getLikeIconName(dislike, true);
    // The drawable is resolved by name at runtime, so resources with exactly these names must
    // exist.
    button.setImageResource(getResources().getIdentifier(drawableName, "drawable", getPackageName()));
  }

  private void setLightGrey(ImageButton button, boolean dislike) {
    String drawableName = getLikeIconName(dislike, false);
    button.setImageResource(getResources().getIdentifier(drawableName, "drawable", getPackageName()));
  }

  public void showArticleTitle(String text, boolean liked, boolean disliked) {
    // The title is stored for the like handlers and for the deferred share. Once either choice is
    // set, both buttons are disabled, so a vote cannot be changed from them.
    title = text;
    if (titleView != null && !isExcerpt)
      titleView.setText(text);
    if (liked) {
      setBlue(btnLike, false);
      setLightGrey(btnDislike, true);
    } else if (disliked) {
      setLightGrey(btnLike, false);
      setBlue(btnDislike, true);
    } else {
      setLightGrey(btnLike, false);
      setLightGrey(btnDislike, true);
    }
    btnLike.setEnabled(!liked && !disliked);
    btnDislike.setEnabled(!liked && !disliked);
    nativeToJS.handler.post(new Runnable() {
      @Override public void run() {
        String command = "(window.poly.users.getCurrentLanguage()||{}).name";
        String languageName = nativeToJS.eval(command, webView);
        // The tour lookup is keyed by the language name. With a name "X" and article mode the
        // command becomes "!!window.poly.tour.article['X']", and hasDemo is true only for the
        // result "true".
        command = String.format("!!window.poly.tour.%s['%s']", isTweet ? "tweet" : "article", languageName);
        String res = nativeToJS.eval(command, webView);
        hasDemo = res.equals("true");
      }
    });
    progressBar.setVisibility(ProgressBar.GONE);
  }

  private void setLike(final int value) {
    nativeToJS.handler.post(new Runnable() {
      @Override public void run() {
        // Locale.US keeps %d in ASCII digits. A dislike on article "a1" gives
        // "window.poly.setLike('article', -1, 'a1')".
        String command = String.format(Locale.US, "window.poly.setLike('%s', %d, '%s')", isTweet ? "post" : "article", value, filename);
        nativeToJS.eval(command, webView);
      }
    });
  }

  @Override
  protected void updateButtonsInt() {
    super.updateButtonsInt();
    // Applied after the base update so that excerpts keep Next and Speak hidden.
    if (isExcerpt) {
      btnNext.setVisibility(View.GONE);
    }
    if (isExcerpt) {
      btnSpeak.setVisibility(View.GONE);
    }
  }

  private void updateHelp() {
    // The first reader step points at the dictionary word label when the popup is open, and at the
    // like button otherwise. Step positions matter to showHelpFor: in the demo tour, index 5 is
    // the dictionary step and index 9 is the cloze panel. Share and save steps get false for
    // tweets and excerpts.
    boolean dictOpened = DictPopupWindow.isOpen();
    View dictElement = DictPopupWindow.getWordLabel();
    if (isDemo) {
      BGHelp.initWithInfos(new BGHelp.Info[] {new BGHelp.Info(btnHelp, true, getResources().getString(R.string.Help_Tour_1), ""),
        new BGHelp.Info(webView, true, getResources().getString(R.string.Help_Tour_2), "reading-green-word"),
        new BGHelp.Info(webView, true, getResources().getString(R.string.Help_Tour_3), "reading-red-word"),
        new BGHelp.Info(webView, true, String.format(getResources().getString(R.string.Help_Tour_4), Utils.appShortName()), "reading-yellow-word"),
        new BGHelp.Info(webView, true, getResources().getString(R.string.Help_Tour_5), "reading-yellow-word"),
        new BGHelp.Info(!dictOpened ? btnLike : dictElement, dictOpened, getResources().getString(R.string.Help_Tour_6), ""),
        new BGHelp.Info(webView, true, String.format(getResources().getString(R.string.Help_Tour_7), Utils.appShortName()), "reading-underlined"),
        new BGHelp.Info(btnLike, true, getResources().getString(R.string.Help_Tour_11), ""),
        new BGHelp.Info(webView, true, getResources().getString(isTweet ? R.string.Help_Tour_8 : R.string.Help_Tour_9), "reading-check-box"),
        new BGHelp.Info(webView, true, getResources().getString(R.string.Help_Tour_10), "reading-cloze-panel")}, "");
    } else {
      BGHelp.initWithInfos(new BGHelp.Info[] {new BGHelp.Info(!dictOpened ? btnLike : dictElement, dictOpened, getResources().getString(R.string.Help_Reader_0), ""),
        new BGHelp.Info(webView, true, getResources().getString(R.string.Help_Reader_1), "reading-knowledge-mode"),
        new BGHelp.Info(webView, true, getResources().getString(R.string.Help_Reader_4), "reading-check-box"),
        new BGHelp.Info(btnShare, !isExcerpt && !isTweet, getResources().getString(R.string.Help_Reader_6), ""),
        new BGHelp.Info(btnSave, !isExcerpt && !isTweet, getResources().getString(R.string.Help_Reader_7), ""),
        new BGHelp.Info(btnSpeak, true, getResources().getString(R.string.Help_Reader_5), "")}, "");
    }
  }

  @Override
  public boolean showHelpFor(int index, String id, int showCount) {
    // Demo mode: index 0 shows step 0, and index -1 maps "dict" to step 5 and
    // "reading-cloze-panel" to step 9, always returning false. Otherwise excerpts show nothing,
    // and an explicit index is shown as given. Index -1 with "dict" shows step 0 with count 3, and
    // this is the only case that returns true.
    updateHelp();
    if (isDemo) {
      if (index == 0) {
        BGHelp.showHelpAt(0, "", 0);
        return false;
      }
      if (index == -1) {
        if (id.equals("dict")) {
          BGHelp.showHelpAt(5, "dict", 0);
          return false;
        }
        if (id.equals("reading-cloze-panel")) {
          BGHelp.showHelpAt(9, "reading-cloze-panel", 0);
          return false;
        }
      }
    } else {
      if (isExcerpt)
        return false;
      if (index != -1) {
        BGHelp.showHelpAt(index, id, showCount);
        return false;
      } else {
        if (id.equals("dict")) {
          BGHelp.showHelpAt(0, "dict", 3);
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean hasDemo() {
    // Stays false until the asynchronous lookup started by showArticleTitle finishes.
    return hasDemo;
  }

  @Override
  public void startDemo() {
    // Opens a new instance with filename "demo" that carries only the tweet flag, so its other
    // mode flags take the extras' defaults.
    PolyApplication.getGuiHandler().post(new Runnable() {
      public void run() {
        updateHelp();
        BGHelp.close();
        Intent intent = new Intent(getApplicationContext(), ArticleActivity.class);
        intent.putExtra("filename", "demo");
        intent.putExtra("isTweet", isTweet);
        startActivity(intent);
      }
    });
  }

  public boolean isDemo() {
    return isDemo;
  }

  public void openPlayerSettings() {
    // Starts the settings page from whichever activity is current, not necessarily this one.
    nativeToJS.handler.post(new Runnable() {
      @Override public void run() {
        Intent intent = new Intent(PolyApplication.currentActivity, HTMLContentActivity.class);
        intent.putExtra("url", "file:///android_asset/www/settings-player.html");
        PolyApplication.currentActivity.startActivity(intent);
      }
    });
  }

  @Override
  protected void executeDeferred() {
    // Each known name is cleared before it runs, so a deferred action fires only once. A deferred
    // share uses the title last stored by showArticleTitle.
    super.executeDeferred();
    if (deferredFunc.equals("openPlayerSettings")) {
      deferredFunc = "";
      openPlayerSettings();
    }
    if (deferredFunc.equals("share")) {
      deferredFunc = "";
      share(1, title, "", "");
    }
    if (deferredFunc.equals("save")) {
      deferredFunc = "";
      saveArticle(1);
    }
  }
}
