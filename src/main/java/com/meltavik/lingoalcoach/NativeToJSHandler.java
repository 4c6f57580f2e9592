package com.meltavik.lingoalcoach;

import android.os.Handler;

/**
 * handles calls from native to JS
 */
class NativeToJSHandler extends Handler {

    NativeToJS nativeToJS;

    NativeToJSHandler(NativeToJS nativeToJS) {
        this.nativeToJS = nativeToJS;
    }
}
