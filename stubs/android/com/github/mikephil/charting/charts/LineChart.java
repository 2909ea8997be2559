// Stand-in for MPAndroidChart, which is not served here: only the members this app calls, drawn simply.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.IHighlighter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A line chart view. It draws the LineData it is given against the left axis (the right axis,
 * if enabled, labels the same scale): grid, axis lines, labels through the axes' formatters, the
 * left axis's limit lines, each data set's line (straight or smoothed), fill, circles, values and
 * icons, the highlight lines and the marker. A tap (or a drag, if
 * highlight-per-drag is on) selects the nearest entry. zoom only scales x; when zoomed, a
 * horizontal drag scrolls if x-drag is on. No legend, description, animation or pinch gesture.
 * Data sets are drawn as LineDataSet, the only kind there is.
 */
public class LineChart extends View {
    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private MarkerView marker;
    private OnChartValueSelectedListener listener;
    private Highlight highlight;
    private final IHighlighter highlighter = new IHighlighter() {
        @Override
        public Highlight getHighlight(float x, float y) {
            return findHighlight(x, y);
        }
    };
    private String noDataText = "No chart data available.";
    /**
     * Gray by default here, while the library's default no-data text colour is an orange.
     */
    private int noDataTextColor = Color.GRAY;
    private boolean drawGridBackground;
    private boolean touchEnabled = true;
    private boolean dragXEnabled = true;
    private boolean dragYEnabled = true;
    private boolean scaleEnabled = true;
    private boolean highlightPerDragEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private float extraLeftOffset;
    private float extraRightOffset;
    /** x zoom factor (>= 1) and the lowest x value shown. */
    private float scaleX = 1f;
    private float lowX = -Float.MAX_VALUE;
    private final RectF content = new RectF();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float downX;
    private float lastX;
    private boolean moved;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getData() {
        return data;
    }

    /** Sets the data (null clears the chart, which then shows the no-data text). */
    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public MarkerView getMarker() {
        return marker;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public IHighlighter getHighlighter() {
        return highlighter;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        this.listener = l;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        this.noDataTextColor = color;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public boolean isDragXEnabled() {
        return dragXEnabled;
    }

    public boolean getDragXEnabled() {
        return dragXEnabled;
    }

    public void setDragXEnabled(boolean enabled) {
        this.dragXEnabled = enabled;
    }

    /** Kept for callers; this stand-in never scrolls vertically. */
    public boolean isDragYEnabled() {
        return dragYEnabled;
    }

    public boolean getDragYEnabled() {
        return dragYEnabled;
    }

    public void setDragYEnabled(boolean enabled) {
        this.dragYEnabled = enabled;
    }

    /** Kept for callers; this stand-in has no scale gesture. */
    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    /** No pinch gesture in this stand-in. */
    public void setPinchZoom(boolean enabled) {
    }

    public boolean isHighlightPerDragEnabled() {
        return highlightPerDragEnabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDragEnabled = enabled;
    }

    /** Kept for callers; drags stop at once here (no fling). */
    public float getDragDecelerationFrictionCoef() {
        return dragDecelerationFrictionCoef;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        this.dragDecelerationFrictionCoef = coef;
    }

    /** Extra room left of the chart, in dp. */
    public float getExtraLeftOffset() {
        return extraLeftOffset;
    }

    public void setExtraLeftOffset(float offset) {
        this.extraLeftOffset = offset;
    }

    public float getExtraRightOffset() {
        return extraRightOffset;
    }

    public void setExtraRightOffset(float offset) {
        this.extraRightOffset = offset;
    }

    /** No animation: the data is drawn at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /**
     * Multiplies the x zoom by scaleX (never below 1); a scaleX of 0 or less resets it. The y
     * scale and the centre are not used.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        this.scaleX = scaleX <= 0f ? 1f : Math.max(1f, this.scaleX * scaleX);
        invalidate();
    }

    /** Scrolls so that x is the lowest value shown (as far as the data allows). */
    public void moveViewToX(float x) {
        lowX = x;
        invalidate();
    }

    /** Highlights the entry of the given data set at x (the nearest one), without telling the listener. */
    public void highlightValue(float x, int dataSetIndex) {
        Entry e = null;
        ILineDataSet set = data != null ? data.getDataSetByIndex(dataSetIndex) : null;
        if (set != null) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry c = set.getEntryForIndex(i);
                if (e == null || Math.abs(c.getX() - x) < Math.abs(e.getX() - x)) {
                    e = c;
                }
            }
        }
        highlightValue(e != null ? new Highlight(e.getX(), dataSetIndex) : null);
    }

    /** Highlights the given value (null removes the highlight), without telling the listener. */
    public void highlightValue(Highlight h) {
        highlight = h;
        invalidate();
    }

    // ---- layout of values ----

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private void calcRanges() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (int s = 0; data != null && s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) {
            xMin = 0f;
            xMax = 1f;
            yMin = 0f;
            yMax = 1f;
        }
        xAxis.calculate(xMin, xMax);
        axisLeft.calculate(yMin, yMax);
        float visible = visibleXRange();
        lowX = Math.max(xAxis.mAxisMinimum, Math.min(lowX, xAxis.mAxisMaximum - visible));
    }

    private float visibleXRange() {
        return (xAxis.mAxisMaximum - xAxis.mAxisMinimum) / scaleX;
    }

    private float pixelX(float x) {
        return content.left + (x - lowX) / visibleXRange() * content.width();
    }

    private float valueX(float px) {
        return lowX + (px - content.left) / content.width() * visibleXRange();
    }

    private float pixelY(float y) {
        float range = axisLeft.mAxisMaximum - axisLeft.mAxisMinimum;
        return content.bottom - (y - axisLeft.mAxisMinimum) / range * content.height();
    }

    /** Label values of an axis between min and max. */
    private static float[] labels(AxisBase axis, float min, float max) {
        int count = axis.getLabelCount();
        if (axis.isForceLabelsEnabled()) {
            float[] out = new float[count];
            for (int i = 0; i < count; i++) {
                out[i] = min + (max - min) * i / (count - 1);
            }
            return out;
        }
        float step = niceStep((max - min) / count);
        float first = (float) Math.ceil(min / step) * step;
        int n = Math.max(0, (int) Math.floor((max - first) / step + 1e-4) + 1);
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            out[i] = first + i * step;
        }
        return out;
    }

    private static float niceStep(float raw) {
        if (raw <= 0f) {
            return 1f;
        }
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double norm = raw / mag;
        double nice = norm <= 1.001 ? 1 : norm <= 2.001 ? 2 : norm <= 5.001 ? 5 : 10;
        return (float) (nice * mag);
    }

    private static String label(AxisBase axis, float v, float[] all) {
        IAxisValueFormatter f = axis.getValueFormatter();
        if (f != null) {
            return f.getFormattedValue(v, axis);
        }
        float step = all.length > 1 ? Math.abs(all[1] - all[0]) : 1f;
        int digits = step >= 1f || step == 0f ? 0 : (int) Math.ceil(-Math.log10(step));
        return Utils.formatNumber(v, digits, false);
    }

    private float maxLabelWidth(YAxis axis, float[] values) {
        paint.setTextSize(dp(axis.getTextSize()));
        float w = 0f;
        for (float v : values) {
            w = Math.max(w, paint.measureText(label(axis, v, values)));
        }
        return w;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(noDataTextColor);
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        calcRanges();
        float[] leftLabels = labels(axisLeft, axisLeft.mAxisMinimum, axisLeft.mAxisMaximum);
        float[] rightLabels = leftLabels;
        float pad = dp(5);
        float left = getPaddingLeft() + dp(extraLeftOffset) + pad
                + (axisLeft.isEnabled() ? maxLabelWidth(axisLeft, leftLabels) + pad : 0f);
        float right = getWidth() - getPaddingRight() - dp(extraRightOffset) - pad
                - (axisRight.isEnabled() ? maxLabelWidth(axisRight, rightLabels) + pad : 0f);
        paint.setTextSize(dp(xAxis.getTextSize()));
        float xLabelHeight = xAxis.isEnabled() ? paint.getFontSpacing() + pad : 0f;
        boolean xTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float top = getPaddingTop() + dp(10) + (xTop ? xLabelHeight : 0f);
        float bottom = getHeight() - getPaddingBottom() - pad - (xTop ? 0f : xLabelHeight);
        content.set(left, top, Math.max(left + 1f, right), Math.max(top + 1f, bottom));
        float[] xLabels = labels(xAxis, lowX, lowX + visibleXRange());

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawGridAndAxisLines(canvas, leftLabels, xLabels);
        if (axisLeft.isDrawLimitLinesBehindDataEnabled()) { // only the left axis's limit lines are drawn
            drawLimitLines(canvas);
        }
        int saved = canvas.save();
        canvas.clipRect(content.left, content.top - dp(10), content.right, content.bottom);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            drawDataSet(canvas, (LineDataSet) data.getDataSetByIndex(s));
        }
        canvas.restoreToCount(saved);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            drawPoints(canvas, (LineDataSet) data.getDataSetByIndex(s), s);
        }
        if (!axisLeft.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas);
        }
        drawLabels(canvas, leftLabels, rightLabels, xLabels, xTop);
        drawHighlight(canvas);
    }

    private void linePaint(int color, float widthDp, PathEffect effect) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(dp(widthDp));
        paint.setPathEffect(effect);
    }

    private void drawLine(Canvas canvas, float x1, float y1, float x2, float y2) {
        path.reset();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        canvas.drawPath(path, paint);
    }

    private void drawGridAndAxisLines(Canvas canvas, float[] yLabels, float[] xLabels) {
        if (axisLeft.isEnabled()) {
            linePaint(axisLeft.getGridColor(), axisLeft.getGridLineWidth(), axisLeft.getGridDashPathEffect());
            for (float v : yLabels) {
                drawLine(canvas, content.left, pixelY(v), content.right, pixelY(v));
            }
            if (axisLeft.isDrawAxisLineEnabled()) {
                linePaint(axisLeft.getAxisLineColor(), axisLeft.getAxisLineWidth(), null);
                drawLine(canvas, content.left, content.top, content.left, content.bottom);
            }
        }
        if (xAxis.isEnabled()) {
            linePaint(xAxis.getGridColor(), xAxis.getGridLineWidth(), xAxis.getGridDashPathEffect());
            for (float v : xLabels) {
                drawLine(canvas, pixelX(v), content.top, pixelX(v), content.bottom);
            }
            if (xAxis.isDrawAxisLineEnabled()) {
                float y = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? content.top : content.bottom;
                linePaint(xAxis.getAxisLineColor(), xAxis.getAxisLineWidth(), null);
                drawLine(canvas, content.left, y, content.right, y);
            }
        }
        paint.setPathEffect(null);
    }

    private void drawLimitLines(Canvas canvas) {
        for (LimitLine l : axisLeft.getLimitLines()) {
            float y = pixelY(l.getLimit());
            if (y < content.top || y > content.bottom) {
                continue;
            }
            linePaint(l.getLineColor(), l.getLineWidth(), l.getDashPathEffect());
            drawLine(canvas, content.left, y, content.right, y);
            if (l.getLabel() == null || l.getLabel().isEmpty()) {
                continue;
            }
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(l.getTextColor());
            paint.setTextSize(dp(l.getTextSize()));
            LimitLine.LimitLabelPosition p = l.getLabelPosition();
            boolean right = p == LimitLine.LimitLabelPosition.RIGHT_TOP || p == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
            boolean top = p == LimitLine.LimitLabelPosition.LEFT_TOP || p == LimitLine.LimitLabelPosition.RIGHT_TOP;
            float gap = dp(3);
            paint.setTextAlign(right ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(l.getLabel(), right ? content.right - gap : content.left + gap,
                    top ? y - gap : y + gap + paint.getTextSize(), paint);
        }
        paint.setPathEffect(null);
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        int n = set.getEntryCount();
        if (n == 0) {
            return;
        }
        path.reset();
        float prevX = 0f, prevY = 0f;
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = pixelX(e.getX()), y = pixelY(e.getY());
            if (i == 0) {
                path.moveTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                // Both control points sit at the x midpoint between the two entries; the library
                // derives them from the neighbouring entries and the set's cubic intensity.
                float cx = (prevX + x) / 2f;
                path.cubicTo(cx, prevY, cx, y, x, y);
            } else {
                // Every mode but CUBIC_BEZIER is drawn as straight segments here, whereas the
                // library also draws its stepped and horizontal-bezier modes as such.
                path.lineTo(x, y);
            }
            prevX = x;
            prevY = y;
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            fill.lineTo(prevX, content.bottom);
            // The fill always reaches the bottom of the plot here; the library's default fill
            // formatter stops at zero when a data set crosses it.
            fill.lineTo(pixelX(set.getEntryForIndex(0).getX()), content.bottom);
            fill.close();
            Drawable d = set.getFillDrawable();
            if (d != null) {
                int saved = canvas.save();
                canvas.clipPath(fill);
                d.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                d.draw(canvas);
                canvas.restoreToCount(saved);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
                paint.setAlpha(255);
            }
        }
        linePaint(set.getColor(), set.getLineWidth(), null);
        canvas.drawPath(path, paint);
    }

    /** Circles, values and icons of the entries in view. */
    private void drawPoints(Canvas canvas, LineDataSet set, int index) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float x = pixelX(e.getX()), y = pixelY(e.getY());
            if (x < content.left - 1f || x > content.right + 1f) {
                continue;
            }
            if (set.isDrawCirclesEnabled()) {
                paint.setColor(set.getCircleColor());
                // Radii are fixed at 4 and 2 dp with a white hole; the library reads the set's
                // circle and hole radius and hole colour, by default 8 and 4 dp.
                canvas.drawCircle(x, y, dp(4), paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, dp(2), paint);
                }
            }
            // Values are drawn for any number of entries here; the library skips them once the
            // entry count passes its max-visible count, 100 by default, scaled by the zoom.
            if (set.isDrawValuesEnabled()) {
                String text = set.getValueFormatter() != null
                        ? set.getValueFormatter().getFormattedValue(e.getY(), e, index, viewPortHandler)
                        : Utils.formatNumber(e.getY(), 1, false);
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(dp(set.getValueTextSize()));
                canvas.drawText(text, x, y - dp(6), paint);
            }
            Drawable icon = e.getIcon();
            if (set.isDrawIconsEnabled() && icon != null) {
                int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) dp(8);
                int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) dp(8);
                icon.setBounds((int) x - w / 2, (int) y - h / 2, (int) x + w / 2, (int) y + h / 2);
                icon.draw(canvas);
            }
        }
    }

    private void drawLabels(Canvas canvas, float[] leftLabels, float[] rightLabels, float[] xLabels, boolean xTop) {
        paint.setStyle(Paint.Style.FILL);
        float pad = dp(5);
        YAxis[] axes = {axisLeft, axisRight};
        float[][] values = {leftLabels, rightLabels};
        for (int a = 0; a < 2; a++) {
            if (!axes[a].isEnabled()) {
                continue;
            }
            paint.setColor(axes[a].getTextColor());
            paint.setTextSize(dp(axes[a].getTextSize()));
            paint.setTextAlign(a == 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float x = a == 0 ? content.left - pad : content.right + pad;
            for (float v : values[a]) {
                canvas.drawText(label(axes[a], v, values[a]), x, pixelY(v) + paint.getTextSize() / 3f, paint);
            }
        }
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(dp(xAxis.getTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            float y = xTop ? content.top - pad : content.bottom + pad + paint.getTextSize();
            for (float v : xLabels) {
                String text = label(xAxis, v, xLabels);
                float half = paint.measureText(text) / 2f;
                float x = Math.max(half, Math.min(pixelX(v), getWidth() - half));
                canvas.drawText(text, x, y, paint);
            }
        }
    }

    private Entry entryFor(Highlight h) {
        ILineDataSet set = data != null ? data.getDataSetByIndex(h.getDataSetIndex()) : null;
        for (int i = 0; set != null && i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() == h.getX()) {
                return e;
            }
        }
        return null;
    }

    private void drawHighlight(Canvas canvas) {
        Entry e = highlight != null ? entryFor(highlight) : null;
        if (e == null) {
            return;
        }
        LineDataSet set = (LineDataSet) data.getDataSetByIndex(highlight.getDataSetIndex());
        float x = pixelX(e.getX()), y = pixelY(e.getY());
        if (x < content.left - 1f || x > content.right + 1f) {
            return;
        }
        linePaint(set.getHighLightColor(), set.getHighlightLineWidth(), set.getDashPathEffectHighlight());
        if (set.isVerticalHighlightIndicatorEnabled()) {
            drawLine(canvas, x, content.top, x, content.bottom);
        }
        if (set.isHorizontalHighlightIndicatorEnabled()) {
            drawLine(canvas, content.left, y, content.right, y);
        }
        paint.setPathEffect(null);
        if (marker != null) {
            marker.refreshContent(e, highlight);
            marker.draw(canvas, x, y);
        }
    }

    // ---- touch ----

    /** The entry nearest in x to the touch (nearest in y among data sets), or null. */
    private Highlight findHighlight(float px, float py) {
        if (data == null || content.width() <= 1f) {
            return null;
        }
        // Any touch finds the nearest entry, however far away; the library gives no highlight
        // beyond its maximum highlight distance.
        float x = valueX(px);
        Entry best = null;
        int bestSet = -1;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float dx = Math.abs(e.getX() - x);
                float bestDx = best == null ? Float.MAX_VALUE : Math.abs(best.getX() - x);
                if (dx < bestDx || (dx == bestDx && Math.abs(pixelY(e.getY()) - py) < Math.abs(pixelY(best.getY()) - py))) {
                    best = e;
                    bestSet = s;
                }
            }
        }
        return best == null ? null : new Highlight(best.getX(), bestSet);
    }

    private void selectAt(float px, float py) {
        // A tap on the entry already highlighted selects it again here; the library clears the
        // highlight instead.
        Highlight h = findHighlight(px, py);
        highlight = h;
        invalidate();
        if (listener != null) {
            if (h == null) {
                listener.onNothingSelected();
            } else {
                listener.onValueSelected(entryFor(h), h);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return super.onTouchEvent(event);
        }
        // No double-tap zoom and no fling follow from these events, both of which the library does
        // by default.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                moved = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.abs(event.getX() - downX) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    return true;
                }
                moved = true;
                if (dragXEnabled && scaleX > 1f) {
                    lowX -= (event.getX() - lastX) / content.width() * visibleXRange();
                    invalidate();
                } else if (highlightPerDragEnabled) {
                    selectAt(event.getX(), event.getY());
                }
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    selectAt(event.getX(), event.getY());
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }
}
