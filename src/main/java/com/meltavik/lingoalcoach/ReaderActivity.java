/*
 * An Android reader screen that reads the text in its web view aloud with the text-to-speech
 * engine shared through PolyApplication, or hands an audiobook article to PlayerActivity. Reading
 * runs either sentence by sentence or, in dictation mode, token by token. Page state is read with
 * nativeToJS.eval on nativeToJS.handler, while engine calls and button updates are posted to the
 * GUI handler, so most steps hop between these two threads. The engine's onDone callback moves
 * reading to the next token or sentence. The flags speechMode, paused, dictationMode and
 * pausedBySelection are shared across these threads and decide both that flow and the button
 * icons.
 */
package com.meltavik.lingoalcoach;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

public class ReaderActivity extends HTMLBaseActivity {

    /**
     * When true, the speak button opens PlayerActivity for the article instead of using the speech
     * engine.
     */
    protected boolean isAudiobook;
    /**
     * Set to true once the audiobook player activity has been started.
     */
    protected boolean audiobookPlaying;
    /**
     * lang is a two-letter code read from the main web view in afterCreate. setTTSLanguage maps it
     * to iso3Lang, which the delayed check in speakUtterance compares with the engine's actual
     * locale.
     */
    protected String lang = "en", iso3Lang = "eng";
    protected ImageButton btnPrev, btnNext, btnSpeak, btnStop;
    protected TextView titleView;
    protected MenuItem btnSettings;
    protected String title = "";
    /**
     * speechMode marks an active reading session, and paused stops onDone from advancing.
     * pausedBySelection records a dictation pause made through pauseSpeech, so resuming must
     * re-prepare from the page instead of continuing with the next token.
     */
    private boolean speechMode;
    private boolean paused, pausedBySelection;
    /**
     * This activity's reference to the shared engine. It is non-null only after initTTS has
     * attached this activity's listener, and onStop and showTTSError set it back to null.
     */
    private TextToSpeech tts;
    // The reader whose listener the shared engine has now.
    private static ReaderActivity ttsOwner;
    /**
     * Reloaded from the page on every speak-button click.
     */
    private boolean dictationMode;
    /**
     * Holds the time of the last error toast, so that showTTSError shows at most one toast every
     * 15 seconds.
     */
    private long lastToastTime;

    @Override
    protected void onStop() {
        // The engine lives in PolyApplication and is shared. Detaching the listener stops
        // utterances finished after this activity stops from driving its web view; a reader
        // that has taken the engine since keeps its listener and speech. Clearing tts makes the
        // next initTTS() reattach the listener.
        super.onStop();
        // Only the current owner, or nobody when no reader owns the engine, may detach the
        // listener and stop speech.
        if (ttsOwner == this || ttsOwner == null) {
            if (PolyApplication.tts != null)
                PolyApplication.tts.setOnUtteranceProgressListener(null);
            if (tts != null)
                tts.stop();
            ttsOwner = null;
        }
        // Cleared even when another reader owns the engine, so this reader reattaches through
        // initTTS if it resumes.
        tts = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStop cleared tts, so an active session has to reattach the engine and its listener
        // here.
        if (speechMode) {
            initTTS();
        }
        if (isReady) {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any exception from the reload is swallowed so that a failed script call
                        // cannot break resuming.
                        nativeToJS.eval("window.poly.reloadIfNeeded()", webView);
                    }
                    catch (Exception e) {}
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds only a title view and no menu items, but returning true still lets the menu be
        // shown.
        titleView = Utils.addTitleView(this, title);
        return true;
    }

    /**
     * Must run on the GUI thread. Icon choice example: with speechMode true and paused false,
     * dictation mode shows the pause icon and sentence mode shows the stop icon; any paused
     * session shows the play icon.
     */
    protected void updateButtonsInt() {
        // btnPrev is the only button checked for null here; the others must have been set before
        // this runs.
        if (btnPrev != null)
            btnPrev.setVisibility(speechMode ? View.GONE : View.VISIBLE);
        btnNext.setVisibility(speechMode ? View.INVISIBLE : View.VISIBLE);
        btnStop.setVisibility(speechMode && dictationMode ? View.VISIBLE : View.INVISIBLE);
        btnSpeak.setImageResource(!speechMode ? R.drawable.v2_speaker : paused ? R.drawable.v2_play : dictationMode ? R.drawable.v2_pause : R.drawable.v2_stop);

        //close popups if any
        if (!paused) {
            DictPopupWindow.close(false, true);
            BGHelp.close();
        }
    }

    /**
     * Lets code running on nativeToJS.handler update the views safely.
     */
    private void updateButtons() {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                updateButtonsInt();
            }
        });
    }

    /**
     * Returns silently when the engine is not ready. In dictation mode the given text is ignored
     * and the next token is fetched from the page instead.
     */
    public void speakSentence(final String text) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!initTTS())
                    return;

                paused = false;
                updateButtonsInt();

                if (dictationMode)
                    speakNextToken();
                else
                    speakUtterance(text);
            }
        });
    }

    /**
     * Defers to resetSpeechInt on the GUI thread, so it is safe to call from any thread.
     */
    public void resetSpeech(final String arg, final Runnable callback) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                resetSpeechInt(arg, callback);
            }
        });
    }

    public void pauseSpeech(String action) {
       // action must not be null; any value other than "pause" counts as resume.
       boolean pause = action.equals("pause");

       if (dictationMode) {
           // Resuming re-prepares speech on the page with the extra third argument, clears the
           // pause and refreshes the buttons.
           if (!pause) {
               nativeToJS.handler.post(new Runnable() {
                   @Override
                   public void run() {
                       nativeToJS.eval("window.poly.speakSentencePrepare(null, true, true)", webView);
                       paused = false;
                       updateButtons();
                   }
               });
           }
           else {
               PolyApplication.getGuiHandler().post(new Runnable() {
                   @Override
                   public void run() {
                       paused = true;
                       pausedBySelection = true;
                       updateButtonsInt();
                   }
               });
           }
       }
       else {
           // In sentence mode, a request that comes while speech is already paused is ignored;
           // otherwise the session is ended.
           if (paused)
               return;
           resetSpeech("exitSpeech", null);
       }
    }

    public void speakNextBlock() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // The session starts in the paused state, so onDone does not advance until
                // speaking resumes.
                speechMode = true;
                paused = true;
                nativeToJS.eval("window.poly.speakNextBlock()", webView);
                updateButtons();
            }
        });
    }

    /**
     * Stops the engine at once on the caller's thread, then resets the page on the JS thread. A
     * non-empty arg such as "exitSpeech" ends the session entirely, while an empty arg keeps
     * speechMode and only pauses. The callback runs after the flags are updated.
     */
    public void resetSpeechInt(final String arg, final Runnable callback) {
        if (tts != null)
            tts.stop();

        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // arg is placed between single quotes in the script, so it must not contain one.
                nativeToJS.eval(String.format("window.poly.speakReset('%s')", arg), webView);
                if (arg.length() != 0) {
                    speechMode = false;
                    dictationMode = false;
                    paused = false;
                }
                else
                    paused = true;
                updateButtons();

                if (callback != null)
                    callback.run();
            }
        });
    }

    /**
     * Like every eval here, this must run on nativeToJS.handler.
     */
    private void speakSentenceInt() {
        nativeToJS.eval("window.poly.speakSentence()", webView);
    }

    @Override
    protected void afterCreate() {
        super.afterCreate();

        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // The language comes from the main web view, not this reader's web view.
                lang = nativeToJS.eval("window.poly.getCurrentLanguage().name", PolyApplication.mainWebView);
            }
        });

        btnSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAudiobook) {
                    nativeToJS.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final String url = nativeToJS.eval("window.poly.getArticleUrl()", webView);
                            // An empty URL means there is no article to play, so nothing is
                            // started.
                            if (url.length() == 0)
                                return;
                            final String articleUrl = "article://" + url;

                            PolyApplication.getGuiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The player is given its starting data before it is launched.
                                    jsToNative.setInitialData(articleUrl + "||");
                                    Intent i = new Intent(PolyApplication.currentActivity.getApplicationContext(), PlayerActivity.class);
                                    i.putExtra("url", articleUrl);
                                    i.putExtra("isAudio", true);
                                    i.putExtra("isAudiobook", true);
                                    PolyApplication.currentActivity.startActivity(i);
                                    audiobookPlaying = true;
                                }
                            });
                        }
                    });
                }
                else {
                    nativeToJS.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dictationMode = nativeToJS.eval("window.poly.getDictationMode()", webView).equals("true");

                            // No session yet: attach the engine and ask the page to prepare.
                            // Speech mode starts only if the page answers "true".
                            if (!speechMode) {
                                if (!initTTS())
                                    return;
                                if (tts == null)
                                    return;
                                String prepared = nativeToJS.eval("window.poly.speakSentencePrepare(null, true)", webView);
                                if (prepared.equals("true")) {
                                    speechMode = true;
                                    paused = false;
                                }
                                updateButtons();
                            }
                            else {
                                // While the page is speaking, a click toggles pause in dictation
                                // mode and ends the session in sentence mode.
                                if (nativeToJS.eval("window.poly.getSpeaking()", webView).equals("true")) {
                                    if (dictationMode) {
                                        if (paused) {
                                            paused = false;

                                            // A pause made through pauseSpeech resumes by
                                            // re-preparing on the page. A pause made with this
                                            // button continues with the next token on the GUI
                                            // thread.
                                            if (pausedBySelection) {
                                                nativeToJS.eval("window.poly.speakSentencePrepare(null, true, true)", webView);
                                                updateButtons();
                                            }
                                            else {
                                                PolyApplication.getGuiHandler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        updateButtonsInt();
                                                        speakNextToken();
                                                    }
                                                });
                                            }
                                        }
                                        else {
                                            // Pausing dictation cuts off the current utterance,
                                            // and paused keeps onDone from continuing.
                                            if (tts != null)
                                                tts.stop();
                                            paused = true;
                                            pausedBySelection = false;
                                            updateButtons();
                                        }
                                    } else
                                        resetSpeech("exitSpeech", null);
                                }
                                else {
                                    // The session exists but the page is not speaking, for example
                                    // after speakNextSentenceInt paused it between sentences, so
                                    // this speaks the current sentence.
                                    speakSentenceInt();
                                    paused = false;
                                    updateButtons();
                                }
                            }
                        }
                    });
                }
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stop does nothing outside a session.
                        if (!speechMode)
                            return;
                        resetSpeech("exitSpeech", null);
                    }
                });
            }
        });
    }

    /**
     * Returns false only when the shared engine is missing or not ready. The first successful call
     * takes ownership, attaches the listener and asks the page to prepare; every successful call
     * reapplies the language.
     */
    private boolean initTTS() {
        Log.d("poly", "initTTS");

        PolyApplication.initTTS();

        if (tts == null) {
            if (PolyApplication.tts == null || !PolyApplication.ttsReady)
                return false;

            tts = PolyApplication.tts;
            ttsOwner = this;

            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    // Runs on the engine's callback thread. The flags are checked first, and then
                    // the page must still report speaking before reading moves on.
                    if (paused || !speechMode)
                        return;

                    nativeToJS.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!nativeToJS.eval("window.poly.getSpeaking()", webView).equals("true"))
                                return;
                            // Dictation moves to the next token. Sentence mode moves to the next
                            // sentence and then pauses again.
                            if (dictationMode)
                                speakNextTokenInt();
                            else
                                speakNextSentenceInt();
                        }
                    });
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                }

                // Both error callbacks end the session through showTTSError.
                @Override
                public void onError(String utteranceId) {
                    showTTSError();
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    showTTSError();
                }
            });

            // Attaching the engine also starts a session, so a reader that resumes with speechMode
            // set prepares speech again.
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    String prepared = nativeToJS.eval("window.poly.speakSentencePrepare(null, true)", webView);
                    if (prepared.equals("true")) {
                        speechMode = true;
                        paused = false;
                    }
                    updateButtons();
                }
            });
        }

        // Applied on every call, so a change to lang takes effect on the next utterance.
        setTTSLanguage();

        return true;
    }

    private void setTTSLanguage() {
        if (tts == null)
            return;

        // A code outside this list leaves both the engine language and iso3Lang unchanged.
        switch (lang) {
            case "en":
                iso3Lang = "eng";
                tts.setLanguage(Locale.US);
                break;
            case "es":
                iso3Lang = "spa";
                tts.setLanguage(new Locale("es"));
                break;
            case "de":
                iso3Lang = "deu";
                tts.setLanguage(new Locale("de"));
                break;
            case "sv":
                iso3Lang = "swe";
                tts.setLanguage(new Locale("sv", "SE"));
                break;
            case "fr":
                iso3Lang = "fra";
                tts.setLanguage(new Locale("fr"));
                break;
            case "it":
                iso3Lang = "ita";
                tts.setLanguage(new Locale("it"));
                break;
            case "fi":
                iso3Lang = "fin";
                tts.setLanguage(new Locale("fi"));
                break;
        }
    }

    /**
     * Speaks one piece of text and replaces anything queued, then checks after one second that the
     * engine really uses iso3Lang. A mismatch or a failed speak call goes to showTTSError.
     */
    private void speakUtterance(String text) {
        if (!initTTS())
            return;

        if (tts == null)
            return;
        Log.d("poly", "speakUtterance: " + text);

        // after a second, verify the engine actually switched to the expected language
        nativeToJS.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("poly", "speakUtterance check");
                // Read once: the speech thread may clear tts meanwhile (showTTSError).
                TextToSpeech engine = tts;
                if (engine == null)
                    return;
                Log.d("poly", "speakUtterance check: tts != null");
                Locale locale = engine.getLanguage();
                Log.d("poly", "speakUtterance check: locale: " + (locale == null ? "null" : locale.getISO3Language()));
                if (locale == null || !locale.getISO3Language().equals(iso3Lang)) {
                    showTTSError();
                }
            }
        }, 1000);

        // A one-character token such as "A" is spoken as "a".
        if (text.length() == 1)
            text = text.toLowerCase();

        // Speech is played at three quarters of normal speed.
        tts.setSpeechRate(0.75f);

        HashMap<String, String> utteranceParams = new HashMap<>();
        // Every utterance uses the same ID, which the listener never reads.
        utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "fakeID");

        // QUEUE_FLUSH drops whatever is speaking or queued before this text.
        int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, utteranceParams);
        if (result != TextToSpeech.SUCCESS) {
            showTTSError();
        }
        else
            Log.d("poly", "TTS has spoken");
    }

    /**
     * Throttles the toast: errors at 0 s and 10 s show one toast, and another at 16 s shows a
     * second. Every call ends the session, resets the shared engine and clears tts, so the next
     * initTTS reattaches.
     */
    private void showTTSError() {
        long now = System.currentTimeMillis();
        Log.d("poly", "speakUtterance check: initiate toast");
        if (now > lastToastTime + 15*1000) {
            Log.d("poly", "speakUtterance check: show toast");
            lastToastTime = now;

            Utils.showToast(getResources().getString(R.string.Message_Wrong_TTS_language), true, true);
        }
        resetSpeech("exitSpeech", null);
        PolyApplication.resetTTS();
        tts = null;
    }

    /**
     * Posts to the JS thread because the next token has to be read from the page.
     */
    private void speakNextToken() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                speakNextTokenInt();
            }
        });
    }

    private void speakNextTokenInt() {
        final String text = nativeToJS.eval("window.poly.nextToken()", webView);

        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                // An empty token means the sentence is finished, so reading moves on to the next
                // sentence.
                if (text.length() == 0)
                    speakNextSentence();
                else
                    speakUtterance(text);
            }
        });
    }

    private void speakNextSentence() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                speakNextSentenceInt();
            }
        });
    }

    private void speakNextSentenceInt() {
        nativeToJS.eval("window.poly.speakNextSentence()", webView);
        // Sentence mode pauses after each sentence, so onDone does not chain into the next one
        // until speaking is resumed.
        paused = true;
        updateButtons();
    }

    /**
     * Ends speech on the JS thread first, then opens the reader settings page from the GUI thread.
     */
    protected void openReaderSettings() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                resetSpeech("exitSpeech", null);
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        final Intent i = new Intent(PolyApplication.currentActivity, HTMLContentActivity.class);
                        i.putExtra("url", "file:///android_asset/www/settings-reader.html");
                        PolyApplication.currentActivity.startActivity(i);
                    }
                });
            }
        });
    }

    @Override
    protected void executeDeferred() {
        super.executeDeferred();
        if (deferredFunc.equals("openReaderSettings")) {
            // Cleared before the call so that the deferred action runs only once.
            deferredFunc = "";
            openReaderSettings();
        }
    }
}
