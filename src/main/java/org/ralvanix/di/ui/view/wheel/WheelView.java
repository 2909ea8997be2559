/*
 * A vertical text picker whose only scroll state is scrollOffset, a pixel position where entry i
 * rests at i times the item height. Touch drags move that offset directly, flings and animated
 * jumps hand it to the OverScroller, and computeScroll copies the scroller's position back each
 * frame. When motion ends, settle snaps the offset to the nearest entry and updateIndex makes that
 * entry current and notifies the listener. onDraw lays entries out around the centre line from the
 * same offset. The item height is derived from the view height, so onSizeChanged recomputes the
 * offset for the current entry.
 */
package org.ralvanix.di.ui.view.wheel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A vertical picker: the entries scroll past a centre line and the one that stops there is the
 * current item. Entries can be given in the layout with android:entries.
 */
public class WheelView extends View {

    /**
     * Rows shown at once: the item height is the content height divided by this, and onMeasure
     * asks for this many rows.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final List<CharSequence> entries = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private OnWheelChangedListener listener;

    /**
     * setEntries assigns this directly without calling the listener; the other paths go through
     * updateIndex.
     */
    private int currentIndex = 0;
    /** Scroll position in pixels: index times item height at rest. */
    private int scrollOffset = 0;
    /**
     * lastY is the previous move position, used for drag deltas; downY stays at the press point
     * and is used for the slop test.
     */
    private float lastY;
    private float downY;
    private boolean dragging;

    /**
     * selectedColor is used for the entry within half a row of the centre line, and normalColor
     * for every other entry.
     */
    protected final int selectedColor = Color.parseColor("#3E4157");
    protected final int normalColor = Color.parseColor("#A6AAB8");

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The size is 18 scaled pixels, so it follows the user's font scale.
        textPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        linePaint.setColor(Color.parseColor("#E5E5E5"));
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);

        // Reads android:entries from the layout attributes; with no attributes or no entries,
        // values is null and the list stays empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] values = a.getTextArray(0);
        a.recycle();
        if (values != null) {
            entries.addAll(Arrays.asList(values));
        }
    }

    public void setEntries(List<? extends CharSequence> items) {
        entries.clear();
        if (items != null) {
            entries.addAll(items);
        }
        // Keeps the old index where it still fits: currentIndex 7 with a new 3-entry list gives 2;
        // an empty list gives min(7, -1) = -1, then max gives 0.
        int index = Math.max(0, Math.min(currentIndex, entries.size() - 1));
        scroller.forceFinished(true);
        currentIndex = index;
        // Before layout, getItemHeight falls back to twice the text size; onSizeChanged redoes
        // this once the real height is known.
        scrollOffset = index * getItemHeight();
        invalidate();
    }

    public CharSequence getItem(int index) {
        if (index < 0 || index >= entries.size()) {
            return null;
        }
        return entries.get(index);
    }

    public CharSequence getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        setCurrentIndex(index, false);
    }

    /**
     * @param animated true scrolls to the entry, false jumps there
     */
    public void setCurrentIndex(int index, boolean animated) {
        if (entries.isEmpty()) {
            return;
        }
        // Out-of-range requests are clamped, e.g. index 9 with 4 entries becomes 3.
        index = Math.max(0, Math.min(index, entries.size() - 1));
        scroller.forceFinished(true);
        int target = index * getItemHeight();
        // The animated path moves from wherever the offset is now, and computeScroll applies each
        // step; updateIndex still runs at once, so the listener hears of the change before the
        // animation ends.
        if (animated && getItemHeight() > 0) {
            scroller.startScroll(0, scrollOffset, 0, target - scrollOffset, 300);
            postInvalidateOnAnimation();
        } else {
            scrollOffset = target;
            invalidate();
        }
        updateIndex(index);
    }

    public void setOnWheelChangedListener(OnWheelChangedListener listener) {
        this.listener = listener;
    }

    private void updateIndex(int index) {
        // An unchanged index gives no callback, so repeated settles on the same entry stay silent.
        if (index == currentIndex) {
            return;
        }
        int old = currentIndex;
        currentIndex = index;
        if (listener != null) {
            listener.onChanged(this, old, index);
        }
    }

    protected int getItemHeight() {
        // Content height split into five rows, e.g. 250 px gives 50 px items; with no height yet,
        // twice the text size is used.
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return (int) (textPaint.getTextSize() * 2);
        }
        return height / VISIBLE_ITEMS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemHeight = (int) (textPaint.getTextSize() * 2);
        // Asks for five rows of twice the text size plus padding, limited by what the parent
        // allows.
        int height = resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        int width = resolveSize((int) (textPaint.getTextSize() * 4), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The item height follows the view height, so the rest position is computed again.
        scroller.forceFinished(true);
        scrollOffset = currentIndex * getItemHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With nothing to pick or when disabled, the gesture is left to View and no velocity is
        // tracked.
        if (entries.isEmpty() || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            // One tracker per gesture: it is obtained lazily here and recycled on up or cancel.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = event.getY();
                downY = lastY;
                dragging = false;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves within the slop are ignored, so a tap does not shift the wheel; once past
                // it, the first delta is measured from the press point.
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // A finger moving up lowers y, giving a positive delta that raises the offset
                    // and brings later entries to the centre.
                    scrollBy((int) (lastY - event.getY()));
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Velocity in pixels per second, capped at the platform maximum.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        // The velocity is negated for the same reason as the drag delta; the fling
                        // stays within 0 to maxOffset, and computeScroll settles it once it stops.
                        scroller.fling(0, scrollOffset, 0, -velocity, 0, 0, 0, maxOffset());
                        postInvalidateOnAnimation();
                    } else {
                        settle();
                    }
                } else {
                    // A tap above or below the centre line moves to the entry tapped.
                    int itemHeight = getItemHeight();
                    if (itemHeight > 0) {
                        float centre = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                        // Rows between the tap and the centre, e.g. a tap 120 px below with 50 px
                        // items gives round(2.4) = 2 entries down.
                        int steps = Math.round((event.getY() - centre) / itemHeight);
                        setCurrentIndex(currentIndex + steps, true);
                    }
                    performClick();
                }
                recycleTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                settle();
                recycleTracker();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void recycleTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private int maxOffset() {
        // Offset of the last entry at rest; 0 for an empty or one-entry list.
        return Math.max(0, (entries.size() - 1) * getItemHeight());
    }

    private void scrollBy(int dy) {
        int itemHeight = getItemHeight();
        // A drag may overshoot either end by half a row, e.g. 4 entries of 50 px allow -25 to 175;
        // settle pulls it back.
        scrollOffset = Math.max(-itemHeight / 2, Math.min(scrollOffset + dy, maxOffset() + itemHeight / 2));
        invalidate();
    }

    /** Scrolls to the nearest entry and makes it the current one. */
    private void settle() {
        int itemHeight = getItemHeight();
        if (itemHeight <= 0 || entries.isEmpty()) {
            return;
        }
        // Nearest entry: offset 130 with 50 px items gives round(2.6) = 3, target 150.
        int index = Math.max(0, Math.min(Math.round(scrollOffset / (float) itemHeight), entries.size() - 1));
        int target = index * itemHeight;
        if (target != scrollOffset) {
            scroller.startScroll(0, scrollOffset, 0, target - scrollOffset, 200);
            postInvalidateOnAnimation();
        }
        updateIndex(index);
    }

    @Override
    public void computeScroll() {
        // When a scroll ends, settle snaps to an entry; after a settle animation the target
        // already equals the offset, so no new scroll starts.
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrY();
            if (scroller.isFinished()) {
                settle();
            }
            postInvalidateOnAnimation();
        } else if (!dragging && getItemHeight() > 0 && scrollOffset % getItemHeight() != 0) {
            settle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemHeight = getItemHeight();
        if (itemHeight <= 0) {
            return;
        }
        float centreY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centreX = getWidth() / 2f;
        // Two lines bracket the centre row.
        canvas.drawLine(0, centreY - itemHeight / 2f, getWidth(), centreY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centreY + itemHeight / 2f, getWidth(), centreY + itemHeight / 2f, linePaint);
        // With offset 130 and 50 px items: floor(2.6) = 2, first = 2 - 2 - 1 = -1, last = 6; the
        // extra row at each end draws entries that are only partly visible.
        int first = (int) Math.floor(scrollOffset / (float) itemHeight) - VISIBLE_ITEMS / 2 - 1;
        int last = first + VISIBLE_ITEMS + 2;
        for (int i = Math.max(0, first); i <= last && i < entries.size(); i++) {
            // At rest the offset equals index times item height, so the current entry lands
            // exactly on the centre line.
            float itemCentre = centreY + i * itemHeight - scrollOffset;
            float distance = (itemCentre - centreY) / itemHeight;
            drawItem(canvas, entries.get(i), centreX, itemCentre, distance);
        }
    }

    /**
     * Draws one entry.
     *
     * @param distance how many item heights the entry is from the centre line, negative above
     */
    protected void drawItem(Canvas canvas, CharSequence text, float centreX, float centreY, float distance) {
        // setAlpha comes after setColor because setColor also replaces the alpha.
        textPaint.setColor(Math.abs(distance) < 0.5f ? selectedColor : normalColor);
        textPaint.setAlpha(getItemAlpha(distance));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative and descent positive, so shifting by half their sum centres the
        // glyphs vertically on centreY.
        float baseline = centreY - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(text.toString(), centreX, baseline, textPaint);
    }

    /**
     * Opacity of an entry this far from the centre line; fully opaque here.
     */
    protected int getItemAlpha(float distance) {
        // Subclasses can override this to fade entries by their distance from the centre.
        return 255;
    }
}
