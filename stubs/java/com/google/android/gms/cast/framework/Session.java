// Stand-in for the Cast framework's Session (not served here; see README).
package com.google.android.gms.cast.framework;

public abstract class Session {
    Session() {
    }
}
