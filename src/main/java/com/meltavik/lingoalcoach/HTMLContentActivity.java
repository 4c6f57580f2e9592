/*
 * Shows a web page, given as the "url" extra, in a WebView with a progress bar and a branded
 * action bar. HTMLBaseActivity supplies the WebView hooks behind onLoadProgress and
 * onShouldOverrideUrlLoading. Links clicked inside the page are routed away from the WebView:
 * book-download links ask for confirmation before opening in another app, ".epub" links open
 * BookActivity, and everything else goes to an external app. Subclasses change only the layout,
 * through getLayoutId, which onCreate calls before it looks up any views.
 */
package com.meltavik.lingoalcoach;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class HTMLContentActivity extends HTMLBaseActivity {
    private ProgressBar progressBar;

    /**
     * Stays empty when no extras are given; after onCreate it holds the address actually loaded,
     * including any flags appended to it.
     */
    protected String url = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from getLayoutId so subclasses can swap it while keeping the same view
        // ids.
        setContentView(getLayoutId());
        webView = findViewById(R.id.webViewContent);
        super.afterCreate();
        progressBar = findViewById(R.id.progress_bar_htmlcontent);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        listenToWebView(webView);

        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded, and setBrand is skipped as well.
        if (extras == null) return;

        url = extras.getString("url");
        if (url != null) {
            // Flags are appended as query parameters: "page.html" becomes
            // "page.html?isSwiss=true", and "page.html?a=1" becomes "page.html?a=1&isSwiss=true";
            // when both checks hold, the second flag joins with "&".
            if (Utils.isSwiss()) url = url + (url.contains("?") ? "&" : "?") + "isSwiss=true";
            if (Utils.isFinn()) url = url + (url.contains("?") ? "&" : "?") + "isFinn=true";
            webView.loadUrl(url);
        }
        setBrand();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onLoadProgress(WebView view, int newProgress) {
        // While loading, the bar stops at 95 at most, so it never looks complete before it is
        // hidden at 100.
        if (newProgress >= 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newProgress > 95 ? 95 : newProgress);
        }
    }

    @Override
    protected boolean onShouldOverrideUrlLoading(WebView view, String urlToLoad) {
        // Returning false for the page's current address, compared without regard to case, lets
        // the WebView load it itself.
        if (urlToLoad.equalsIgnoreCase(webView.getUrl())) return false;

        // Dropping one trailing slash lets the suffix checks below also match
        // "book-polybookdownload/".
        if (urlToLoad.endsWith("/")) {
            urlToLoad = urlToLoad.substring(0, urlToLoad.length() - 1);
        }

        // Neither suffix is an ending of the other, so at most one of these flags is true.
        final boolean isPolyBookView = urlToLoad.toLowerCase().endsWith("-polybookdownload");
        final boolean isPolyBookViewAny = urlToLoad.toLowerCase().endsWith("-polybookdownloadany");
        if (isPolyBookView || isPolyBookViewAny) {
            String brand = Utils.appDisplayName();
            String messageToShow = isPolyBookView
                    ? String.format(getResources().getString(R.string.Dashboard_DownloadBooks), brand, brand)
                    : String.format(getResources().getString(R.string.Dashboard_DownloadBooksAny), brand, brand);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(messageToShow)
                    .setIcon(android.R.drawable.ic_dialog_alert);
            final String url = urlToLoad;
            builder.setPositiveButton(getResources().getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    String urlold = url.substring(0, url.length() - (isPolyBookView
                            ? "-polybookdownload"
                            : "-polybookdownloadany").length());
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlold));
                    startActivity(linkIntent);
                }
            }).setNegativeButton(getResources().getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            return true;
        }
        if (urlToLoad.endsWith(".epub")) {
            Intent intent = new Intent(this, BookActivity.class);
            intent.putExtra("url", urlToLoad);
            intent.putExtra("uri", Uri.parse(urlToLoad));
            startActivity(intent);
            return true;
        } else {
            urlToLoad = urlToLoad.split("-gotobrowser")[0];
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoad));
            try {
                startActivity(linkIntent);
            } catch (ActivityNotFoundException e) {
            }
            // Returning true in both branches keeps the WebView itself from following the link.
            return true;
        }
    }

    protected void setBrand() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar == null) return;
        // Languages other than the four listed fall back to R.drawable.logo.
        if (Utils.isSwiss() || Utils.isFinn()) {
            int logoID = R.drawable.logo;
            switch (Utils.language) {
                case "de": logoID =  R.drawable.swiss_de; break;
                case "fr": logoID =  R.drawable.swiss_fr; break;
                case "it": logoID =  R.drawable.swiss_it; break;
                case "roh": logoID =  R.drawable.swiss_roh; break;
            }
            actionBar.setLogo(logoID);
            actionBar.setDisplayUseLogoEnabled(true);
        } else {
            actionBar.setDisplayUseLogoEnabled(false);
        }
    }
    protected int getLayoutId() { return R.layout.activity_htmlcontent; }
}
