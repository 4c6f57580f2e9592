// Stand-in for the Cast framework's CastContext (not served here; see README).
// One per process, with one SessionManager; there is no Cast device here.
package com.google.android.gms.cast.framework;

import android.content.Context;

public final class CastContext {
    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
