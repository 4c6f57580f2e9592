// Stand-in for Google Play services' Status (not served here; see README).
// Code 0 is success; the stand-ins never give a status that has a resolution.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public final class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean hasResolution() {
        return false;
    }

    /** There is no UI to resolve anything here, so this always fails. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution for status " + statusCode);
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
