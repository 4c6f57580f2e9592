// Stand-in for the support library's MediaRouteButton (mediarouter-v7 is not served here; see README).
package android.support.v7.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The cast button of the action bar. No cast device exists here, so the button stays hidden
 * (GONE) from the start.
 */
public class MediaRouteButton extends ImageButton {

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setRemoteIndicatorDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
