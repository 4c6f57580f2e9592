// Stand-in for the Facebook SDK's LoginManager (not served here; see README).
// No Facebook account exists here: a login attempt ends in the registered callback's onError,
// posted to the main looper. The last callback registered is the one called.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public final class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /** Nobody is logged in here, so there is nothing to forget. */
    public void logOut() {
    }

    public synchronized void registerCallback(CallbackManager callbackManager,
                                              FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target;
        synchronized (this) {
            target = callback;
        }
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onError(new FacebookException(
                        "Facebook login is not available here: no account exists"));
            }
        });
    }
}
