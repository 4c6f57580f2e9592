/*
 * Base activity that reports app start in both onCreate and onStart, passes resume and pause on to
 * a static helper, and forwards activity results to the credentials host and to two login
 * callbacks held elsewhere. Credential calls go to googleApiHost, which subclasses assign; while
 * it is null they return without effect, return "" or run the callback at once. blocked keeps a
 * time window for ignoring repeated actions.
 */
package com.meltavik.lingoalcoach;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BGActivity extends AppCompatActivity {

    /**
     * Null unless a subclass assigns it.
     */
    protected GoogleApiHost googleApiHost;

    private long blockDuration;
    private long blockStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PolyApplication.onAppStart(getApplication());
    }

    @Override
    protected void onStart() {
        super.onStart();
        PolyApplication.onAppStart(getApplication());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Adobe.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adobe.onPause();
    }

    /**
     * Hands results on to the credentials host, the Spotify login and the Facebook login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (googleApiHost != null)
            googleApiHost.onActivityResult(requestCode, resultCode, data, false);
        if (HomeBaseActivity.spotifyApiHost != null)
            HomeBaseActivity.spotifyApiHost.onActivityResult(requestCode, resultCode, data);
        if (PolyApplication.fbCallbackManager != null)
            PolyApplication.fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void saveCredentials(String nameOrEmail, String password) {
        if (googleApiHost == null) {
            return;
        }
        googleApiHost.saveCredentials(nameOrEmail, password);
    }

    public void retrieveCredentials(boolean immediate) {
        if (googleApiHost == null) {
            return;
        }
        googleApiHost.retrieveCredentials(immediate);
    }

    public void resolveSavedPassword(Runnable callback) {
        if (googleApiHost == null) {
            // Runs the callback directly so callers continue even without a host.
            callback.run();
            return;
        }
        googleApiHost.resolveSavedPassword(callback);
    }

    public String getSavedEmail() {
        if (googleApiHost == null) {
            return "";
        }
        return googleApiHost.getEmail();
    }

    public String getSavedPassword() {
        if (googleApiHost == null) {
            return "";
        }
        return googleApiHost.getPassword();
    }


    /**
     * Returns true while a window is open; otherwise opens a new window of blockMs and returns
     * false. Example: blocked(1000) at 5000 ms opens a window until 6000; a call at 5500 returns
     * true without extending it, and a call at 6000 opens a new window.
     */
    protected boolean blocked(long blockMs) {
        long now = System.currentTimeMillis();
        // A blockStartTime of 0 means no window has started yet.
        if (blockStartTime != 0 && now < blockStartTime + blockDuration) {
            return true;
        }
        blockStartTime = now;
        blockDuration = blockMs;
        return false;
    }


}
