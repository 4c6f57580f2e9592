// Stand-in for Flurry Analytics' FlurryAgent (not served here; see README).
// Nothing goes over the network: build() starts a session at once (the listener's
// onSessionStarted runs on the calling thread) and events are written to the log
// (tag "FlurryAgent").
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static FlurryEventRecordStatus logEvent(String eventName, Map<String, String> parameters,
                                                   boolean timed) {
        Log.i(TAG, (timed ? "timed event " : "event ") + eventName + " " + parameters);
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    public static void endTimedEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "end timed event " + eventName + " " + parameters);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "user id " + userId);
    }

    public static final class Builder {
        private FlurryAgentListener listener;

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i(TAG, "session started");
            if (listener != null) {
                listener.onSessionStarted();
            }
        }
    }
}
