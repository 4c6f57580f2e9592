/*
 * Shows one floating dictionary popup for a tapped word and renders its content in a WebView that
 * loads a bundled HTML page. showMsg stores the word's data in static fields, builds the
 * PopupWindow, WebView and JavaScript bridge, and calls updateMsg. updateMsg runs on the script
 * handler: it asks the host page for difficulty, word-list membership and language, then either
 * loads the page URL with query parameters or pushes new data into the page already loaded. User
 * actions come back as bridge callbacks from the page or as native taps routed through
 * handleClick, and they change the knowledge level, toggle word-list membership, speak the word or
 * open other screens. All state is static, so one popup exists at a time, and closeInt resets that
 * state so the next showMsg builds a fresh WebView.
 */
package com.meltavik.lingoalcoach;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.util.HashMap;
import java.util.Locale;

// Popup window showing dictionary info for a selected word

public class DictPopupWindow {
	/**
	 * Reset to false by closeInt on every close.
	 */
	static public boolean willOpen = false;
	
	/**
	 * Script bridge taken from the application on each showMsg; its handler runs the eval calls in
	 * this class, and eval hands results back as strings.
	 */
	static NativeToJS nativeToJS;
	
	/**
	 * Data of the word currently shown; each showMsg overwrites it, and later actions such as
	 * speaking, word-list toggling and knowledge changes read it.
	 */
	static String srcMsg, srcWord, srcFirstLemma, srcFirstSplitLemma, srcWordForm, srcPos, srcGotPos, srcDefinitions;
	static String grammarData;
	/**
	 * A grade of -1 makes switchAction do nothing, so native taps cannot change the knowledge
	 * level for that word.
	 */
	static int srcGrade;
	static PopupWindow popup;
	static DictPopupView popupView;
	/**
	 * Filled by updateMsg from the host page; lang selects the speech locale in speak and drives
	 * the German noun capitalisation in showMsg, which therefore sees the value from the previous
	 * update, or empty before any update.
	 */
	static String lang = "";
	static String langL1 = "";

    /**
     * Created with each popup view and destroyed in closeInt; pending runnables check it for null
     * to detect a popup that was closed meanwhile.
     */
    private static WebView webPopupView = null;
    /**
     * Decides whether updateMsg loads the full page URL (false) or only pushes new data into the
     * page already loaded (true).
     */
    private static boolean webPopupViewInitialized = false;
    static boolean clozeMode;
    
    /**
     * Saved popup position in pixels, kept separately per orientation; -1 means not set yet, and
     * showMsg then fills in 10dp, 100dp.
     */
    static int leftLandscape = -1, topLandscape = -1, leftPortrait = -1, topPortrait = -1;
    /**
     * Title-band geometry in pixels, reported by the page through setTitleDims and reset to 0 on
     * each update, so handleClick ignores taps until the new page reports its layout.
     */
    private static int titleHeight, titleWidth, pagerLeft, pagerWidth;
    /**
     * Knowledge level 0, 1 or 2; switchTo maps it to difficulty as 2→0, 0→5 and 1→3.
     */
    static int known;
    /**
     * Timestamp of the last wrong-language toast, used to show that toast at most once every 15
     * seconds.
     */
    static long lastToastTime;
    /**
     * -1 means the caller supplied no knowledge level, so updateMsg asks the host page for the
     * word's difficulty instead.
     */
    static int initialKnowledge;
    static String initialDifficulty;
    static boolean isLandscape;
    static int srcTopPos;
    static int srcWordIndex;
    
    /**
     * If a popup already exists, only its content is refreshed and its position stays. Otherwise a
     * popup is created and shown at the saved position for the current orientation. lemmas is a
     * |-separated list whose first trimmed entry becomes the lemma, e.g. "run | running" gives
     * "run"; without it the word itself is used.
     */
    static public void showMsg(final String msg, final String word, final String wordForm, final String pos, final String gotPos,
    		int wordIndex, int grade, int topPos, int initialKnowledge, final String grammar, final String definitions,
    		final String initialDifficulty, String lemmas)
    {
        if (word == null)
            return;

        nativeToJS = PolyApplication.mainNativeToJS;
        
        DictPopupWindow.initialKnowledge = initialKnowledge;
        // Stored as empty rather than null because updateMsg calls length() on it.
        DictPopupWindow.initialDifficulty = initialDifficulty == null ? "" : initialDifficulty;
        DictPopupWindow.known = initialKnowledge;
        
    	srcMsg = msg;
    	srcWord = word;
    	srcFirstLemma = word;
    	if (lemmas != null && lemmas.length() != 0)
    	    srcFirstLemma = lemmas.split("\\|")[0].trim();
    	srcFirstSplitLemma = Utils.getSplitLemma(srcFirstLemma);
    	srcWordForm = wordForm;
    	srcPos = pos;
    	srcGotPos = gotPos;
    	srcWordIndex = wordIndex;
    	srcGrade = grade;
    	srcTopPos = topPos;
    	// Stored as empty rather than null so the equals check below cannot fail and the page
    	// never receives the text "null".
    	if (srcGotPos == null)
    	    srcGotPos = "";
    	// An empty grammar object is the default, so the page always receives a paths list.
    	grammarData = grammar == null ? "{\"paths\":[]}" : grammar;
    	srcDefinitions = definitions;
    	// German nouns tagged NN and written in lowercase get a capital first letter, e.g. "haus"
    	// becomes "Haus"; words already holding capitals are left alone.
    	if (lang.equals("de") && srcWord.length() != 0 && srcGotPos.equals("NN") && srcWord.toLowerCase().equals(srcWord))
    	    srcWord = srcWord.substring(0,1).toUpperCase() + srcWord.substring(1);
    	
    	isLandscape = PolyApplication.currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        if (isLandscape) {
        	// Defaults apply only the first time in each orientation; after that savePosition
        	// keeps the spot where the user last left the popup.
        	if (leftLandscape == -1 && topLandscape == -1)  {
        		leftLandscape = Utils.dpToPx(10);
        		topLandscape = Utils.dpToPx(100);
        	}
        } else {
        	if (leftPortrait == -1 && topPortrait == -1) {
        		leftPortrait = Utils.dpToPx(10);
        		topPortrait = Utils.dpToPx(100);
        	}
        }
        
        
        // Reuses the popup, WebView and bridge already present and only pushes the new word into
        // them.
        if (popup != null) {
        	updateMsg();
        	return;
        }
        
        popupView = new DictPopupView(PolyApplication.currentActivity);
        
        // Without a host view there is nothing to attach the popup to, so the method returns
        // before the PopupWindow is created.
        final View anchor = PolyApplication.currentActivity.getHost();
        if (anchor == null)
        	return;
        popup = new PopupWindow(
        		popupView,
        		ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        popupView.setPopup(popup);
        
        
        // Receives callbacks from the HTML/JS code
        class JSBridge {
            @JavascriptInterface
            public void switchTo(final int knowledge) {
            	PolyApplication.getGuiHandler().post(new Runnable() {
                    public void run() {
                    	DictPopupWindow.switchTo(knowledge);
            		}
            	});
            }

            @JavascriptInterface
            public void close() {
            	PolyApplication.getGuiHandler().post(new Runnable() {
                    public void run() {
                    	DictPopupWindow.close(true);
            		}
            	});
            }

            @JavascriptInterface
            public void speak() {
            	PolyApplication.getGuiHandler().post(new Runnable() {
                    public void run() {
                    	audioPressed();
            		}
            	});
            }
            

            /**
             * The page reports its sizes in dp; they are converted to pixels here because
             * handleClick compares them with touch coordinates. This method writes the fields
             * directly instead of posting.
             */
            @JavascriptInterface
            public void setTitleDims(int vtitleHeight, int vtitleWidth, int vpagerLeft, int vpagerWidth) {
        		titleHeight = Utils.dpToPx(vtitleHeight);
        		titleWidth = Utils.dpToPx(vtitleWidth);
        		pagerLeft = Utils.dpToPx(vpagerLeft);
        		pagerWidth = Utils.dpToPx(vpagerWidth);
            }

            @JavascriptInterface
            public void morePressed() {
            	PolyApplication.getGuiHandler().post(new Runnable() {
                    public void run() {
                    	webDictPressed();
            		}
            	});
            }

            /**
             * Opens the grammar screen at the given path, passed both as an extra and inside the
             * start URL; player builds use a different activity class.
             */
            @JavascriptInterface
            public void grammarOpenBook(final String path) {
            	PolyApplication.getGuiHandler().post(new Runnable() {
                    public void run() {
                        Intent bookIntent = new Intent(
                                PolyApplication.currentActivity,
                                Utils.isPlayer() ? PlayGrammarActivity.class : GrammarActivity.class);
                        bookIntent.putExtra("startPage", "grammar");
                        bookIntent.putExtra("openPath", path);
                        bookIntent.putExtra(
                            "url",
                            "file:///android_asset/www/ionic2/www/index.html?start=grammar" +
                                String.format("&path=%s", path));
                        PolyApplication.currentActivity.startActivity(bookIntent);
            		}
            	});
            }
            
            /**
             * The lemma gets a "word:" prefix, and the expected form is passed on as wordForm.
             */
            @JavascriptInterface
            public void openDictInfo(final String lemma, final String pos, final int grade, final String expected) {
            	PolyApplication.getGuiHandler().post(new Runnable() {
                    public void run() {
                        Intent wordIntent = new Intent(
                                PolyApplication.currentActivity,
                                Utils.isPlayer() ? PlayDictInfoActivity.class : DictInfoActivity.class);
                        wordIntent.putExtra("startPage", "dict-info");
                        wordIntent.putExtra("lemma",
                        		"word:" + lemma);
                        wordIntent.putExtra("pos", pos);
                        wordIntent.putExtra("grade", grade);
                        wordIntent.putExtra("wordForm", expected);
                        PolyApplication.currentActivity.startActivity(wordIntent);
            		}
            	});
            }
            
            @JavascriptInterface
            public void rotateDictPopup(String prev, int count) {
            	// prev is reduced to the literal true or false, so only those two tokens enter the
            	// script text. count is formatted with Locale.US so it stays plain digits. The
            	// call targets the activity's webView rather than currentHost.
            	final String prev2 = "true".equals(prev) ? "true" : "false";
            	nativeToJS.handler.post(new Runnable() {
                    public void run() {
                    	nativeToJS.eval(String.format(Locale.US, "window.poly.rotateDictPopup(%s, %d)", prev2, count), PolyApplication.currentActivity.webView);
                    }
            	});
            }
            
            @JavascriptInterface
            public void openReaderView() {
            	PolyApplication.getGuiHandler().post(new Runnable() {
                    public void run() {
                        // Acts only in browser mode and only when the current activity is a
                        // BrowserActivity.
                        if (!Utils.isInBrowser(true))
                            return;
                        if (PolyApplication.currentActivity instanceof BrowserActivity)
                        	((BrowserActivity)PolyApplication.currentActivity).openArticle();
            		}
            	});
            }
        }
        
        // Set up only when no WebView exists. After closeInt nulls it, the next showMsg finds the
        // new one inside the fresh popup view. The bridge is exposed to page scripts as
        // window.native.
        if (webPopupView == null) {
	        webPopupView = popupView.findViewById(R.id.dictPopupWebView);        
	        webPopupView.setBackgroundColor(Color.TRANSPARENT);
	        webPopupView.getSettings().setJavaScriptEnabled(true);
	        webPopupView.getSettings().setAllowUniversalAccessFromFileURLs(true);
	        webPopupView.getSettings().setDomStorageEnabled(true);
	
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	        	webPopupView.getSettings().setSafeBrowsingEnabled(false);
	        
	        webPopupView.addJavascriptInterface(new JSBridge(), "native");        
        }
        
        // Starts loading content before the popup is shown, so the page can fill while
        // showAtLocation waits on the anchor's message queue.
        updateMsg();
        
        // Posted to the anchor so showing happens once the anchor is ready; the popup may be
        // closed before this runs, hence the null check.
        anchor.post(new Runnable() {
            public void run() {
                if (popup == null)
                	return;
                
            	int left = leftPortrait;
            	int top = topPortrait;

            	if (isLandscape) {
            		left = leftLandscape;
            		top = topLandscape;
            	}
            	
            	popup.showAtLocation(anchor, Gravity.NO_GRAVITY, left, top);
            	Point size = Utils.getAppUsableScreenSize();
            	// Width is the smaller of the usable screen width and 340dp, e.g. 300dp on a
            	// screen 300dp wide; a height of -1 leaves the current height unchanged.
            	popup.update(Math.min(size.x, Utils.dpToPx(340)), -1);
            }
        });
    }
    
    /**
     * Runs on the script handler because every eval returns its result synchronously. It first
     * settles the difficulty and known, then builds the load URL and posts the actual load to the
     * GUI thread.
     */
    static void updateMsg() {
    	nativeToJS.handler.post(new Runnable() {
            public void run() {
            	String difficulty;
            	// A difficulty supplied by the caller wins. A supplied knowledge level leaves it
            	// empty here and fills it further down. Otherwise the page is asked, keyed by the
            	// lowercased split lemma and the POS.
            	if (initialDifficulty.length() != 0)
            		difficulty = initialDifficulty;
            	else if (initialKnowledge != -1)
            		difficulty = "";
            	else
	                difficulty = nativeToJS.eval(String.format("'' + window.poly.getDifficulty('%s', '%s')",
	                    Utils.escape(srcFirstSplitLemma.toLowerCase()), srcPos), PolyApplication.currentHost);

            	// Difficulty maps to knowledge as 5 or -1 → 0, 0 → 2, anything else → 1. An empty
            	// or unparsable value becomes -2 and so also gives 1; e.g. "3" gives 1.
            	if (initialKnowledge != -1)
            		known = initialKnowledge;
            	else {
	            	int iDifficulty;
	            	if (difficulty.length() != 0)
	            		try {
	            			iDifficulty = Integer.parseInt(difficulty);
	            		} catch (Exception e) {
	            			iDifficulty = -2;
	            		}
	            	else
	            		iDifficulty = -2;
	            		
	            	switch (iDifficulty) {
	            	case 5:
	            		known = 0;
	            		break;
	            	case 0:
	            		known = 2;
	            		break;
	            	case -1:
	            		known = 0;
	            		break;
	            	default:
	            		known = 1;
	            	}
            	}
                
            	// "ignore" is sent on the word-list page itself; elsewhere the page answers "true"
            	// or "false" for the first lemma and POS.
            	String inList = "ignore";
            	if (!PolyApplication.currentActivity.getCurrPage().equals("word-list"))
                	inList = nativeToJS.eval(
                        String.format("window.poly.wordListInfo('%s', '%s') == null ? 'false' : 'true'",
                            Utils.escape(srcFirstLemma.toLowerCase()), srcPos), PolyApplication.currentHost);
                    
                lang = nativeToJS.eval("window.poly.getCurrentLanguage().name", PolyApplication.currentHost);
                langL1 = nativeToJS.eval("window.poly.getCurrentLanguage().l1", PolyApplication.currentHost);

                // The help overlay is offered on the first dictionary open, or always in demo
                // mode; the flag is set only when showHelpFor reports that it showed something.
                // The activity type is checked again inside the post because the current activity
                // can change before it runs.
                if (!PolyApplication.alreadyOpenedDict || PolyApplication.mainNativeToJS.isDemo()) {
                	if (PolyApplication.currentActivity instanceof BGHelp.BGHelpDelegate) {
                		PolyApplication.getGuiHandler().post(new Runnable() {
                            public void run() {
                            	if (!(PolyApplication.currentActivity instanceof BGHelp.BGHelpDelegate))
                            		return;
                            	
                            	if (((BGHelp.BGHelpDelegate) PolyApplication.currentActivity).showHelpFor(-1, "dict", 0))
                            		PolyApplication.alreadyOpenedDict = true;
                    		}
                    	});
            		}
            	}

                // The activity gets the first chance to handle the open event; only if it declines
                // is the page's onOpenDict(false) called, when that function exists.
                if (!PolyApplication.currentActivity.onOpenDict())
                	nativeToJS.eval("window.poly.onOpenDict && window.poly.onOpenDict(false)", PolyApplication.currentHost);
                
                if (webPopupView == null) {
                	return; // the popup was closed in the meantime
                }

                // A supplied knowledge level overrides difficulty with the same mapping switchTo
                // uses: 1 → "3", 2 → "0", anything else → "5".
                if (initialKnowledge != -1) {
	            	switch (initialKnowledge) {
	                case 1:
	                	difficulty = "3";
	                	break;
	                case 2:
	                	difficulty = "0";
	                	break;
	                default:
	                	difficulty = "5";
	            	}
                }
            	
            	// Cleared so that taps are not measured against the previous word's title layout
            	// until the page reports the new one.
            	titleHeight = titleWidth = pagerLeft = pagerWidth = 0;
            	// Localised labels joined with | in a fixed order; each position carries one
            	// label, so reordering changes which label lands where.
            	String strings = PolyApplication.currentActivity.getResources().getString(R.string.Link_More) + "|" +
            			PolyApplication.currentActivity.getResources().getString(R.string.Legend_known) + "|" +
            			PolyApplication.currentActivity.getResources().getString(R.string.Legend_learning) + "|" +
            			PolyApplication.currentActivity.getResources().getString(R.string.Legend_unknown) + "|" +
            			PolyApplication.currentActivity.getResources().getString(R.string.Link_Report) + "|" +
                        PolyApplication.currentActivity.getResources().getString(R.string.Show_reader_view)
            			;
                final String url;
                // The first load builds the query string by evaluating a script expression, so
                // encodeURIComponent does the URL encoding. String values first pass through
                // Utils.escape so they fit inside single-quoted script literals. Later updates
                // skip the page reload and call dictPopupSetData through a javascript: URL.
                if (!webPopupViewInitialized) {
                	url = "file:///android_asset/www/dict-popup.html?" + 
                            nativeToJS.eval(String.format(Locale.US, "'" +
                            	"&isAndroid=true" +
                                "&lemma=' + encodeURIComponent('%s')" +
                                " + '&token=' + encodeURIComponent('%s')" + 
                                " + '&pos=%s'" +
                                " + '&msg=' + encodeURIComponent('%s')" +
                                " + '&wasAnalyzed=true'" +
                                " + '&knowledge=%d'" +
                                " + '&wordIndex=%d'" +
                                " + '&x=0&y=0'" +
                                " + '&gotPos=%s'" +
                                " + '&grade=%d'" +
                                " + '&grammarData=' + encodeURIComponent('%s')" +
            					" + '&difficulty=%s'" +
                                " + '&definitions=' + encodeURIComponent('%s')" +
                                " + '&strings=' + encodeURIComponent('%s')" +
                                " + '&inWordList=%s'" +
                                " + '&firstLemma=' + encodeURIComponent('%s')" +
                                " + '&isInBrowser=%s'",
                                Utils.escape(srcWord), Utils.escape(srcWordForm), srcPos, Utils.escape(srcMsg),
                                initialKnowledge,
                                srcWordIndex,
                                srcGotPos,
                                srcGrade,
                                grammarData,
                                difficulty,
                                Utils.escape(srcDefinitions),
                                Utils.escape(strings),
                                inList,
                                Utils.escape(srcFirstLemma),
                                Utils.isInBrowser(true) ? "true" : ""),
                        PolyApplication.currentHost);
                	// Further updates for this WebView now push data only, until closeInt clears
                	// the flag.
                	webPopupViewInitialized = true;
                } else
                	url = String.format(Locale.US,
                            "javascript:" +
                            "window.poly.isInBrowser = %s; " +
                            "window.poly.dictPopupSetData(true, '%s', '%s', '%s',  '%s', true, %d, %d, '%s', 0, 0, %d, '%s', '%s', '%s', '%s', '%s', '%s')",
                            Utils.isInBrowser(true) ? "true" : "false",
                            Utils.escape(srcWord), Utils.escape(srcWordForm), srcPos, Utils.escape(srcMsg),
                            initialKnowledge,
                            srcWordIndex,
                            srcGotPos,
                            srcGrade,
                            grammarData,
                            difficulty,
                            Utils.escape(srcDefinitions),
                            Utils.escape(strings),
                            inList,
                            Utils.escape(srcFirstLemma)
                            );

                
            	// loadUrl must run on the GUI thread, and by then the WebView may already be
            	// destroyed.
            	PolyApplication.getGuiHandler().post(new Runnable() {
                    public void run() {
                    	if (webPopupView == null) {
                        	return; // the popup was closed in the meantime
                        }
                    	
                        webPopupView.loadUrl(url);
                	}
                });
                
                // Adobe analytics
                HashMap<String, Object> stateMap = Adobe.getLastStateMap();
                
                String knownStr;
                switch (known) {
                case 1:
                	knownStr = "lar";
                	break;
                	
                case 2:
                	knownStr = "kant";
                	break;
                	
                default:
                	knownStr = "okant";
                }
                stateMap.put("svt_onepi", String.format("klick:ordbok:sla-upp:%s", knownStr));
                Adobe.trackAction("sprakplay.svt.se.click", stateMap);
            }
        });
    }
    
    /**
     * Stores the new level, maps it to a difficulty, e.g. known 1 gives 3, and on the script
     * handler saves it. With a supplied initial knowledge it calls setDifficulty plus the optional
     * knowledge callback in the activity's webView; otherwise it calls setKnow in the host. It
     * then tells the popup page to switch its display.
     */
    static public void switchTo(int known) {
    	if (popup == null)
    		return;
    	
    	DictPopupWindow.known = known;
    	final int difficulty = DictPopupWindow.known == 2 ? 0 : DictPopupWindow.known == 0 ? 5 : 3;
    	
    	nativeToJS.handler.post(new Runnable() {
            
    		public void run() {
    			// The key is lowercased split lemma, then |, then POS — the same lemma form
    			// updateMsg uses for getDifficulty.
    			String lemmaPos = String.format("%s|%s", Utils.escape(srcFirstSplitLemma.toLowerCase()), srcPos);

    			if (initialKnowledge != -1) {
    				nativeToJS.eval(String.format(Locale.US, "window.poly.setDifficulty('%s', '%d', true, null, %d)", lemmaPos, difficulty, srcGrade), PolyApplication.currentActivity.webView);
    				nativeToJS.eval(String.format(Locale.US,"window.poly.setKnowledgeCallback && window.poly.setKnowledgeCallback(%d)", DictPopupWindow.known), PolyApplication.currentActivity.webView);    				
    			} else
    				nativeToJS.eval(String.format(Locale.US, "window.poly.setKnow(%d, %d, '%s', %s)", DictPopupWindow.known, srcGrade, lemmaPos, Utils.isInBrowser(true) ? "true" : "false"), PolyApplication.currentHost);
            	
            	PolyApplication.getGuiHandler().post(new Runnable() {
                    public void run() {
                    	if (webPopupView != null)
                    		webPopupView.loadUrl(String.format(Locale.US, "javascript:window.poly.switchTo(%d)", difficulty));
            		}
            	});
            }		
        });
    }
    
    /**
     * Ignores notices about other words: the word is compared case-insensitively and the POS
     * exactly, both against the word shown now.
     */
    static public void setInWordList(final String in, String word, String pos) {
        if (popup == null)
            return;
        
        if (!word.equalsIgnoreCase(srcWord) || !pos.equals(srcPos))
            return;
        
        PolyApplication.getGuiHandler().post(new Runnable() {
            public void run() {
            	setInWordListInt(in);
    		}
    	});
    }
    
    private static void setInWordListInt(String in) {
        if (webPopupView != null)
            webPopupView.loadUrl(String.format(Locale.US, "javascript:window.poly.setInWordList('%s')", in));
    }
    
    /**
     * Cycles the level 0 → 1 → 2 → 0 and applies it; does nothing without a popup or when the
     * grade is -1.
     */
    static void switchAction() {
    	if (popup == null || srcGrade == -1)
    		return;
    	
    	known++;
    	if (known > 2)
    		known = 0;

    	switchTo(known);
        JSToNative.logEventWithParams("KnowledgeStatusChanged", new String[0], new String[0]);
    }
	
    static void close(boolean clearSelection) {
    	closeInt(clearSelection, false);
    }
    
    static void close(boolean clearSelection, boolean noCloseEvent) {
    	closeInt(clearSelection, noCloseEvent);
    }
    
    /**
     * Dismisses the popup, clears the help overlay, and optionally clears the page selection. The
     * close event fires only if the popup was showing, noCloseEvent is false and the activity does
     * not handle it itself. Destroying the WebView and clearing webPopupViewInitialized make the
     * next showMsg rebuild everything and do a full page load.
     */
    private static void closeInt(boolean clearSelection, final boolean noCloseEvent) {
    	boolean wasShowing = false;
    	if (popup != null && popup.isShowing()) {
    		popup.dismiss();
    		wasShowing = true;
    	}
    	popup = null;
    	
    	BGHelp.clear();
    	willOpen = false;

    	if (nativeToJS != null && clearSelection) {
    	    // Copied into a final local so the runnable can capture it.
    	    final boolean wasShowing2 = wasShowing;
    	    
            nativeToJS.handler.post(new Runnable() {
                public void run() {
                	nativeToJS.eval("window.poly.clearSelection()", PolyApplication.currentHost);
                    
                    if (wasShowing2 && !noCloseEvent && !PolyApplication.currentActivity.onCloseDict())
                    	nativeToJS.eval("window.poly.onCloseDict && window.poly.onCloseDict()", PolyApplication.currentHost);
                }
            });
    	}
   	 
    	// Nulling this reference is what the pending GUI runnables test to skip work after a
    	// close.
    	if (webPopupView != null) {
			Utils.destroyWebView(webPopupView);
			webPopupView = null;
    	}
        webPopupViewInitialized = false;
    }
    
    static public boolean isOpen() {
    	return popup != null && popup.isShowing();
    }
    
	/**
	 * Returns the popup view, or null before the first popup is created.
	 */
	static public View getWordLabel() {
		return popupView;
	}
    
    /**
     * Logs the event, turns off the backfill ad for the web dictionary, reads the language pair
     * from the users.core path, and opens the web dictionary for the first lemma on the GUI
     * thread.
     */
    static void webDictPressed() {
        JSToNative.logEventWithParams("WebDictPressed", new String[0], new String[0]);
        
        nativeToJS.handler.post(new Runnable() {
            public void run() {
                nativeToJS.eval("window.poly.disableBackfillAd('web-dict')", PolyApplication.currentHost);
                
		final String lang = nativeToJS.eval("window.poly.users.core.getCurrentLanguage().name", PolyApplication.currentHost);
		final String l1 = nativeToJS.eval("window.poly.users.core.getCurrentLanguage().l1", PolyApplication.currentHost);
		PolyApplication.getGuiHandler().post(new Runnable() {
		    public void run() {		
        	        WebDictActivity.openWebDict(srcFirstLemma, srcPos, lang, l1);
		    }
		});
            }
        });
    }
    
    /**
     * Evaluated directly on the calling thread, not posted to the script handler.
     */
    static void pagerPressed() {
        nativeToJS.eval("window.poly.rotateDictPopup(false, 1)", PolyApplication.currentHost);
    }
    
    /**
     * Toggles the first lemma's word-list membership on the script handler, unless the page marks
     * the list immutable. Removing also clears the browser highlight; adding highlights it, sends
     * the selected block text as the last argument, and stores the word's current difficulty from
     * getDifficulty. The popup page is told the new state either way.
     */
    static void wordListPressed() {
        nativeToJS.handler.post(new Runnable() {
            public void run() {            
            	String polyDisableWordList = nativeToJS.eval("window.poly.wordListImmutable ? 'true' : ''", PolyApplication.currentHost);
            	
            	if (polyDisableWordList.equals("true"))
            		return;
            	
            	String lemmaLC = Utils.escape(srcFirstLemma.toLowerCase());
                String inList = nativeToJS.eval(
                    String.format("window.poly.wordListInfo('%s', '%s') == null ? 'false' : 'true'", lemmaLC, srcPos), PolyApplication.currentHost);
                boolean browser = Utils.isInBrowser(false);
                boolean browserAll = Utils.isInBrowser(true);
                String selText = "";
                if (inList.equals("true")) {
                	nativeToJS.eval(String.format("window.poly.wordListDelete('%s', '%s', true)", lemmaLC, srcPos), PolyApplication.currentHost);
                    if (browser)
                        nativeToJS.eval(String.format("window.poly.wordListAddDeleteHighlight(false, '%s')", lemmaLC), PolyApplication.currentActivity.webView);
                    PolyApplication.getGuiHandler().post(new Runnable() {
		   	    public void run() {
		   		setInWordListInt("false");
	                }
		    });
                } else {
                    if (browser) {
                        nativeToJS.eval(String.format("window.poly.wordListAddDeleteHighlight(true, '%s')", lemmaLC), PolyApplication.currentActivity.webView);
                        selText = nativeToJS.eval("window.poly.getSelectedBlockText()", PolyApplication.currentActivity.webView);
                    }
                    
                    nativeToJS.eval(String.format(Locale.US,
                        "window.poly.wordListAdd('%s', '%s', %d, window.poly.getDifficulty('%s', '%s'), null, true, null, true, %s, '%s')",
                        Utils.escape(srcFirstLemma.toLowerCase()),
                        srcPos,
                        srcGrade,
                        Utils.escape(srcFirstSplitLemma.toLowerCase()),
                        srcPos,
                        browserAll ? "true" : "false",
                        Utils.escape(selText)),
                        PolyApplication.currentHost);
                    PolyApplication.getGuiHandler().post(new Runnable() {
		   	    public void run() {
	                	// A newly added word is moved to level 1 unless it is already there.
	                	if (known != 1)
	                		DictPopupWindow.switchTo(1);
		   		setInWordListInt("true");
	                }
		    });
                }                	
            }
        });
    }

    /**
     * Does nothing until the text-to-speech engine reports it is ready.
     */
    static void audioPressed() {
		if (!PolyApplication.ttsReady)
			return;
		
        speak();
    }
    
    /**
     * Speaks at 0.75 rate in the locale matching lang; any language outside the seven listed
     * returns without speaking. One second later it checks that the engine really switched
     * language; if not, it shows a throttled toast and resets the engine. The word form is spoken
     * first and the headword queued after it.
     */
    static void speak() {
    	PolyApplication.initTTS();
        final TextToSpeech tts = PolyApplication.tts;
        tts.setSpeechRate(0.75f);
        final String iso3;
        switch (lang) {
        case "sv":
        	iso3 = "swe";
        	tts.setLanguage(new Locale("sv", "SE"));
        	break;
        case "en":
        	iso3 = "eng";
        	tts.setLanguage(Locale.US);
        	break;
        case "es":
        	iso3 = "spa";
        	tts.setLanguage(new Locale("es"));
        	break;
        case "de":
        	iso3 = "deu";
        	tts.setLanguage(new Locale("de"));
        	break;
        case "fr":
        	iso3 = "fra";
        	tts.setLanguage(new Locale("fr"));
        	break;
        case "it":
        	iso3 = "ita";
        	tts.setLanguage(new Locale("it"));
        	break;
        case "fi":
        	iso3 = "fin";
        	tts.setLanguage(new Locale("fi"));
        	break;
        default:
    		return;
        }
        
        // Check later whether the TTS engine actually switched to the requested language
        nativeToJS.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
        		Locale ttsLocale = tts.getLanguage();
        		// The check compares ISO 639-2 codes, e.g. lang "de" expects "deu"; an engine
        		// still on English reports "eng" and counts as a mismatch, as does a null locale.
        		if (ttsLocale == null || !ttsLocale.getISO3Language().equals(iso3)) {
        			long currTime = System.currentTimeMillis();
        			// Shows the toast only if more than 15000 ms have passed since the last one,
        			// but resets the engine on every mismatch.
        			if (currTime > lastToastTime + 15000) {
        				lastToastTime = currTime;
        				Utils.showToast(
	        					PolyApplication.currentActivity.getResources().getString(R.string.Message_Wrong_TTS_language), true, true);
        			}
        			PolyApplication.resetTTS();
        		}
            }
        }, 1000);
                    
        
        // Speak the word form, then the headword
        String word1 = srcWordForm;
        String word2 = Utils.getHeadword(srcFirstLemma);
        
        // Without a word form, only the headword is spoken; when the form and the headword are
        // equal, both are still spoken.
        if (word1 == null || word1.length() == 0) {
        	word1 = word2;
        	word2 = null;
        }
        
       	tts.speak(word1, TextToSpeech.QUEUE_FLUSH, null);
        
        if (word2 != null)
        	tts.speak(word2, TextToSpeech.QUEUE_ADD, null);
        
        JSToNative.logEventWithParams("AudioPressed", new String[0], new String[0]);      
    }
    
    /**
     * Only the vertical position decides this; x is not used.
     */
    static public boolean isTop(int y, int x) {
		return y < titleHeight;
	}

	/**
	 * Stores the position under the current orientation, where the next showMsg in that
	 * orientation reads it.
	 */
	static public void savePosition(int x, int y) {
		if (isLandscape) {
			leftLandscape = x;
			topLandscape = y;
		} else {
			leftPortrait = x;
			topPortrait = y;
		}
	}
    
	/**
	 * Hit-tests a tap against the title band. Screen coordinates are made relative to the popup
	 * view, except on Chromebook, where they are used as given. The area right of
	 * startSmallButtons holds three equal buttons: word list, audio, close; any other spot in the
	 * band toggles knowledge. For example, fullWidth 900 and titleWidth 600 give smallWidth 150
	 * and start 450, so x 500 hits word list, 700 audio, 850 close and 300 switchAction.
	 */
	static public boolean handleClick(int x, int y) {
		if (!Utils.isChromebook()) {
			int[] location = new int[2];
			popupView.getLocationOnScreen(location);
			x -= location[0];
			y -= location[1];
		}
		
		// Returns false for taps outside the band, including every tap while titleHeight is still
		// 0.
		if (y < 0 || y >= titleHeight)
			return false;

		int fullWidth = popupView.getWidth();

		int smallWidth = (fullWidth - titleWidth) / 2;
		int startSmallButtons = titleWidth - smallWidth;

		// The pager counts only when it is wider than 6dp, and it gets 6dp of extra slack on each
		// side.
		if (pagerWidth > Utils.dpToPx(6) && x >= pagerLeft - Utils.dpToPx(6) && x <= pagerLeft + pagerWidth + Utils.dpToPx(6))
			pagerPressed();
		else if (x > startSmallButtons && x < fullWidth) {
			x -= startSmallButtons;
			if (x <= smallWidth)
				wordListPressed();
			else if (x <= smallWidth * 2)
				audioPressed();
			else
				close(true);
		} else
			switchAction();
		
		return true;
	}

    /**
     * Hides the content without dismissing the popup, so the stored state and WebView stay alive
     * for reappear.
     */
    public static void disappear() {
    	if (popup == null)
    		return;
    	popupView.setVisibility(View.GONE);
    }
    
    public static void reappear() {
    	if (popup == null)
    		return;
    	popupView.setVisibility(View.VISIBLE);
    }
    
    public static void onClozeMode(boolean clozeMode) {
        DictPopupWindow.clozeMode = clozeMode;
    }
}
