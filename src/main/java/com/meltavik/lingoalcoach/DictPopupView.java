/*
 * A LinearLayout holding a dictionary popup's content, which also lets the user drag and resize
 * its PopupWindow. On ACTION_DOWN, onInterceptTouchEvent records where the touch started and the
 * view's size. It takes over the gesture only at the top area reported by DictPopupWindow.isTop or
 * within 40dp of the right or bottom edge. onTouchEvent then moves or resizes the popup on
 * ACTION_MOVE. An ACTION_UP without movement is passed to DictPopupWindow.handleClick. setPopup
 * must be called before the first move.
 */
package com.meltavik.lingoalcoach;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class DictPopupView extends LinearLayout {
    PopupWindow popup;

    /**
     * Touch state from ACTION_DOWN: the touch point inside the view, the raw touch point, and the
     * view size. lastOffset holds the last accepted popup position.
     */
    int orgViewX, orgViewY, orgX, orgY, orgWidth, orgHeight, lastOffsetX, lastOffsetY;
    boolean moved;
    boolean atRight, atBottom, atLeft, atTop;
    /**
     * Width of the band along the right and bottom edges that starts a resize instead of a drag.
     */
    int margin = Utils.dpToPx(40);

    public DictPopupView(Context context) {
        super(context);
        inflate(getContext(), R.layout.popup_dict_html, this);
    }

    public void setPopup(PopupWindow popup) {
        this.popup = popup;
    }

    /**
     * Drags the popup, or resizes it when grabbed at the right or bottom edge;
     * a touch without movement is handled as a click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isChromebook = Utils.isChromebook();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Claiming ACTION_DOWN makes the following move and up events come to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                Point touchpoint = getRawPoint(event);
                int x = touchpoint.x;
                int y = touchpoint.y;
                // The new popup origin is the finger position minus the point inside the popup
                // where it was grabbed. For example, grabbing at (30,20) with the finger now at
                // (230,420) gives (200,400).
                int popX = x - orgViewX;
                int popY = y - orgViewY;
                // Becomes true once the finger has moved more than 10px on either axis from the
                // start, and stays true for the rest of the gesture.
                moved = moved || Math.abs(x - orgX) > 10 || Math.abs(y - orgY) > 10;
                int resizeX = x - orgX;
                int resizeY = y - orgY;
                if (!atRight && !atBottom) {
                    Point screenSize = Utils.getAppUsableScreenSize();
                    // If the popup would cross the left or right screen edge, the previous x is
                    // kept.
                    if (popX < 0 || popX + popup.getWidth() > screenSize.x)
                        popX = lastOffsetX;
                    // The top must stay at least 25dp down, and 205dp must fit below it. Otherwise
                    // the previous y is kept.
                    if (popY < Utils.dpToPx(25) || popY + Utils.dpToPx(205) > screenSize.y)
                        popY = lastOffsetY;
                    lastOffsetX = popX;
                    lastOffsetY = popY;
                    // On a Chromebook the popup is drawn 40dp lower, but the saved position stays
                    // unshifted.
                    int abovePos = isChromebook ? Utils.dpToPx(40) : 0;
                    popup.update(popX, popY + abovePos, -1, -1, true);
                    // remember the position
                    DictPopupWindow.savePosition(popX, popY);
                } else {
                    // The new size is the size at ACTION_DOWN plus the drag distance. For example,
                    // a 300px wide popup dragged 50px right becomes 350px wide.
                    popup.update(orgWidth + resizeX, orgHeight + resizeY);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture counts as moved, so it can never end as a click.
                moved = true;
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
            case MotionEvent.ACTION_UP:
                if (moved) return false;
                // On a Chromebook the click uses coordinates relative to the view; elsewhere it
                // uses raw screen coordinates.
                return DictPopupWindow.handleClick(
                        (int) (isChromebook ? event.getX() : event.getRawX()),
                        (int) (isChromebook ? event.getY() : event.getRawY()));
        }
        return false;
    }

    private Point getRawPoint(MotionEvent event) {
        Point point = new Point((int) event.getRawX(), (int) event.getRawY());
        // Without a current activity, the raw screen point is returned unchanged.
        if (Utils.isChromebook() && PolyApplication.currentActivity != null) {
            // adjust coordinates to be relative to content (raw coordinates are relative to
            // screen)
            View content = PolyApplication.currentActivity.findViewById(android.R.id.content);
            int[] location = new int[2];
            content.getLocationOnScreen(location);
            int x = point.x - location[0];
            int y = point.y - location[1];
            return new Point(x, y);
        }
        return point;
    }

    // allow drag popup
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                // Get Point
                orgViewX = (int) event.getX();
                orgViewY = (int) event.getY();
                Point touchpoint = getRawPoint(event);
                orgX = touchpoint.x;
                orgY = touchpoint.y;
                // Starts lastOffset at the popup's current origin, so a first move that goes out
                // of bounds leaves the popup where it is.
                lastOffsetX = orgX - orgViewX;
                lastOffsetY = orgY - orgViewY;
                orgWidth = getWidth();
                orgHeight = getHeight();
                // The touch is at the right edge when it lands within margin of the view's right
                // side.
                atRight = orgWidth - orgViewX < margin;
                atBottom = orgHeight - orgViewY < margin;
                // Returning true takes the gesture away from the child views. Touches elsewhere go
                // to the children as usual.
                return DictPopupWindow.isTop((int) event.getY(), (int) event.getX()) || atRight || atBottom;
            default:
                break;
        }
        return false;
    }
}
