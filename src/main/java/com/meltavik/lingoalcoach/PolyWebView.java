package com.meltavik.lingoalcoach;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * The app's web view: a touch listener set with setPolyOnTouchListener sees each touch first;
 * unless it consumes the touch, the web view then handles it as usual.
 */
public class PolyWebView extends WebView {
    private View.OnTouchListener polyOnTouchListener;

    public PolyWebView(Context context) {
        super(context);
    }

    public PolyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPolyOnTouchListener(View.OnTouchListener listener) {
        polyOnTouchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (polyOnTouchListener != null && polyOnTouchListener.onTouch(this, event))
            return true;
        return super.onTouchEvent(event);
    }
}
