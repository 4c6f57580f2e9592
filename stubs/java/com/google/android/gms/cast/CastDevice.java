// Stand-in for Google Cast's CastDevice (not served here; see README).
// There is no Cast device here, so none is ever made.
package com.google.android.gms.cast;

public final class CastDevice {
    private CastDevice() {
    }
}
