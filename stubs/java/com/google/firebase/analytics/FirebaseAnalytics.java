// Stand-in for Firebase Analytics (not served here; see README).
// Events are written to the log (tag "FirebaseAnalytics") and go nowhere else.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("event ").append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, text.toString());
    }
}
