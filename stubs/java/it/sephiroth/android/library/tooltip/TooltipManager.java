// Stand-in for the tooltip library's TooltipManager (it.sephiroth.android.library.tooltip is not served here; see README).
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The tooltips of one activity, each under an id. show() adds a TooltipView to the activity's
 * content view (android.R.id.content); remove() takes it away. Calls belong on the main thread.
 */
public class TooltipManager {

    public enum ClosePolicy {
        TouchOutside
    }

    public enum Gravity {
        BOTTOM
    }

    private static final Map<Activity, TooltipManager> MANAGERS = new WeakHashMap<>();

    /** The activity's manager, made on first use; null for no activity or a destroyed one. */
    public static TooltipManager getInstance(Activity activity) {
        synchronized (MANAGERS) {
            for (Iterator<Map.Entry<Activity, TooltipManager>> it = MANAGERS.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Activity, TooltipManager> entry = it.next();
                if (isDestroyed(entry.getKey())) {
                    entry.getValue().shown.clear();
                    it.remove();
                }
            }
            if (activity == null || isDestroyed(activity)) {
                return null;
            }
            TooltipManager manager = MANAGERS.get(activity);
            if (manager == null) {
                manager = new TooltipManager(activity);
                MANAGERS.put(activity, manager);
            }
            return manager;
        }
    }

    private static boolean isDestroyed(Activity activity) {
        return activity != null && Build.VERSION.SDK_INT >= 17 && activity.isDestroyed();
    }

    private final WeakReference<Activity> activity;
    private final SparseArray<TooltipView> shown = new SparseArray<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TooltipManager(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Builder create(int id) {
        return new Builder(this, id);
    }

    /** The tooltip shown under id, or null. */
    public TooltipView get(int id) {
        return shown.get(id);
    }

    public void remove(int id) {
        TooltipView view = shown.get(id);
        if (view != null) {
            close(id, view);
        }
    }

    private void close(int id, TooltipView view) {
        if (shown.get(id) == view) {
            shown.remove(id);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    public static class Builder {
        private final TooltipManager manager;
        private final int id;
        private ClosePolicy closePolicy;
        private long closeTimeout = -1;
        private long activateDelay;
        private CharSequence text = "";
        private int maxWidth;
        private Point anchorPoint;
        private View anchorView;

        Builder(TooltipManager manager, int id) {
            this.manager = manager;
            this.id = id;
        }

        /** timeout > 0: the tooltip also closes by itself after that many ms. */
        public Builder closePolicy(ClosePolicy policy, long timeout) {
            closePolicy = policy;
            closeTimeout = timeout;
            return this;
        }

        /** A touch outside closes the tooltip only once this many ms have passed since show(). */
        public Builder activateDelay(long delay) {
            activateDelay = delay;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /** In pixels. */
        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        /** Below a point in screen coordinates. */
        public Builder anchor(Point point, Gravity gravity) {
            anchorPoint = point == null ? null : new Point(point);
            anchorView = null;
            return this;
        }

        /** Below a view's on-screen rectangle. */
        public Builder anchor(View view, Gravity gravity) {
            anchorView = view;
            anchorPoint = null;
            return this;
        }

        /** Replaces any tooltip under the same id; true when the tooltip is now shown. */
        public boolean show() {
            Activity owner = manager.activity.get();
            if (owner == null || owner.isFinishing() || isDestroyed(owner)
                    || (anchorPoint == null && anchorView == null)) {
                return false;
            }
            View content = owner.findViewById(android.R.id.content);
            if (!(content instanceof ViewGroup)) {
                return false;
            }
            manager.remove(id);
            final TooltipView view = new TooltipView(owner);
            view.setUp(text, maxWidth, anchorPoint, anchorView,
                    closePolicy == ClosePolicy.TouchOutside, activateDelay,
                    new Runnable() {
                        @Override
                        public void run() {
                            manager.close(id, view);
                        }
                    });
            ((ViewGroup) content).addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            manager.shown.put(id, view);
            if (closeTimeout > 0) {
                manager.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        manager.close(id, view);
                    }
                }, closeTimeout);
            }
            return true;
        }
    }
}
