// Stand-in for Firebase's FirebaseInstanceId (not served here; see README).
// The token is a random UUID made once per installation and kept in the app's shared preferences
// ("firebase_iid_stand_in"). The application is found through ActivityThread; without one the
// token is kept in memory for the process. The Task is complete when returned.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final String PREFS = "firebase_iid_stand_in";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String value = token();
        return new Task<InstanceIdResult>(new InstanceIdResult() {
            @Override
            public String getToken() {
                return value;
            }
        }, null);
    }

    private synchronized String token() {
        if (token != null) {
            return token;
        }
        Context context = applicationContext();
        if (context == null) {
            token = UUID.randomUUID().toString();
            return token;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private static Context applicationContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Exception e) {
            return null;
        }
    }
}
