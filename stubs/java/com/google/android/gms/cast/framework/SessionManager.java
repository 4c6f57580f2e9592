// Stand-in for the Cast framework's SessionManager (not served here; see README).
// It keeps its listeners, but with no Cast device here no session ever starts, so none is called.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener<?>> listeners = new ArrayList<>();

    SessionManager() {
    }

    public synchronized <T extends Session> void addSessionManagerListener(
            SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized <T extends Session> void removeSessionManagerListener(
            SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }
}
