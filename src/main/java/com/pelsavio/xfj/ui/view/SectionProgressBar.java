/*
 * Draws two layers: a rounded track across the padded width, then a rounded fill over it whose
 * length and colour come from current / max. setCurrent and setMaxValue store the value and ask
 * for a redraw, and all sizes are worked out again in each onDraw.
 */
package com.pelsavio.xfj.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rounded track filled from the left in proportion to current / max; the fill takes the colour
 * of the third of the range the value falls in (green, yellow, red).
 */
public class SectionProgressBar extends View {

    /**
     * Defaults to a 0 to 100 range with nothing filled.
     */
    private int mMaxValue = 100;
    private int mCurrent = 0;

    private Paint mTrackPaint;  //底色画笔
    private Paint mProgressPaint;  //进度画笔

    /**
     * 4 dp turned into pixels once; at density 3 that is 12.5 px, since dp2px adds 0.5 without
     * rounding.
     */
    private final float mBarHeight = dp2px(4);    //进度条高度

    private final int mTrackColor = Color.parseColor("#EEEEEE");
    private final int mLowColor = Color.parseColor("#3CCB85");
    private final int mMiddleColor = Color.parseColor("#FFC400");
    private final int mHighColor = Color.parseColor("#FF5F59");

    public SectionProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTrackPaint = new Paint();
        mTrackPaint.setAntiAlias(true);
        mTrackPaint.setStyle(Paint.Style.FILL);
        mTrackPaint.setColor(mTrackColor);

        mProgressPaint = new Paint();
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setStyle(Paint.Style.FILL);
        mProgressPaint.setColor(mLowColor);
    }

    private float dp2px(float dpValue) {
        return dpValue * getResources().getDisplayMetrics().density + 0.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        // Centres the bar vertically; a radius of half its height makes both ends fully round.
        float top = (getHeight() - mBarHeight) / 2;
        float radius = mBarHeight / 2;
        canvas.drawRoundRect(new RectF(left, top, right, top + mBarHeight), radius, radius, mTrackPaint);
        // Values beyond the range are drawn at its ends.
        float ratio = Math.max(0f, Math.min(1f, (float) mCurrent / mMaxValue));
        if (ratio == 0f) return;
        // Boundaries fall to the higher colour: 50 of 100 gives 0.5 and the middle colour, and 1
        // of 3 is already middle.
        if (ratio < 1f / 3) {
            mProgressPaint.setColor(mLowColor);
        } else if (ratio < 2f / 3) {
            mProgressPaint.setColor(mMiddleColor);
        } else {
            mProgressPaint.setColor(mHighColor);
        }
        float end = left + (right - left) * ratio;
        // The fill is never narrower than the bar is high, so 1 of 100 on a 200 px track, which
        // would end at 2 px, still shows a full round dot.
        canvas.drawRoundRect(new RectF(left, top, Math.max(end, left + mBarHeight), top + mBarHeight), radius, radius, mProgressPaint);
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    public void setCurrent(int current) {
        mCurrent = current;
        invalidate();
    }
}
