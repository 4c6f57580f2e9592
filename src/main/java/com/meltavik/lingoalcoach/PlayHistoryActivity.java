/*
 * Shows the web app page given in the "url" extra: the history, or the page that
 * playerOpenIonic names.
 */
package com.meltavik.lingoalcoach;

public class PlayHistoryActivity extends HTMLContentActivity {
}
