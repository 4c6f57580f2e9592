// Stand-in for Google Play services' ConnectionResult (not served here; see README).
// The stand-in client always connects, so no ConnectionResult is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
