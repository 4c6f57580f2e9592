/*
 * Starts the Flurry agent and passes logging calls straight through to FlurryAgent. The shared
 * loggedEvents set is emptied each time a new Flurry session starts.
 */
package com.meltavik.lingoalcoach;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.FlurryEventRecordStatus;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Flurry {
    // cleared whenever a new session starts
    public static Set<String> loggedEvents = new HashSet<>();

    /**
     * flurry - initialize
     */
    public static void init(Context appContext) {
        FlurryAgentListener listener = new FlurryAgentListener() {
            @Override
            public void onSessionStarted() {
                loggedEvents.clear();
            }
        };
        // The API key comes from string resources. The test key is used whenever
        // Utils.ignoreAnalytics() returns true.
        new FlurryAgent.Builder()
                .withListener(listener)
                .build(appContext,
                        appContext.getResources().getString(Utils.ignoreAnalytics()?
                                R.string.flurry_key_test : R.string.flurry_key));
    }

    /**
     * wrappers
     */
    public static void endTimedEvent(String eventName, Map<String, String> parameters) {
        // Ends a timed event that was started by logEvent with timed set to true and the same
        // event name.
        FlurryAgent.endTimedEvent(eventName, parameters);
    }

    public static FlurryEventRecordStatus logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        // Returns Flurry's record status, so callers can tell whether the event was logged.
        return FlurryAgent.logEvent(eventName, parameters, timed);
    }

    public static void setUserId(String id) {
        FlurryAgent.setUserId(id);
    }
}
