/*
 * Keeps a list of temperatures and maps each one to a spot on the canvas. xOf spreads the indices
 * across the width inside the padding, yOf maps a value linearly onto the padded height, and
 * valueOf turns a touch's y back into a value. onDraw joins neighbouring spots with one cubic
 * segment each, then draws a dot and a whole-number label at each one. A touch goes down on the
 * nearest point within reach, and each later move rewrites that point's value, tells the listener
 * and redraws; up or cancel ends the drag.
 */
package com.pelsavio.xfj.device.control.kt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.ralvanix.di.library.util.DiDisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Sleep temperature curve: the points are spread evenly across the width, 16 ℃ at the bottom and
 * 31 ℃ at the top, joined by a smooth line; a point can be dragged up or down, in whole degrees.
 */
public class DraggableCurveGraph extends View {

    // 温度范围
    private static final float MIN_VALUE = 16f;
    private static final float MAX_VALUE = 31f;

    /**
     * Temperatures in left-to-right order; a point's index is both its column and the index passed
     * to the listener.
     */
    private final List<Float> dataPoints = new ArrayList<>();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    // 圆点半径
    private final float pointRadius = DiDisplayUtil.dp2px(5);

    // 边距，留出圆点和文字的位置
    private final float padding = DiDisplayUtil.dp2px(20);

    // 正在拖动的点，-1 表示没有
    private int dragIndex = -1;

    private OnPointChangeListener onPointChangeListener;

    /** Told of each point that a drag moves: its index and its new temperature. */
    public interface OnPointChangeListener {
        /**
         * Called on every ACTION_MOVE of a drag, even when the rounded value has not changed; the
         * value is already rounded and clamped to 16–31.
         */
        void onPointChanged(int index, float value);
    }

    public DraggableCurveGraph(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggableCurveGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.parseColor("#09B9DC"));
        linePaint.setStrokeWidth(DiDisplayUtil.dp2px(2));
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(Color.parseColor("#09B9DC"));
        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextSize(DiDisplayUtil.sp2px(10));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 设置曲线上的点 (温度值)
     */
    public void setDataPoints(List<Float> points) {
        // Clearing first means a null list leaves the graph empty, which onDraw skips; the
        // elements are copied in, so later changes to the caller's list move no points.
        dataPoints.clear();
        if (points != null) {
            dataPoints.addAll(points);
        }
        invalidate();
    }

    public void setOnPointChangeListener(OnPointChangeListener listener) {
        onPointChangeListener = listener;
    }

    /**
     * One point (or none) sits in the middle; otherwise index 0 is at the left padding and the
     * last index at width minus padding. Example: width 1000, padding 60 px, 8 points: index 1 is
     * at 60 + 880·1/7 ≈ 185.7.
     */
    private float xOf(int index) {
        int count = dataPoints.size();
        if (count <= 1) return getWidth() / 2f;
        return padding + (getWidth() - 2 * padding) * index / (count - 1);
    }

    /**
     * 16 maps to height minus padding and 31 to padding; a value outside 16–31 lands beyond the
     * padded band. Example: height 600, padding 60, value 26: ratio 10/15, y = 540 − 480·2/3 =
     * 220.
     */
    private float yOf(float value) {
        float ratio = (value - MIN_VALUE) / (MAX_VALUE - MIN_VALUE);
        return getHeight() - padding - (getHeight() - 2 * padding) * ratio;
    }

    /**
     * The inverse of yOf, rounded to a whole degree and clamped, so a finger above the top padding
     * still gives 31. Example: height 600, padding 60, y 230: ratio 310/480 ≈ 0.646, and 16 + 9.69
     * rounds to 26.
     */
    private float valueOf(float y) {
        float ratio = (getHeight() - padding - y) / (getHeight() - 2 * padding);
        float value = Math.round(MIN_VALUE + ratio * (MAX_VALUE - MIN_VALUE));
        return Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = dataPoints.size();
        // With one point the loop below adds no segment, so only its dot and label show.
        if (count == 0) return;
        // 曲线：相邻两点之间用三次贝塞尔，控制点取两点横向中点
        path.reset();
        path.moveTo(xOf(0), yOf(dataPoints.get(0)));
        for (int i = 1; i < count; i++) {
            float x0 = xOf(i - 1), y0 = yOf(dataPoints.get(i - 1));
            float x1 = xOf(i), y1 = yOf(dataPoints.get(i));
            float midX = (x0 + x1) / 2;
            // The control points take the start's y and then the end's y, so each segment leaves
            // and enters its points level and stays between the two values.
            path.cubicTo(midX, y0, midX, y1, x1, y1);
        }
        canvas.drawPath(path, linePaint);
        for (int i = 0; i < count; i++) {
            float x = xOf(i), y = yOf(dataPoints.get(i));
            canvas.drawCircle(x, y, pointRadius, pointPaint);
            // intValue truncates, so a fractional value from setDataPoints shows without its
            // fraction; the label sits two radii above the dot's centre.
            canvas.drawText(String.valueOf(dataPoints.get(i).intValue()), x, y - pointRadius * 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on a down that hits no point means this view gets none of that
                // gesture's later events.
                dragIndex = nearestPoint(event.getX(), event.getY());
                if (dragIndex < 0) return false;
                // Keeps a scrolling parent from taking over the vertical drag; the flag is given
                // back on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragIndex < 0) return false;
                // Only the finger's y sets the value; x is ignored, so the point stays in its
                // column.
                dataPoints.set(dragIndex, valueOf(event.getY()));
                if (onPointChangeListener != null) {
                    onPointChangeListener.onPointChanged(dragIndex, dataPoints.get(dragIndex));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragIndex = -1;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * 离触摸位置最近、且在触摸范围内的点
     */
    private int nearestPoint(float x, float y) {
        // The reach is four radii; squared distances are compared, and because the test is strict,
        // of two equally near points the lower index wins.
        float touchRange = pointRadius * 4;
        int index = -1;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < dataPoints.size(); i++) {
            float dx = xOf(i) - x, dy = yOf(dataPoints.get(i)) - y;
            float distance = dx * dx + dy * dy;
            if (distance <= touchRange * touchRange && distance < best) {
                best = distance;
                index = i;
            }
        }
        return index;
    }
}
