// Stand-in for Flurry Analytics' FlurryAgentListener (not served here; see README).
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
