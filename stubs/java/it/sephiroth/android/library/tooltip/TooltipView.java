// Stand-in for the tooltip library's TooltipView (it.sephiroth.android.library.tooltip is not served here; see README).
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * One shown tooltip: a transparent layer over the activity's content that holds the bubble
 * (layout tooltip_stub_bubble: the text and the help tour's controls) and places it below its
 * anchor, centred on it and kept inside the layer. A touch outside the bubble is passed on to
 * the views below; with the TouchOutside policy it also closes the tooltip once it is active.
 */
public class TooltipView extends ViewGroup {

    private final View bubble;
    private final TextView textView;
    private final int gap;

    private Point anchorPoint;
    private View anchorView;
    private int maxWidth;
    private boolean closeOnTouchOutside;
    private long activeFrom;
    private Runnable onClose;

    private final ViewTreeObserver.OnGlobalLayoutListener anchorWatcher =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int[] position = bubblePosition();
                    if (position[0] != bubble.getLeft() || position[1] != bubble.getTop()) {
                        requestLayout();
                    }
                }
            };

    TooltipView(Context context) {
        super(context);
        bubble = LayoutInflater.from(context).inflate(R.layout.tooltip_stub_bubble, this, false);
        addView(bubble);
        textView = (TextView) bubble.findViewById(R.id.tooltip_text);
        gap = Math.round(4 * context.getResources().getDisplayMetrics().density);
        if (Build.VERSION.SDK_INT >= 21) {
            setElevation(100 * context.getResources().getDisplayMetrics().density);
        }
    }

    void setUp(CharSequence text, int maxWidth, Point anchorPoint, View anchorView,
               boolean closeOnTouchOutside, long activateDelay, Runnable onClose) {
        textView.setText(text);
        this.maxWidth = maxWidth;
        this.anchorPoint = anchorPoint;
        this.anchorView = anchorView;
        this.closeOnTouchOutside = closeOnTouchOutside;
        this.activeFrom = SystemClock.uptimeMillis() + Math.max(0, activateDelay);
        this.onClose = onClose;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(anchorWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeGlobalOnLayoutListener(anchorWatcher);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int bubbleWidth = maxWidth > 0 ? Math.min(maxWidth, width) : width;
        bubble.measure(MeasureSpec.makeMeasureSpec(bubbleWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int[] position = bubblePosition();
        bubble.layout(position[0], position[1],
                position[0] + bubble.getMeasuredWidth(), position[1] + bubble.getMeasuredHeight());
    }

    /** The bubble's top left corner in this layer: below the anchor, centred on it. */
    private int[] bubblePosition() {
        int[] own = new int[2];
        getLocationOnScreen(own);
        int anchorX;
        int anchorY;
        if (anchorView != null) {
            int[] anchor = new int[2];
            anchorView.getLocationOnScreen(anchor);
            anchorX = anchor[0] + anchorView.getWidth() / 2;
            anchorY = anchor[1] + anchorView.getHeight();
        } else if (anchorPoint != null) {
            anchorX = anchorPoint.x;
            anchorY = anchorPoint.y;
        } else {
            anchorX = own[0] + getWidth() / 2;
            anchorY = own[1];
        }
        int w = bubble.getMeasuredWidth();
        int h = bubble.getMeasuredHeight();
        int x = anchorX - own[0] - w / 2;
        int y = anchorY - own[1] + gap;
        x = Math.max(0, Math.min(x, getWidth() - w));
        y = Math.max(0, Math.min(y, getHeight() - h));
        return new int[]{x, y};
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            boolean inside = x >= bubble.getLeft() && x < bubble.getRight()
                    && y >= bubble.getTop() && y < bubble.getBottom();
            if (!inside) {
                if (closeOnTouchOutside && onClose != null
                        && SystemClock.uptimeMillis() >= activeFrom) {
                    post(onClose);
                }
                // Not taken: the touch goes on to the views below.
                return false;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
