// Stand-in for the Cast framework's CastButtonFactory (not served here; see README).
// With no Cast device to route to, the route button's menu item is hidden.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null) {
            item.setVisible(false);
        }
    }
}
