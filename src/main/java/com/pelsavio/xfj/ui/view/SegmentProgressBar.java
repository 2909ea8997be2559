/*
 * Draws three rounded segments side by side, centered in the view, and colors only the one
 * matching mCurrentSegment while the others keep the default color. Sizes come from dp values
 * converted when the object is constructed. Measuring uses the segment height as the minimum
 * height and fills the available width. setCurrentSegment and the color setters change state, and
 * drawSegment applies it to the three paints on each draw.
 */
package com.pelsavio.xfj.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SegmentProgressBar extends View {

    /**
     * Number of the highlighted segment, from 1 to 3; the first segment is highlighted at start.
     */
    private int mCurrentSegment = 1;

    private Paint mSegmentOnePaint;  //第一段画笔
    private Paint mSegmentTwoPaint;  //第二段画笔
    private Paint mSegmentThreePaint;  //第三段画笔

    /**
     * Field initializers run after the View constructor returns, so getResources is available
     * here.
     */
    private float mSegmentWidth = dp2px(14);   //每段宽度
    private float mSegmentHeight = dp2px(4);    //每段高度
    private float mSpaceWidth = dp2px(2); //间距宽度

    //默认颜色
    private int mDefaultColor = Color.parseColor("#EEEEEE");
    //第一段颜色
    private int mOneColor = Color.parseColor("#3CCB85");
    //第二段颜色
    private int mTwoColor = Color.parseColor("#FFC400");
    //最后一段颜色
    private int mThreeColor = Color.parseColor("#FF5F59");

    public SegmentProgressBar(Context context) {
        this(context, null);
    }

    public SegmentProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializePaints();//初始化画笔
    }


    /**
     * All three paints start with the default color; drawSegment sets the real colors before each
     * draw.
     */
    private void initializePaints() {
        mSegmentOnePaint = new Paint();
        mSegmentOnePaint.setAntiAlias(true);
        mSegmentOnePaint.setStrokeCap(Paint.Cap.ROUND);
        mSegmentOnePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mSegmentOnePaint.setColor(mDefaultColor);

        mSegmentTwoPaint = new Paint();
        mSegmentTwoPaint.setAntiAlias(true);
        mSegmentTwoPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mSegmentTwoPaint.setStrokeCap(Paint.Cap.ROUND);
        mSegmentTwoPaint.setColor(mDefaultColor);

        mSegmentThreePaint = new Paint();
        mSegmentThreePaint.setAntiAlias(true);
        mSegmentThreePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mSegmentThreePaint.setStrokeCap(Paint.Cap.ROUND);
        mSegmentThreePaint.setColor(mDefaultColor);
    }

    /**
     * 将dp转化为px
     */
    private float dp2px(float dpValue) {
        // Adds half a pixel without truncating, for example 14 dp at density 2 gives 28.5 px.
        return (dpValue * this.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measure(widthMeasureSpec, true);
        int height = measure(heightMeasureSpec, false);
        setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY uses the given size. Otherwise the result is the suggested minimum plus padding,
     * where height is at least the segment height. Under AT_MOST the width grows to the full
     * available size, while the height is capped by it.
     */
    private int measure(int measureSpec, boolean isWidth) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int padding = isWidth ? getPaddingLeft() + getPaddingRight() : getPaddingTop()
                + getPaddingBottom();
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = isWidth ? getSuggestedMinimumWidth()
                    : Math.max(getSuggestedMinimumHeight(), (int) Math.ceil(mSegmentHeight));
            result += padding;
            if (mode == MeasureSpec.AT_MOST) {
                if (isWidth) {
                    result = Math.max(result, size);
                } else {
                    result = Math.min(result, size);
                }
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSegment(canvas);
    }

    private void drawSegment(Canvas canvas) {
        // Any value outside 1 to 3, such as 0, matches no branch and leaves the paints as last
        // set, so the previous colors are drawn again.
        if (mCurrentSegment == 1) {
            mSegmentOnePaint.setColor(mOneColor);
            mSegmentTwoPaint.setColor(mDefaultColor);
            mSegmentThreePaint.setColor(mDefaultColor);
        } else if (mCurrentSegment == 2) {
            mSegmentOnePaint.setColor(mDefaultColor);
            mSegmentTwoPaint.setColor(mTwoColor);
            mSegmentThreePaint.setColor(mDefaultColor);
        } else if (mCurrentSegment == 3) {
            mSegmentOnePaint.setColor(mDefaultColor);
            mSegmentTwoPaint.setColor(mDefaultColor);
            mSegmentThreePaint.setColor(mThreeColor);
        }
        // Offsets that center the row of three segments and two gaps. For example, width 200 with
        // 28.5 px segments and 4.5 px gaps gives (200 - 85.5 - 9) / 2 = 52.75.
        float startX = (getWidth() - 3 * mSegmentWidth - 2 * mSpaceWidth) / 2;
        float startY = (getHeight() - mSegmentHeight) / 2;


        RectF mRectF1 = new RectF();
        mRectF1.left = getPaddingLeft() + startX;
        mRectF1.top = getPaddingTop() + startY;
        // Left and top padding is added to every edge, so padding shifts each segment.
        mRectF1.right = getPaddingLeft() + mSegmentWidth + startX;
        mRectF1.bottom = getPaddingTop() + mSegmentHeight + startY;
        canvas.drawRoundRect(mRectF1, dp2px(6), dp2px(6), mSegmentOnePaint);
        RectF mRectF2 = new RectF();
        // Each following segment starts one segment width plus one gap further right than the
        // previous one.
        mRectF2.left = getPaddingLeft() + mSegmentWidth + mSpaceWidth + startX;
        mRectF2.top = getPaddingTop() + startY;
        mRectF2.right = getPaddingLeft() + mSegmentWidth * 2 + mSpaceWidth + startX;
        mRectF2.bottom = getPaddingTop() + mSegmentHeight + startY;
        canvas.drawRoundRect(mRectF2, dp2px(6), dp2px(6), mSegmentTwoPaint);
        RectF mRectF3 = new RectF();
        mRectF3.left = getPaddingLeft() + mSegmentWidth * 2 + mSpaceWidth * 2 + startX;
        mRectF3.top = getPaddingTop() + startY;
        mRectF3.right = getPaddingLeft() + mSegmentWidth * 3 + mSpaceWidth * 2 + startX;
        mRectF3.bottom = getPaddingTop() + mSegmentHeight + startY;
        canvas.drawRoundRect(mRectF3, dp2px(6), dp2px(6), mSegmentThreePaint);
    }

    public void  setCurrentSegment(int currentSegment) {
        // Only negatives are rejected; values above 3 are accepted and stored.
        if (currentSegment < 0) {
            throw new IllegalArgumentException(
                    "current value not allowed for negative numbers");
        }
        mCurrentSegment = currentSegment;
        invalidate();
    }

    /**
     * The color setters do not invalidate, so a new color shows at the next redraw.
     */
    public void setOneColor(int oneColor) {
        mOneColor = oneColor;
    }

    public void setTwoColor(int twoColor) {
        mTwoColor = twoColor;
    }

    public void setThreeColor(int threeColor) {
        mThreeColor = threeColor;
    }
}
