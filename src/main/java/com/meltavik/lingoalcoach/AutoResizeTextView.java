/*
 * Resizes a TextView's font so its text fits the view's padded box, by binary searching whole
 * pixel sizes between a minimum and a maximum. Setters that change the bounds, the line limit, the
 * typeface or the text call adjustTextSize. It measures the available box, runs the search with a
 * SizeTester and gives the chosen size to the superclass in pixels. The tester measures on a
 * separate TextPaint copy. Results can be cached per text length in a SparseIntArray, which is
 * cleared when the size bounds, the cache setting or the view size change.
 */
package com.meltavik.lingoalcoach;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {

    /**
     * Compares text laid out at a candidate size with the available box; the search moves up on a
     * negative result and down on a positive one.
     */
    private interface SizeTester {

        /**
         * @return an integer < 0 if view is too small, 0 if view is just right,
         * > 0 if view is too large
         */
        int onTestSize(int suggestedSize, RectF availableSpace);
    }

    /**
     * Stored in _maxLines and returned by getMaxLines when lines are unlimited.
     */
    private static final int NO_LINE_LIMIT = -1;

    /**
     * Box the text must fit, with left and top at 0; adjustTextSize sets right and bottom to the
     * padded width and height.
     */
    private final RectF _availableSpaceRect = new RectF();

    /**
     * Maps a text length to the size last found for it; a get on a missing key returns 0, which
     * efficientTextSizeSearch treats as not cached.
     */
    private final SparseIntArray _textCachedSizes = new SparseIntArray();

    private final SizeTester _sizeTester;

    /**
     * Field initializers run after the superclass constructor, so _maxTextSize starts at the size
     * set there and is the search's exclusive upper bound until a setTextSize call replaces it.
     * The spacing values mirror setLineSpacing for the tester's StaticLayout.
     */
    private float _maxTextSize = getTextSize(), _spacingMult = 1.0f, _spacingAdd = 0f;
    /**
     * Default lower bound: 12 sp converted to pixels with the display metrics.
     */
    private float _minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources()
      .getDisplayMetrics());

    /**
     * _initiallized is false while the superclass constructor runs, so any resize an override
     * triggers then returns before the tester exists.
     */
    private boolean _initiallized = false, _enableSizeCache = true;

    /**
     * Has no initializer, so a value set by an override during the superclass constructor is kept;
     * it is 0 only when nothing set it.
     */
    private int _maxLines;

    /**
     * Padded width from the latest adjustTextSize, also used as the wrap width of the tester's
     * StaticLayout.
     */
    private int _widthLimit;

    /**
     * Created only in setTypeface; onTestSize sets sizes on this copy, leaving the view's own
     * paint unchanged.
     */
    private TextPaint paint;

    public AutoResizeTextView(final Context context) {
        this(context, null, 0);
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // 0 means no line setter ran during construction.
        if (_maxLines == 0) {
            // the max lines should be set to unlimited - NO_LINE_LIMIT
            _maxLines = NO_LINE_LIMIT;
        }

        _sizeTester = new SizeTester() {

            final RectF textRect = new RectF();

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public int onTestSize(final int suggestedSize, final RectF availableSPace) {
                paint.setTextSize(suggestedSize);
                final String text = getText().toString();
                final boolean singleline = getMaxLines() == 1;
                // Single line: height is one line of font spacing and width is the unwrapped text
                // width, so a long text fails on width instead of wrapping.
                if (singleline) {
                    textRect.bottom = paint
                      .getFontSpacing();
                    textRect.right = paint.measureText(text);
                } else {

                    // Multi-line: wraps at _widthLimit with the stored spacing, then takes the
                    // height of all lines and the width of the widest line.
                    final StaticLayout layout = new StaticLayout(text, paint, _widthLimit, Layout.Alignment.ALIGN_NORMAL,
                      _spacingMult, _spacingAdd, true);

                    // return early if we have more lines
                    if (getMaxLines() != NO_LINE_LIMIT && layout.getLineCount() > getMaxLines()) {
                        return 1;
                    }
                    textRect.bottom = layout.getHeight();

                    // Each line edge is truncated to int before the width is taken.
                    int maxWidth = -1;
                    for (int i = 0; i < layout.getLineCount(); i++) {
                        if (maxWidth < (layout.getLineRight(i) - layout.getLineLeft(i))) {
                            maxWidth = (int) layout.getLineRight(i) - (int) layout.getLineLeft(i);
                        }
                    }
                    textRect.right = maxWidth;
                }

                // Moves the measured box to the origin so contains compares sizes only, as the
                // available box also starts at 0,0.
                textRect.offsetTo(0, 0);
                // Only -1 or 1 is returned, so binarySearch always runs until its range is empty.
                if (availableSPace.contains(textRect)) {
                    // may be too small, don't worry we will find the best match
                    return -1;
                }
                // else, too big
                return 1;
            }
        };

        // Set last, after the tester exists.
        _initiallized = true;
    }

    @Override
    public void setTypeface(final Typeface tf) {
        // Made on the first call; later calls only change its typeface.
        if (paint == null) {
            paint = new TextPaint(getPaint());
        }
        paint.setTypeface(tf);
        // The test paint already has the new typeface when the resize runs, before the view's own
        // paint receives it.
        adjustTextSize();
        super.setTypeface(tf);
    }

    @Override
    public void setTextSize(final float size) {
        // The value becomes the upper bound in pixels, since results are applied with
        // COMPLEX_UNIT_PX; cached sizes depend on the bound, so they are dropped.
        _maxTextSize = size;
        _textCachedSizes.clear();
        adjustTextSize();
    }

    @Override
    public void setMaxLines(final int maxlines) {
        super.setMaxLines(maxlines);
        // Tracked here because getMaxLines is overridden to read this field.
        _maxLines = maxlines;
        reAdjust();
    }

    @Override
    public int getMaxLines() {
        return _maxLines;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        _maxLines = 1;
        reAdjust();
    }

    @Override
    public void setSingleLine(final boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            _maxLines = 1;
        } else {
            _maxLines = NO_LINE_LIMIT;
        }
        reAdjust();
    }

    @Override
    public void setLines(final int lines) {
        super.setLines(lines);
        _maxLines = lines;
        reAdjust();
    }

    @Override
    public void setTextSize(final int unit, final float size) {
        final Context c = getContext();
        Resources r;

        // Falls back to system resources when there is no context.
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        // Converts from the given unit to pixels, e.g. 20 sp at a scaled density of 2 becomes a 40
        // px upper bound.
        _maxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        _textCachedSizes.clear();
        adjustTextSize();
    }

    @Override
    public void setLineSpacing(final float add, final float mult) {
        super.setLineSpacing(add, mult);
        // Stored for the tester's StaticLayout.
        _spacingMult = mult;
        _spacingAdd = add;
    }

    /**
     * Sets the lower bound for automatically resized text.
     */
    public void setMinTextSize(final float minTextSize) {
        _minTextSize = minTextSize;
        reAdjust();
    }

    private void reAdjust() {
        adjustTextSize();
    }

    private void adjustTextSize() {
        if (!_initiallized) {
            return;
        }
        // The minimum is truncated to whole pixels, e.g. 36.75 becomes 36.
        final int startSize = (int) _minTextSize;
        // Compound paddings cover padding plus any compound drawables, so only the text area
        // counts.
        final int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
        _widthLimit = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Before layout the measured width is 0, so nothing happens until onSizeChanged supplies a
        // size.
        if (_widthLimit <= 0) {
            return;
        }

        _availableSpaceRect.right = _widthLimit;
        _availableSpaceRect.bottom = heightLimit;
        superSetTextSize(startSize);
    }

    private void superSetTextSize(final int startSize) {
        super
          .setTextSize(TypedValue.COMPLEX_UNIT_PX,
            efficientTextSizeSearch(startSize, (int) _maxTextSize, _sizeTester, _availableSpaceRect));
    }

    /**
     * Enables or disables size caching, enabling it will improve performance
     * where you are animating a value inside TextView. This stores the font
     * size against getText().length() Be warned: Disable this cache in case you
     * don't know what you are doing.
     *
     * @param enable whether to enable size caching
     */
    public void setEnableSizeCache(final boolean enable) {
        _enableSizeCache = enable;
        _textCachedSizes.clear();
        adjustTextSize();
    }

    private int efficientTextSizeSearch(final int start, final int end, final SizeTester sizeTester,
      final RectF availableSpace) {
        // With caching off, every call searches again.
        if (!_enableSizeCache) {
            return binarySearch(start, end, sizeTester, availableSpace);
        }
        final String text = getText().toString();
        // Texts of equal length share one cached size, e.g. "cat" and "dog" both use key 3.
        final int key = text == null ? 0 : text.length();
        int size = _textCachedSizes.get(key);
        if (size != 0) {
            return size;
        }
        size = binarySearch(start, end, sizeTester, availableSpace);
        _textCachedSizes.put(key, size);
        return size;
    }

    /**
     * Searches start to end - 1, so end itself is never tried. Example with start 12, end 40: mid
     * 25 fits, lo 26; mid 32 fails, hi and lastBest 31; mid 28 fits, lastBest 26, lo 29; mid 30
     * fails, hi and lastBest 29; mid 29 fits, lastBest 29, lo 30; the result is 29.
     */
    private int binarySearch(int start, final int end, final SizeTester sizeTester, final RectF availableSpace) {
        int lastBest = start;
        int lo = start;
        int hi = end - 1;
        int mid = 0;
        while (lo <= hi) {
            // + binds tighter than >>>, so this is (lo + hi) >>> 1, an unsigned halving that stays
            // correct if the sum overflows int.
            mid = lo + hi >>> 1;
            final int midValCmp = sizeTester.onTestSize(mid, availableSpace);
            if (midValCmp < 0) {
                lastBest = lo;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                hi = mid - 1;
                lastBest = hi;
            } else {
                return mid;
            }
        }
        return lastBest;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Every text change resizes; with caching on, a new length triggers a search and a known
        // length reuses its size.
        reAdjust();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Cleared first because the cached sizes were found for the old box.
        _textCachedSizes.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            reAdjust();
        }
    }
}
