/*
 * Bridges Firebase to the app. getFirebaseInstanceId asks for the instance-id token asynchronously
 * and hands it to a JavaScript callback. logEvent forwards an event to Firebase Analytics.
 */
package com.meltavik.lingoalcoach;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;

public class Firebase {
    /**
     * Passes the Firebase instance id token to the JS callback
     */
    public static void getFirebaseInstanceId(final JSToNative jsToNative, String callback) {
        // The callback's map is fetched now, before the asynchronous request, and used once the
        // token arrives.
        final HashMap map = jsToNative.getMap(callback);
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // On failure the error is only logged, and the JavaScript callback is never
                // called.
                if (!task.isSuccessful()) {
                    Log.w("poly", "getInstanceId failed", task.getException());
                    return;
                }
                final String token = task.getResult().getToken();
                // The result is delivered through nativeToJS's handler, so callBack runs on that
                // handler's thread.
                jsToNative.nativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The token is wrapped in single quotes and passed as a JavaScript string
                        // literal. For example, abc becomes 'abc'.
                        jsToNative.callBack(map, String.format("'%s'", token));
                    }
                });
            }
        });
    }

    /**
     * firebase.logEvent
     */
    public static void logEvent(Context context, String name, Bundle params) {
        FirebaseAnalytics.getInstance(context).logEvent(name, params);
    }
}
