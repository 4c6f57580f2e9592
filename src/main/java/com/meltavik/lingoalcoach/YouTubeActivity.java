/*
 * Opens the mobile YouTube site in a browser activity: it sets the layout, takes the WebView, runs
 * the base setup, attaches the listener and then loads the page. The other two methods give the
 * base class extra asset script and stylesheet paths, without file extensions.
 */
package com.meltavik.lingoalcoach;

import android.os.Bundle;

public class YouTubeActivity
    extends BrowserBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_youtube);

        webView = findViewById(R.id.webViewYouTube);

        super.afterCreate();

        listenToWebView(webView);

        webView.loadUrl("https://m.youtube.com");
    }

    @Override
    protected String[] moreScripts()
    {
        return new String[] {
                "js/video/poly-player-yt",
                "js/articles/inbrowser-youtube",
                "js/libs/d3.min",
        };
    }

    @Override
    protected String[] moreCss()
    {
        return new String[] {
                "css/player",
                "css/player-inbrowser-yt",
        };
    }
}
