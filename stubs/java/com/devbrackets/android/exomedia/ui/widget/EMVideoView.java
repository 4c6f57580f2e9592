// Stand-in for ExoMedia's EMVideoView (the ExoMedia version with it is not served here; see README).
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.devbrackets.android.exomedia.listener.OnErrorListener;

/**
 * A video view for layouts that hands playback on to the platform's VideoView (MediaPlayer),
 * centred on a black background.
 */
public class EMVideoView extends FrameLayout {

    private final VideoView videoView;
    private OnErrorListener onErrorListener;

    public EMVideoView(Context context) {
        this(context, null);
    }

    public EMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        addView(videoView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                OnErrorListener listener = onErrorListener;
                if (listener != null) {
                    listener.onError();
                }
                // Handled here: the platform shows no dialog of its own.
                return true;
            }
        });
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setVideoURI(Uri uri) {
        videoView.setVideoURI(uri);
    }

    public void start() {
        videoView.start();
    }

    public void pause() {
        videoView.pause();
    }

    /** Plays again from the start. */
    public void restart() {
        videoView.seekTo(0);
        videoView.start();
    }

    public void seekTo(int milliseconds) {
        videoView.seekTo(milliseconds);
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public int getDuration() {
        return videoView.getDuration();
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }
}
