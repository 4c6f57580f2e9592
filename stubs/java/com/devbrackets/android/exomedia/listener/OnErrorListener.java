// Stand-in for ExoMedia's OnErrorListener (EMVideoView's ExoMedia version is not served here; see README).
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    /** Called on the main thread when the video cannot be played. */
    boolean onError();
}
