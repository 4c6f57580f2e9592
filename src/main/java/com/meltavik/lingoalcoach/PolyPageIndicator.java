/*
 * Draws a row of page dots for the help tooltip. setCount and setCurrentItem store the two numbers
 * and ask for a new layout or a redraw. onMeasure gives each dot a slot 4r wide and makes the
 * strip 4r high, and onDraw centres the row and fills only the dot whose index equals currentItem.
 * r is 4 dp, so the size follows the screen density.
 */
package com.meltavik.lingoalcoach;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The help tooltip's page indicator: one dot a page, the current one filled and the others
 * outlined.
 */
public class PolyPageIndicator extends View {
    private int count;
    private int currentItem;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PolyPageIndicator(Context context) {
        super(context);
    }

    public PolyPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
        invalidate();
    }

    private float radius() {
        return 4 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With density 2, r is 8 px, so three dots ask for 96 by 32 px before the parent's spec
        // limits them; each circle sits at the middle of its slot, at 16, 48 and 80 px from the
        // left of the row.
        int width = (int) Math.ceil(count * radius() * 4);
        int height = (int) Math.ceil(radius() * 4);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = radius();
        float left = (getWidth() - count * r * 4) / 2;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(r / 2);
        for (int i = 0; i < count; i++) {
            // A currentItem outside 0..count-1 leaves every dot outlined.
            paint.setStyle(i == currentItem ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(left + r * (4 * i + 2), getHeight() / 2f, r, paint);
        }
    }
}
