/*
 * Shows a chosen article's web page in an embedded browser and keeps a second, app-wide web view
 * (the main host) in step with it through posted JavaScript calls. Loading starts in
 * browseToArticle, which decodes the URL on the JavaScript handler thread and then loads it on the
 * GUI thread. The main host's script reports back through articleFound, articleNotFound and
 * onLeave, and these drive the message pane and the move to the next article. Taps, swipes, the
 * URL box and menu items feed the same paths, while lifecycle callbacks save and restore the page
 * and the host's browser mode.
 */
package com.meltavik.lingoalcoach;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserActivity extends BrowserBaseActivity {

	private View msgPane;
	private Button btnTry;
	private Button btnCancel;
	private TextView txtMsg;
	private PolyWebView mainWebView;

	private String filename = "";
	private String url = "";
	private String title = "";
	private EditText urlEdit;
	private ProgressBar progressBar;
	private ImageButton nextBtn;
	/**
	 * Pending article for the next onStart; onStart loads it once and clears both values.
	 */
	public static String nextFilename = "";
	public static String nextUrl = "";
	/**
	 * Retry count for a home page that was not found; updateControls hides the retry button once
	 * it reaches 3, and browseToArticle resets it to 0.
	 */
	private int attemptNum;
	private boolean articleNotFound;
	private ActionMenuItemView btnText;
	private boolean isFeed;
	/**
	 * Set only by articleNotFound(true); it switches the retry button from reloading the page to
	 * rerunning the analysis script.
	 */
	private boolean homeArticleNotFound;
	private boolean afterArticleFound;
	/**
	 * currUrl and currUrlStr are saved in onPause and restored in onResume.
	 */
	private String currUrl = "";
	private String currUrlStr = "";
	/**
	 * Last URL reported by onLoaded; onResume reloads currUrl only when the web view now shows
	 * something else.
	 */
	private String lastUrl = "";
	/**
	 * Guards the text-mode menu item so one tap opens only one ArticleActivity; onResume clears
	 * it.
	 */
	private boolean inProgress;
	/**
	 * Read by onLeave: true sends the user to the next article, false lets the base class handle
	 * leaving.
	 */
	private boolean leaveToNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		webView = findViewById(R.id.webViewBrowser);
		// webView is the page view on screen, while mainWebView is the shared host that runs the
		// app's own scripts.
		mainWebView = PolyApplication.mainWebView;
		urlEdit = findViewById(R.id.urlText);
		msgPane = findViewById(R.id.browser_msg_pane);
		btnTry = findViewById(R.id.browser_try_again);
		btnCancel = findViewById(R.id.browser_cancel);
		txtMsg = findViewById(R.id.browser_message);
		afterCreate();

		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		listenToWebView(webView);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			// Without extras nothing is loaded, and the next button and the other listeners are
			// never set.
			return;
		}
		filename = extras.getString("filename");
		title = extras.getString("title");
		String startUrl = extras.getString("url");
		isFeed = extras.getBoolean("isFeed");

		browseToArticle(filename, startUrl, true);

		nextBtn = findViewById(R.id.browser_next_button);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToNext(false);
			}
		});

		btnTry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!homeArticleNotFound) {
					browseToArticle(filename, BrowserActivity.this.url, true);
				} else {
					// Post-increment allows three retries at counts 0, 1 and 2. On the fourth tap
					// it returns and leaves the count at 4.
					if (attemptNum++ >= 3) {
						return;
					}
					articleNotFound = false;
					homeArticleNotFound = false;
					updateControls();
					nativeToJS.handler.post(new Runnable() {
						@Override
						public void run() {
							nativeToJS.eval("window.poly.getAndAnalyze()",
									webView);
						}
					});
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		progressBar = findViewById(R.id.progress_bar_browser);

		urlEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// An editor action with the send bit set takes the typed text as input. A few
				// exact phrases are handled as commands before anything is treated as a URL.
				if ((actionId & EditorInfo.IME_ACTION_SEND) != 0) {
					url = urlEdit.getText().toString();
					if (getCurrentFocus() != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					if (url.equals("bang!")) {
						throw new RuntimeException("crash");
					}
					final boolean revealMap = url
							.equals("I solemnly swear that I am up to no good");
					final boolean hideMap = url.equals("Mischief managed");
					if (revealMap || hideMap) {
						nativeToJS.handler.post(new Runnable() {
							@Override
							public void run() {
								String script = revealMap ? "window.poly.mapReveal(true)"
										: "window.poly.mapReveal(false)";
								// The map scripts run against the home host, not the page view.
								nativeToJS.eval(script, Utils.getHomeHost());
							}
						});
						return true;
					}
					final boolean feedbackLog = url.trim().equals(
							"feedback: log");
					final boolean feedbackNoLog = url.trim().equals(
							"feedback: no log");
					if (feedbackLog || feedbackNoLog) {
						nativeToJS.handler.post(new Runnable() {
							@Override
							public void run() {
								String script = feedbackLog ? "window.poly.mapReveal2(true)"
										: "window.poly.mapReveal2(false)";
								nativeToJS.eval(script, Utils.getHomeHost());
							}
						});
						return true;
					}

					// A typed address keeps the page history, unlike loads started from extras or
					// onStart.
					browseToArticle(filename, url, false);
					return true;
				}
				return false;
			}
		});
		// Logs the start of a timed browser event; onPause logs its end.
		nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
				logEventBrowser(false);	
			}
		});
	}

	private void logEventBrowser(boolean endTimed) {
		// The base event URL comes from the home host's script, and timing flags are added as
		// query parameters.
		String s = nativeToJS.eval("window.poly.users.core.getUserEventUrl('Open_browser')", Utils.getHomeHost());
		s += "&timed=true";
		if (endTimed) {
			s += "&endTimed=true";
		}
		JSToNative.logEventForUrl(s);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		PolyApplication.currentHost = mainWebView;
		if (nextUrl.length() != 0) {
			String filename = nextFilename;
			String url = nextUrl;
			nextUrl = "";
			nextFilename = "";
			browseToArticle(filename, url, true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The URL and the text box are saved before pausing so onResume can put them back.
		currUrl = webView.getUrl();
		currUrlStr = urlEdit.getText().toString();
		webView.onPause();

		nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
				// Any failure while logging or clearing browser mode is ignored.
				try {
					logEventBrowser(true);
					nativeToJS.eval("window.poly.browserMode = false",
							mainWebView);
				} catch (Exception exc) {
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		PolyApplication.currentHost = mainWebView;
		inProgress = false;

		webView.onResume();
		urlEdit.setText(currUrlStr);
		String url = webView.getUrl();
		// A null URL (nothing loaded yet) skips the reload.
		if (url != null && !url.equals(lastUrl)) {
			webView.loadUrl(currUrl);
		}

		nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
				nativeToJS.eval("window.poly.browserMode = true", mainWebView);
				// Browser mode is turned on again and, in article mode, the word list is restored.
				if (Utils.isArticleInBrowser()) {
					nativeToJS.eval("window.poly.wordListRestore()", mainWebView);
				}
			}
		});
	}

	@Override
	protected void onClick(final WebView view, final float xCoord, final float yCoord) {
        // Taps are ignored in article mode and on any view other than the page.
        if (Utils.isArticleInBrowser()) {
            return;
        }
		if (view != webView) {
			return;
		}
		nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
                // Locale.US keeps a dot as the decimal mark in %f, so the coordinates form valid
                // JavaScript numbers.
                String sel = nativeToJS.eval(String.format(Locale.US, "window.meltavikPoly.select(%f, %f, %d, %d, true)",
                                                xCoord, yCoord, webView.getWidth(), webView.getHeight()), webView);
				// The selection string is escaped and passed through JSON.parse. An empty
				// selection calls onSelection() with no argument.
				nativeToJS.eval(String.format("window.poly.onSelection(%s)", sel.length() == 0 ? "" : "JSON.parse('" + Utils.escape(sel) + "')"), mainWebView);
			}
		});
	}

	@Override
	protected void onLoaded(WebView view, String url) {
		lastUrl = url;
		runOnUiThread(new Runnable() {		
			@Override
			public void run() {
		        if (!Utils.isArticleInBrowser()) {
					// Outside article mode, the asset is split on "=====" and each non-empty chunk
					// is run in the page through its own javascript: URL.
					String js = Utils.readAsset(getAssets(), "www/js/reader/context-selection-split.js");
					String[] scripts = js.split("=====");
					for (String s : scripts) {
						s = s.trim();
						if (s.length() == 0)
							continue;
						webView.loadUrl("javascript:" + s);
					}
		        } else {
		        	BrowserActivity.super.onLoaded(view,  lastUrl);
					// In article mode the base class handles the load, and the after-found flag is
					// cleared so moreProperties stops sending it.
					afterArticleFound = false;
		        }
		        if (urlEdit != null) {
		        	urlEdit.setText(lastUrl);
		        }
			}
		});
	}

	@Override
	protected String getCurrentArticleId() {
		return filename;
	}

	@Override
	protected String[] moreScripts() {
		return new String[] { "js/articles/inbrowser" };
	}

	@Override
	protected String moreProperties() {
		String properties = "";
		if (afterArticleFound) {
			properties = ", afterArticleFound: true"; 
		}
		return properties;
	}

	public void getCurrentArticle(String callbackFunc) {
		String func = String.format("javascript:%s(%s)", callbackFunc,
				JSONObject.quote(filename + "|" + url));
		webView.loadUrl(func);
	}

	public void articleFound() {
		articleNotFound = false;
		homeArticleNotFound = false;
		updateControls();
		afterArticleFound = true;
		// Marks the article as found and clears onLoadedCalled.
		onLoadedCalled = false;
	}

	public void articleNotFound(boolean home) {
		articleNotFound = true;
		if (home) {
			homeArticleNotFound = true;
		}
		updateControls();
	}

	private void updateControls() {
		// The pane shows only while articleNotFound is true. The retry button stays visible unless
		// the home page is missing and 3 attempts are used up.
		msgPane.setVisibility(articleNotFound ? View.VISIBLE : View.GONE);
		btnTry.setVisibility(homeArticleNotFound && attemptNum >= 3 ? View.GONE
				: View.VISIBLE);

		if (homeArticleNotFound) {
			txtMsg.setText(getResources().getString(
					attemptNum < 3 ? R.string.InBrowser_0
							: R.string.InBrowser_1));
			btnTry.setText(getResources().getString(R.string.InBrowser_2));
		} else if (articleNotFound) {
			txtMsg.setText(getResources().getString(R.string.InBrowser_3));
			btnTry.setText(getResources().getString(R.string.InBrowser_5));
		}
	}

	/**
	 * Only when the home article was not found: records a -1 like for the article and sets the
	 * dashboard refresh flag in localStorage.
	 */
	private void markIfNotFound() {
		if (!homeArticleNotFound) {
			return;
		}
		nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
				nativeToJS.eval(String.format("function(){window.poly.setLike('article', -1, %s, true); "
						+ "localStorage.setItem('refreshDashboard', '1');"
						+ "}()", JSONObject.quote(filename)), mainWebView);
			}
		});
	}

	@Override
	protected void onLoadProgress(WebView view, int progress) {
		if (view != webView) {
			return;
		}
		// The bar appears on the first progress below 100 and hides at 100.
		if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}
		progressBar.setProgress(progress);
		if (progress == 100) {
			progressBar.setVisibility(ProgressBar.GONE);
		}
	}

	@Override
	protected void onSwipe(WebView view, boolean reversed, long time) {
		if (view != webView) {
			return;
		}
		// Only swipes of 700 or less count, and only when an article is loaded. The direction
		// passed on is the inverse of reversed.
		if (time <= 700 && filename.length() != 0) {
			goToNext(!reversed);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_browser, menu);
		// In article mode the menu is only inflated, with no pulse animation or help.
		if (Utils.isArticleInBrowser()) {
			return true;
		}
		final Context ctxt = this;
		PolyApplication.getGuiHandler().post(new Runnable() {
			@Override
			public void run() {
				menu.findItem(R.id.action_text).setIcon(R.drawable.v2_text_mode_button);
				btnText = findViewById(R.id.action_text);
				Animation anim = AnimationUtils.loadAnimation(ctxt, R.anim.pulse);
				btnText.startAnimation(anim);
				updateHelp();
				BGHelp.showHelp(0, 10000, "browser", 0);
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_text:
				if (Utils.isArticleInBrowser()) {
					// reload the page
					browseToArticle(filename, url, true);
					return true;
				}
				if (!inProgress) {
					inProgress = true;
					openArticle();
					return true;
				}
				// Falls through to the base class when an ArticleActivity start is already
				// pending.
				break;
			case R.id.action_menu:
				// When blocked(1000) returns true, the tap is consumed without opening the menu.
				if (blocked(1000) ) {
					return true;
				}
				PolyApplication.openMenu("browser", "&currPage=BrowserActivity", "");
				return true;
			case R.id.action_help_browser:
				updateHelp();
				BGHelp.showFirstHelp();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		HomeBaseActivity.returnedFromOther = true;
		if (Utils.isArticleInBrowser()) {
			markIfNotFound();
			// leaveToNext is set false on the same thread just before checkBeforeLeave runs, so
			// onLeave takes the base path.
			nativeToJS.handler.post(new Runnable() {
				@Override
				public void run() {
					leaveToNext = false;
					nativeToJS.eval("window.poly.checkBeforeLeave()", mainWebView);
				}
			});
		} else {
			super.onBackPressed();
		}
	}

	private void goToNext(boolean reversed) {
		if (Utils.isArticleInBrowser()) {
			DictPopupWindow.close(false);
			BGHelp.close();
			markIfNotFound();
			nativeToJS.handler.post(new Runnable() {
				@Override
				public void run() {
					// Setting the flag before checkBeforeLeave makes onLeave move to the next
					// article instead of leaving.
					leaveToNext = true;
					nativeToJS.eval("window.poly.checkBeforeLeave()", mainWebView);
				}
			});
		} else {
			openArticle();
		}
	}

    @Override
    protected void onLeave() {
		// Any other case of leaving goes to the base class; the flag is then reset before the next
		// article is looked up.
		if (!Utils.isArticleInBrowser() || !leaveToNext) {
			super.onLeave();
			return;
		}
        leaveToNext = false;
		PolyApplication.getGuiHandler().post(new Runnable() {
			@Override
			public void run() {
				DictPopupWindow.close(false);
				BGHelp.close();
		        // Feed mode reads feed.json, and otherwise articles.json, which holds an array
		        // whose first object lists the articles.
		        String jsonStr = JSToNative.readFileInt(isFeed ? "feed.json"
						: "articles.json");
				try {
					String url = "";
					String filename = "";
		        	JSONArray jsonArray;
		        	if (!isFeed) {
		        		JSONObject jsonObj = new JSONArray(jsonStr).getJSONObject(0);
		        		jsonArray = jsonObj.getJSONArray("articles");
		        		// The loop stops before the last entry, so a match on the last article
		        		// leaves filename empty and the last-article toast is shown.
		        		for (int i = 0; i < jsonArray.length() - 1; i++) {
		        			JSONObject obj = jsonArray.getJSONObject(i);
		        			if (obj.getString("filename").equals(BrowserActivity.this.filename)) {
		        				JSONObject next = jsonArray.getJSONObject(i + 1);
				        		url = next.getString("url");
				        		filename = next.getString("filename");
				        		title = next.getString("title");
				        		if (title == null) {
				        			title = "";
				        		}
				        		break;
		        			}
		        		}
		        	} else {
		        		JSONObject jsonObj = new JSONObject(jsonStr);
		        		jsonArray = jsonObj.getJSONArray("feed");
		        		boolean found = false;
		        		// Only type 1 entries count: the first of them after the current file is
		        		// next. Example: types 1 (current), 2, 1 (b) pick b.
		        		for (int i = 0; i < jsonArray.length(); i++) {
		        			JSONObject obj = jsonArray.getJSONObject(i);
		        			int type = obj.getInt("type");
		        			if (type == 1) {
		        				String file = obj.getString("filename");
		        				if (file.equals(BrowserActivity.this.filename)) {
		        					found = true;
		        				} else if (found) {
					        		url = obj.getString("url");
					        		title = obj.getString("title");
				        			if (title == null) {
				        				title = "";
				        			}
					        		filename = file;
					        		break;
		        				}
		        			}
			        	}
		        	}
		        	// An empty filename means no next article was found.
		        	if (filename.length() != 0) {
		    			browseToArticle(filename, url, true);
		    		} else {
						// no next article
						nativeToJS.handler.post(new Runnable() {
							@Override
							public void run() {
								nativeToJS.eval("window.poly.native.showToast(window.poly.localize(\"message-last-article\"), false, false)", mainWebView);
							}
						});
		    		}
		        	
				} catch (JSONException exc) {
					exc.printStackTrace();
				} 
			}
		});
	}

	public void openArticle() {
		nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
				// The like state is read from the main host on the JavaScript thread, with {} when
				// unset, and the activity is then started on the GUI thread.
				final String likeStr = nativeToJS.eval("JSON.stringify(window.poly.like || {})", mainWebView);
				PolyApplication.getGuiHandler().post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(getApplicationContext(), ArticleActivity.class);
						intent.putExtra("filename", filename);
						intent.putExtra("isTweet", false);
						intent.putExtra("isFeed", isFeed);
						intent.putExtra("like", likeStr);
						startActivity(intent);
					}
				});
			}
		});
	}

	public void browseToArticle(final String filename, final String urlEncoded, final boolean clearHistory) {
		// filename is set at once, but url changes only after the posted decode, so
		// getCurrentArticle can see the new filename with the old url until then.
		this.filename = filename;
		DictPopupWindow.close(false);
		BGHelp.close();
		nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
            // Posted URLs are used as given. Others are decoded by the host's decodeURIComponent.
            if (filename.equals("posted")) {
                url = urlEncoded;
            } else {
					// Backslashes are doubled first, then single quotes escaped, so the text stays
					// inside the single-quoted JavaScript literal. For example, a'b becomes a\'b.
					String escapedUrl = urlEncoded.replace("\\", "\\\\")
							.replace("'", "\\'");
					BrowserActivity.this.url = nativeToJS.eval(String.format(
							"decodeURIComponent('%s')", escapedUrl), mainWebView);
	                if (!BrowserActivity.this.url.startsWith("http://")
							&& !BrowserActivity.this.url.startsWith("https://")) {
						BrowserActivity.this.url = "http://"
								+ BrowserActivity.this.url;
					}
				}

				// The load runs on the GUI thread only after url is set on the JavaScript thread.
				// It also resets the not-found flags and the attempt count.
				PolyApplication.getGuiHandler().post(new Runnable() {
					@Override
					public void run() {
						if (clearHistory) {
							setClearHistory();
						}
						webView.loadUrl(url);
						urlEdit.setText(url);
						articleNotFound = false;
						homeArticleNotFound = false;
						attemptNum = 0;
						updateControls();
					}
				});
			}
		});
	}

	private void updateHelp() {
		// Outside article mode, help points only at the text button. In article mode there are
		// five entries, and the first points at the dictionary label when the dictionary is open.
		boolean showScrollHelp = Utils.isArticleInBrowser();
		if (!showScrollHelp) {
			BGHelp.initWithInfos(new BGHelp.Info[] {
					new BGHelp.Info(btnText, true, getResources().getString(R.string.Help_Browser_0), "")
				}, ""
			);
		} else {
			boolean dictOpen = DictPopupWindow.isOpen();
			View dictLabel = DictPopupWindow.getWordLabel();
			btnText = findViewById(R.id.action_text);
			BGHelp.initWithInfos(new BGHelp.Info[]{
					new BGHelp.Info((!dictOpen) ? btnTry : dictLabel, dictOpen,
							getResources().getString(R.string.Help_Reader_0), ""),
					new BGHelp.Info(webView, true,
							getResources().getString(R.string.Help_Reader_1), "reading-knowledge-mode"),
					new BGHelp.Info(btnText, true,
							getResources().getString(R.string.Help_Browser_2), ""),
					new BGHelp.Info(nextBtn, true,
							getResources().getString(R.string.Help_Browser_1), ""),
					new BGHelp.Info(msgPane, articleNotFound && !homeArticleNotFound,
							getResources().getString(R.string.Help_Browser_3), "")
			}, "");
		}
	}

	@Override
	protected void executeDeferred() {
		super.executeDeferred();
		// Each deferred action clears deferredFunc before running, so it runs once.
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
