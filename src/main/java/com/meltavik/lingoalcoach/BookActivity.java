package com.meltavik.lingoalcoach;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Besides the inherited reader behaviour, it serves as the BGHelp delegate, answering help
 * requests through showHelpFor.
 */
public class BookActivity extends ReaderActivity implements BGHelp.BGHelpDelegate {

    /**
     * Its icon shows the bookmark state of the current page and is kept in step with isBookmarked
     * by updateBookmarkState.
     */
    private ImageButton btnBookmark;
    private ImageButton btnToc;

    /**
     * Holds the import source. The URL scheme or ending decides which importBook branch runs, and
     * null means nothing is imported.
     */
    private String intentUrl = "";
    /**
     * Used instead of the parsed intentUrl when importing through a content provider.
     */
    private Uri intentUri;
    /**
     * Static so getFolderName can report the open book without an instance. Each BookActivity that
     * opens a book overwrites it.
     */
    static private String folderName;
    /**
     * Page position passed in the "page" extra, reported through getPageCfi, with null read as "".
     */
    static private String pageCfi;
    private TextView pageNumText;
    /**
     * Guards openTOC against launching TOCActivity twice. It is cleared in onResume or when the
     * page has no current URL.
     */
    private boolean inProgress;
    private boolean isBookmarked;

    /**
     * Script run once against the page by maybeGoTo. It is cleared as soon as it is taken, so it
     * runs once per assignment.
     */
    public static String gotoUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);

        webView = findViewById(R.id.webViewBook);

        btnSpeak = findViewById(R.id.book_speech_play);
        btnStop = findViewById(R.id.book_speech_stop);
        btnPrev = findViewById(R.id.book_prev_button);
        btnNext = findViewById(R.id.book_next_button);
        // Runs only after webView and the four speech and page buttons above are assigned, so the
        // base class sees them set.
        super.afterCreate();

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNext(true);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNext(false);
            }
        });

        btnBookmark = findViewById(R.id.book_bookmark_button);
        btnBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the icon at once without waiting for the page, then asks the script side
                // to toggle the bookmark itself.
                isBookmarked = !isBookmarked;
                updateBookmarkState(isBookmarked);

                nativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nativeToJS.eval("window.poly.toggleBookmark()", webView);
                    }
                });
            }
        });

        btnToc = findViewById(R.id.book_toc_button);
        btnToc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early while blocked(2000) reports true, so repeated taps do not stack
                // TOC requests.
                if (blocked(2000)) return;
                openTOC();
            }
        });

        pageNumText = findViewById(R.id.book_page_text);

        // With no extras the screen stays empty, because nothing loads the WebView.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        pageCfi = extras.getString("page");

        folderName = extras.getString("folderName");
        // A given folder name means an already imported book. A poly.json inside its folder marks
        // it as an audiobook, and that flag is passed to the page in the query string.
        if (folderName != null) {
            String booksDir = Utils.getDocumentDir() + "/books";
            this.isAudiobook = new File(booksDir + "/" + folderName + "/poly.json").exists();
            webView.loadUrl(String.format("file:///android_asset/www/index-books.html?isNewDesign=true&audiobook=%s", isAudiobook ? "true" : "false"));
            return;
        }

        intentUrl = extras.getString("url");
        intentUri = extras.getParcelable("uri");
        // Without a URL there is nothing to import, even when a uri extra is present.
        if (intentUrl == null) {
            return;
        }
        // The import reads external storage. If the permission is missing it is requested with
        // code 1, and onRequestPermissionsResult resumes the import.
        if (ContextCompat.checkSelfPermission(PolyApplication.currentActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(PolyApplication.currentActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            importBook();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            
            // Only code 1 is handled. If it is denied or the result is empty, importBook never
            // runs and no book loads.
            case 1: {
                if (grantResults.length > 0 
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    importBook();
                }
            }
        }
    }

    /**
     * Runs the whole import on nativeToJS.handler, so dialogs and WebView loads are posted to the
     * GUI handler. Every branch that completes ends in openBook. A failed copy, rename or unzip
     * returns without opening anything.
     */
    private void importBook() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                String bookFolder = "";
                Uri uri = Uri.parse(intentUrl);
                String booksDir = Utils.getDocumentDir() + "/books";

                // verify that the directory exists 
                {
                    File file = new File(booksDir);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                }

                if (intentUrl.startsWith("file://")) { // android way, we copy the file
                    File file = new File(uri.getPath());
                    String bookName = file.getName();
                    int lastIndex = bookName.lastIndexOf('.');
                    if (lastIndex != -1) {
                        bookName = bookName.substring(0, lastIndex);
                    }
                    bookName = normalizeFilename(bookName);
                    file = new File(booksDir + "/" + bookName);
                    if (file.exists()) {
                        bookFolder = bookName;
                    } else {
                        try {
                            bookFolder = bookName;
                            bookName = booksDir + "/" + bookName + "/poly-book.zip";
                            Utils.copyFile(new File(uri.getPath()), new File(bookName));
                            if (!Utils.unzip(bookName)) {
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                } else if (intentUrl.startsWith("content://")) { // android way, we read from the content provider
                    // The parcelable uri is used here, not the one parsed from intentUrl.
                    uri = intentUri;
                    String createdFolder = null;
                    try {
                        // The folder name comes from the provider's display name, minus its
                        // extension and normalized. Any failure, such as a null cursor, is caught,
                        // and the last path segment is used instead.
                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                        try {
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            cursor.moveToFirst();
                            bookFolder = cursor.getString(nameIndex);
                        } finally {
                            cursor.close();
                        }
                        if (bookFolder != null) {
                            int lastIndex = bookFolder.lastIndexOf('.');
                            if (lastIndex != -1) {
                                bookFolder = bookFolder.substring(0, lastIndex);
                            }
                            bookFolder = normalizeFilename(bookFolder);
                            // An empty normalized name skips this folder and falls back to the
                            // last path segment below.
                            if (bookFolder.length() > 0) {
                                File file = new File(booksDir + "/" + bookFolder);
                                if (file.exists()) {
                                    openBook(bookFolder, true);
                                    return;
                                }
                                // createdFolder stays null if mkdirs fails, which also sends
                                // control to the fallback name.
                                if (file.mkdirs()) {
                                    createdFolder = bookFolder;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (createdFolder != null) {
                        bookFolder = createdFolder;
                    } else {
                        String bookName = uri.getLastPathSegment();
                        bookName = normalizeFilename(bookName);
                        bookFolder = bookName;
                        File file = new File(booksDir + "/" + bookName);
                        if (file.exists()) {
                            openBook(bookFolder, true);
                            return;
                        }
                        // If the fallback folder cannot be created, the import stops silently.
                        if (!file.mkdirs()) {
                            file = null;
                        }
                        if (file == null) {
                            return;
                        }
                    }
                    try {
                        is = getContentResolver().openInputStream(uri);
                        // The stream is first written to a shared staging file directly under
                        // books, then renamed into the book folder. The .epub branch uses the same
                        // staging path.
                        String zipPath = booksDir + "/poly-book.zip";
                        Utils.writeToFile(is, zipPath);
                        File src = new File(zipPath);
                        zipPath = booksDir + "/" + bookFolder + "/poly-book.zip";
                        File dst = new File(zipPath);
                        if (src.renameTo(dst)) {
                            if (!Utils.unzip(zipPath)) {
                                return;
                            }
                        } else {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        // Any failure while reading from the provider shows the
                        // no-content-provider message instead of opening the book.
                        AlertDialog.Builder alert = new AlertDialog.Builder(PolyApplication.currentActivity)
                                                        .setMessage(getResources().getString(R.string.Message_NoContentProvider))
                                                        .setIcon(android.R.drawable.ic_dialog_alert);
                            alert.setPositiveButton(getResources().getString(R.string.Button_OK),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            return;

                                        }
                                    });

                            // Shown on the GUI thread; this runs on the script handler.
                            PolyApplication.getGuiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog alertDialog = alert.create();
                                    alertDialog.show();
                                }
                            });
                        return;
                    }
                } else if (intentUrl.endsWith(".epub")) {
                    InputStream downloadStream = null;
                    OutputStream os = null;
                    HttpURLConnection connection = null;
                    try {
                        // https://...../<book>.epub

                        String bookName = uri.getLastPathSegment();
                        bookName = bookName.split("\\.epub")[0];

                        bookName = normalizeFilename(bookName);
                        bookFolder = bookName;
                        String zipPath = booksDir + "/" + bookName + "/poly-book.zip";
                        File file = new File(booksDir + "/" + bookName);
                        // already imported, don't download again
                        if (file.exists()) {
                            openBook(bookName, true);
                            return;
                        }

                        URL url = new URL(intentUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.connect();
                        // A non-200 response is only logged. Reading continues, and any exception
                        // from the stream is caught below and ends the import.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            Log.e("poly", "Download failed: " + url);
                        }

                        downloadStream = connection.getInputStream();
                        String fileName = booksDir + "/poly-book.zip";
                        os = new FileOutputStream(fileName);
                        // The body is copied in 4096-byte chunks until read returns -1.
                        byte[] buffer = new byte[4096];
                        int bytesRead = -1;
                        while ((bytesRead = downloadStream.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                        File src = new File(fileName);
                        // The folder is created only after the download completes. If it already
                        // exists or cannot be made, mkdirs returns false and the import stops.
                        if (!file.mkdirs()) {
                            return;
                        }
                        if (src.renameTo(new File(zipPath))) {
                            if (!Utils.unzip(zipPath)) {
                                return;
                            }
                        } else {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        // close streams
                        try {
                            if (os != null) {
                                os.close();
                            }
                            if (downloadStream != null) {
                                downloadStream.close();
                            }
                        } catch (IOException e) {
                        }
                        // close connection
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
                // A URL that matches none of the three branches reaches here with bookFolder still
                // "".
                openBook(bookFolder, false);
            }
        });
    }

    /**
     * Removes every "/" so the result stays a single path component under books, e.g. "a/b"
     * becomes "ab". A bare "." or ".." becomes "_" or "__" so it cannot name the current or parent
     * directory. An empty input stays empty.
     */
    private String normalizeFilename(@NonNull String in) {
        String out = in.replace("/", "");
        if (out.equals(".") || out.equals("..")) {
            out = out.replace('.', '_');
        }
        return out;
    }

    /**
     * Opens a book folder that already exists. With downloaded true it also shows the
     * already-downloaded notice but still opens the book.
     */
    private void openBook(String bookFolder, boolean downloaded) {
        String booksDir = Utils.getDocumentDir() + "/books";

        if (downloaded) {
            AlertDialog.Builder alert = new AlertDialog.Builder(PolyApplication.currentActivity)
                                                        .setMessage(getResources().getString(R.string.Message_Book_Already_Downloaded))
                                                        .setIcon(android.R.drawable.ic_dialog_alert);
            alert.setPositiveButton(getResources().getString(R.string.Button_OK),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            return;
                        }
                    });

            // Shown on the GUI thread; importBook calls this on the script handler.
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
            });
        }

        // A null folder only shows the notice. Otherwise the static folderName is replaced and the
        // audiobook flag is recomputed for the new folder.
        if (bookFolder != null) {
            folderName = bookFolder;
            this.isAudiobook = new File(booksDir + "/" + folderName + "/poly.json").exists();

            // Folders starting with meltavik_stories_ are logged as easyStories and all others as
            // novel. The AddBook event is sent even when the book was already present.
            String bookType = folderName.startsWith("meltavik_stories_") ? "easyStories" : "novel";
            JSToNative.logEventWithParams("AddBook", new String[]{"bookType", "perSession"}, new String[]{bookType, "true"});
            // importBook calls this on the script handler, so the WebView load is posted to the
            // GUI thread.
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(String.format("file:///android_asset/www/index-books.html?isNewDesign=true&audiobook=%s", isAudiobook ? "true" : "false"));
                }
            });
        }
    }

    /**
     * Runs a pending gotoUrl only once the page is ready, and returns whether it did. onLoaded and
     * onResume both call it, so the jump happens on whichever comes first after gotoUrl is set.
     */
    private boolean maybeGoTo() {
        if (gotoUrl.length() == 0 || !isReady) return false;
        final String finalGoToUrl = gotoUrl;
        // The value is copied and cleared before posting, so a second call does not evaluate the
        // same script again.
        gotoUrl = "";
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval(finalGoToUrl, webView);
            }
        });
        return true;
    }

    @Override
    protected void onLoaded(WebView view, String url) {
        super.onLoaded(view, url);
        maybeGoTo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from TOCActivity re-enables openTOC.
        inProgress = false;

        // A pending jump takes priority over returning to the audiobook's current block.
        if (maybeGoTo()) return;

        if (audiobookPlaying && isReady) {
            // jump back to the block the audiobook is playing
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    nativeToJS.eval("window.poly.goToCurrentBlock()", webView);
                }
            });
        }
        // Cleared even when the page was not ready, so the jump back is attempted only on the
        // first resume after audiobook playback.
        audiobookPlaying = false;
    }

    public static String getFolderName() { 
        return folderName != null ? folderName : "";
    }

    public static String getPageCfi() { 
        return pageCfi != null ? pageCfi : "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_book, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_menu) {
            // Taps are ignored while blocked(1000) reports true. The menu itself is drawn by the
            // page.
            if (blocked(1000)) return true;
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    nativeToJS.eval("window.poly.openMenu('novel', '', 'BookActivity')", webView);
                }
            });
        } else if (id == R.id.action_help_book 
            && blocked(2000) 
            && Utils.isInternalPoc()) {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    // toggle and get status (dark or light)
                    final String hasDarkMode = nativeToJS.eval("!window.poly.toggleDarkMode ? '' : window.poly.toggleDarkMode()", webView);
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            View bottomToolbar = findViewById(R.id.toolbar_bottom_article);
                            ActionBar actionBar = getSupportActionBar();

                            if (hasDarkMode == null || hasDarkMode.length() == 0) {
                                // Light mode restores the stock drawables and the title. Dark mode
                                // paints both toolbars black, blanks the title and, on API 21 and
                                // above, blackens the status bar.
                                bottomToolbar.setBackground(getResources().getDrawable(R.drawable.background_bottom));
                                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_action_bar));
                                if (titleView != null) {
                                    titleView.setText(title);
                                }
                            } else {
                                bottomToolbar.setBackgroundColor(Color.BLACK);
                                actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                                if (titleView != null) {
                                    titleView.setText("");
                                }
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    getWindow().setStatusBarColor(Color.BLACK);
                                }
                            }
                        }
                    });
                }
            });
        } else if (id == R.id.action_help_book) {
            updateHelp();
            BGHelp.showFirstHelp();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the activity only closes if the page's checkBeforeLeave decides
        // to leave.
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval("window.poly.checkBeforeLeave()", webView);
            }
        });
    }

    /**
     * prev true turns back one page and false turns forward one.
     */
    private void goToNext(final boolean prev) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                if (prev) {
                    nativeToJS.eval("window.poly.prevPage()", webView);
                } else {
                    nativeToJS.eval("window.poly.nextPage()", webView);
                }
            }
        });
    }

    /**
     * Refreshes the toolbar for a newly shown page: the page label, the bookmark icon and its
     * flag, and which page buttons are enabled.
     */
    public void onPageOpen(boolean currentPageBookmarked, boolean hasNext, boolean hasPrev, String pageNumber) {
        pageNumText.setText(pageNumber);
        updateBookmarkState(currentPageBookmarked);
        btnNext.setEnabled(hasNext);
        btnPrev.setEnabled(hasPrev);
        // If there is no title yet, it is read from the page's book data on the script handler and
        // then set on the GUI thread. Otherwise the cached title is shown directly.
        if (titleView == null || title.length() == 0) {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    title = nativeToJS.eval("window.poly.currentBook.poly.title", webView);
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (titleView != null) {
                                titleView.setText(title);
                            }
                        }
                    });
                }
            });
        } else {
            titleView.setText(title);
        }
    }

    /**
     * The one place that sets isBookmarked together with its icon. Both the toggle click and
     * onPageOpen go through it.
     */
    private void updateBookmarkState(boolean isBookmarked) {
        btnBookmark.setImageResource(isBookmarked ? R.drawable.v2_bookmark_yes : R.drawable.v2_bookmark_no);
        this.isBookmarked = isBookmarked;
    }

    @Override
    public boolean hasDemo() {
        // The book screen offers no demo, so startDemo below does nothing.
        return false;
    }

    @Override
    public void startDemo() {
    }

    /**
     * Rebuilds the help entries on each call, because the dictionary popup and its word label
     * change. Entry 0 is shown only while the popup is open. Entries 1 and 2 point at the WebView
     * with the ids reading-knowledge-mode and reading-check-box.
     */
    private void updateHelp() {
        boolean hasDictPopup = DictPopupWindow.isOpen();
        View dictPopupWord = DictPopupWindow.getWordLabel();

        BGHelp.initWithInfos(new BGHelp.Info[]{
                // (0) dictionary word
                new BGHelp.Info(dictPopupWord, hasDictPopup,
                        getResources().getString(R.string.Help_Reader_0), ""),
                // (1)
                new BGHelp.Info(webView, true,
                        getResources().getString(R.string.Help_Reader_1), "reading-knowledge-mode"),
                // (2)
                new BGHelp.Info(webView, true,
                        getResources().getString(R.string.Help_Reader_4), "reading-check-box")
        }, "");
    }

    @Override
    public boolean showHelpFor(int index, String id, int showCount)
    {
        updateHelp();

        // An explicit index is shown as given and returns false. Index -1 with id "dict" shows
        // entry 0 with a show count of 3 and returns true. Every other case returns false.
        if (index != -1) {
            BGHelp.showHelpAt(index, id, showCount);
            return false;
        } else {
            if (id.equals("dict")) {
                BGHelp.showHelpAt(0, "dict", 3);
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the table of contents, the bookmarks and the current URL from the page on the script
     * handler, then opens TOCActivity on the GUI thread. If the current URL is empty, inProgress
     * is cleared so a later tap can try again.
     */
    private void openTOC() {
        if (inProgress) return;
        inProgress = true;
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String toc = nativeToJS.eval("window.poly.getToc()", webView);
                String bookmarks = nativeToJS.eval("window.poly.getBookmarks()", webView);
                String currentUrl = nativeToJS.eval("window.poly.getCurrentUrl()", webView);
                if (currentUrl != null && currentUrl.length() != 0) {
                    final Intent intent = new Intent(getApplicationContext(), TOCActivity.class);
                    intent.putExtra("toc", toc);
                    intent.putExtra("bookmarks", bookmarks);
                    intent.putExtra("currentUrl", currentUrl);
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(intent);
                        }
                    });
                } else {
                    inProgress = false;
                }
            }
        });
    }

    @Override
    protected void executeDeferred() {
        super.executeDeferred();
        // The name is cleared before openTOC runs, so one deferred request opens the contents only
        // once.
        if (deferredFunc.equals("openTOC")) {
            deferredFunc = "";
            openTOC();
        }
    }

}
