/*
 * Adds the bundle's openPath value as a &path= parameter. A missing bundle or a missing path adds
 * nothing.
 */
package com.meltavik.lingoalcoach;

import android.os.Bundle;

public class GrammarActivity extends HomeBaseActivity {
    @Override
    protected String getMoreUrlParams(Bundle bundle) {
        if (bundle == null) return "";
        String path = bundle.getString("openPath");
        if (path == null) return "";

        return String.format("&path=%s", path);
    }
}
