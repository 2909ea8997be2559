/*
 * Draws an animated bar chart: dashed horizontal scale lines with value labels on the left, one
 * bar per data item scaled against the largest value, a title under each bar, and a darkened bar
 * under a touch. Bars grow one at a time. drawColumn raises the bar at mIndex by one step per
 * frame and posts another frame until that bar is full, then moves mIndex on; earlier bars are
 * drawn at full height. setDiChartDataList resets this animation state. A touch is shown and
 * reported only in the frame drawn right after ACTION_DOWN, because onDraw clears the touch flag.
 */
package org.ralvanix.di.ui.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;
import java.util.List;

import org.ralvanix.di.library.util.DiDisplayUtil;
import org.ralvanix.di.library.util.MainHandler;

/**
 * 带动画的柱状图
 */
public class DiColumnView extends View {

    /**
     * Resets the animation so bars grow again from the first item. It does not redraw, so
     * refresh() or another invalidate is needed to start drawing. A null or empty list draws only
     * the axis.
     */
    public void setDiChartDataList(List<DiChartData> mDiChartDataList) {
        mIndex = 0;
        mTempData = 0;
        this.mDiChartDataList = mDiChartDataList;
    }

    /**
     * One bar: value sets its height relative to the largest value in the list, bottomTitle is
     * drawn under it, and pattern is the string passed to the click listener.
     */
    public static class DiChartData{
        /**
         * 公制数值
         */
        private String pattern;
        /**
         * 底部标题
         */
        private String bottomTitle;
        /**
         * 列
         */
        private int value;

        public String getPattern() {
            return pattern;
        }

        public String getBottomTitle() {
            return bottomTitle;
        }

        public int getValue() {
            return value;
        }

        public DiChartData(String pattern, String bottomTitle, int value) {
            this.pattern = pattern;
            this.bottomTitle = bottomTitle;
            this.value = value;
        }
    }

    /**数据源*/
    private List<DiChartData> mDiChartDataList;

    /**左侧的线画笔*/
    private Paint mLinePaint;

    /**左侧的文字画笔*/
    private Paint mLeftTextPaint;

    /**底部文字画笔*/
    private Paint mBottomTextPaint;

    /**顶部文字画笔*/
    private Paint mTopTextPaint;

    /**柱状图画笔*/
    private Paint mColumnPaint;

    /**触摸柱状图画笔*/
    private Paint mTouchColumnPaint;

    /**线宽*/
    private int mLineWidth = DiDisplayUtil.dp2px(2);
    /**线与线之间的间隙*/
    private int mLineDashWidth = DiDisplayUtil.dp2px(2);
    /**线宽*/
    private int mLinePaintWidth = 1;
    /**线与文字的的间隙*/
    private int mLeftAndLineWidth = DiDisplayUtil.dp2px(5);
    /**单位与线的的间隙*/
    private int mTopAndLineWidth = DiDisplayUtil.dp2px(5);
    /**文字与线的的间隙*/
    private int mBottomAndLineWidth = DiDisplayUtil.dp2px(2);
    /**左侧文字的距离*/
    private int mLeftTextWidth = DiDisplayUtil.dp2px(35);
    /**底部文字的高度*/
    private int mBottomTextHeight = DiDisplayUtil.dp2px(5);
    /**顶部文字的高度*/
    private int mTopTextHeight = DiDisplayUtil.dp2px(10);
    /**柱状图的宽度*/
    private int mColumnWidth = DiDisplayUtil.dp2px(20);
    /**柱状图圆角*/
    private int mColumnCorner = DiDisplayUtil.dp2px(20);

    /**最大刻度*/
    private int mMaxScale = 8;
    /**是否正在触摸*/
    private boolean onTouch = false;
    /**是否可以触摸*/
    private final boolean isCanTouch = true;
    /**左上角和右上角的圆角*/
    private final float[] radiusArray = new float[]{mColumnCorner, mColumnCorner, mColumnCorner, mColumnCorner,0F, 0F, 0F, 0F};

    public DiColumnView(Context context) {
        this(context,null);
    }

    public DiColumnView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public DiColumnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setLayerType(LAYER_TYPE_SOFTWARE,null);//设置dash虚线生效
        initPaint();
    }


    private void initPaint() {
        //画线
        mLinePaint = new Paint();
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setDither(true);
        mLinePaint.setColor(Color.parseColor("#838A9D"));
        mLinePaint.setStrokeWidth(mLinePaintWidth);
        // The dash pattern alternates 2dp drawn and 2dp gap along each scale line.
        mLinePaint.setPathEffect(new DashPathEffect(new float[]{mLineWidth, mLineDashWidth}, 0));

        //写文字
        mLeftTextPaint = new Paint();
        mLeftTextPaint.setAntiAlias(true);
        mLeftTextPaint.setDither(true);
        mLeftTextPaint.setColor(Color.parseColor("#838A9D"));
        mLeftTextPaint.setTextSize(DiDisplayUtil.sp2px(10));
        mLeftTextPaint.setTextAlign(Paint.Align.RIGHT);

        mBottomTextPaint = new Paint();
        mBottomTextPaint.setAntiAlias(true);
        mBottomTextPaint.setDither(true);
        mBottomTextPaint.setColor(Color.parseColor("#838A9D"));
        mBottomTextPaint.setTextSize(DiDisplayUtil.sp2px(10));
        mBottomTextPaint.setTextAlign(Paint.Align.CENTER);

        mTopTextPaint = new Paint();
        mTopTextPaint.setAntiAlias(true);
        mTopTextPaint.setDither(true);
        mTopTextPaint.setColor(Color.parseColor("#838A9D"));
        mTopTextPaint.setTextSize(DiDisplayUtil.sp2px(10));
        mTopTextPaint.setTextAlign(Paint.Align.LEFT);

        //柱状图
        mColumnPaint = new Paint();
        mColumnPaint.setAntiAlias(true);
        mColumnPaint.setDither(true);
        // Each bar is drawn as a stroked path whose left and right edges coincide, so this stroke
        // width is what gives the bar its 20dp width, centred on the column's X.
        mColumnPaint.setStrokeWidth(mColumnWidth);
        mColumnPaint.setStyle(Paint.Style.STROKE);

        //点击柱状图
        mTouchColumnPaint = new Paint();
        mTouchColumnPaint.setAntiAlias(true);
        mTouchColumnPaint.setDither(true);
        mTouchColumnPaint.setStrokeWidth(mColumnWidth);
        // Semi-transparent black, drawn over a touched bar to darken it.
        mTouchColumnPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTouchColumnPaint.setColor(Color.parseColor("#88000000"));
    }

    public void refresh(){
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLeftTextAndLine(canvas);

        // Draws only the axis when no data list was set or the list is empty.
        if(mDiChartDataList != null && 0 != mDiChartDataList.size()) {
            drawColumnAndBottomText(canvas);
            drawTouchColumn(canvas);
        }
        // Clearing the flag after every frame means the touch highlight and click callback happen
        // only in the frame drawn right after ACTION_DOWN. Later animation frames draw without
        // them.
        onTouch = false;
    }

    private float moveX,moveY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Records the touch point and redraws at once, so drawTouchColumn can hit-test
                // that point in the next onDraw.
                onTouch = true;
                moveX = event.getX();
                moveY = event.getY();
                invalidate();
                break;
            // Moves leave the recorded point unchanged.
            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_UP:
                moveX = event.getX();
                moveY = event.getY();
                // Redraws 200 ms after release. The earlier frame has already cleared onTouch, so
                // this redraw shows the bars without the highlight.
                postDelayedInvalidate();
                break;
        }
        // Returning true while onTouch is still set, before the DOWN frame has been drawn, claims
        // the gesture; otherwise the default View handling decides.
        if (onTouch) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 延迟消失
     */
    public void postDelayedInvalidate() {
        MainHandler.INSTANCE.postDelay(200, new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }
    /**
     * 触摸列
     *
     * @param canvas 画布
     */
    private void drawTouchColumn(Canvas canvas) {
        if (onTouch) {
            int paddingLeft = getPaddingStart();
            int paddingRight = getPaddingEnd();
            int paddingTop = getPaddingTop();
            int paddingBottom = getPaddingBottom();
            int viewWidth = getWidth();
            // Uses the same layout arithmetic as the other draw methods. For a 300px tall view
            // with no padding, 15px bottom text and 30px top text, perYHeight is (300-15-30-15)/8
            // = 30, the top line is at 30+15 = 45, and the bar base is 7 rows lower at 255.
            int viewHeight = getHeight();
            //每个刻度的高度
            int perYHeight = (viewHeight - mBottomTextHeight - paddingTop - paddingBottom - mTopTextHeight - mBottomTextHeight) / mMaxScale;
            //每一列的分割
            int perXWidth = ((viewWidth - paddingLeft - paddingRight - mLeftTextWidth - mLeftAndLineWidth) / mDiChartDataList.size());
            for (int i = 0; i < mDiChartDataList.size(); i++) {
                //列的中心X
                int startX = paddingLeft + mLeftTextWidth + mLeftAndLineWidth + perXWidth * i + perXWidth / 2;
                //最上面刻度线的Y
                int startY = paddingTop + mTopTextHeight + perYHeight / 2 - mLinePaintWidth / 2;
                //列的底部Y
                int stopY = startY + perYHeight * (mMaxScale - 1) - mLinePaintWidth / 2;
                // The hit box extends 20px left of the bar centre and a bar width plus 20px to its
                // right, and 20px past the top and bottom scale lines. Every bar whose box
                // contains the point is darkened and reported, so overlapping boxes can report
                // more than one item.
                if (moveX > startX - 20 && moveX < startX + mColumnWidth + 20) {
                    if (moveY > startY - 20 && moveY < stopY + 20) {
                        //按与最大值的比例计算列顶部Y
                        int stopTouchY = stopY - (int) (div(mDiChartDataList.get(i).value, getMaxValueOfDiChartDataList(), 5) * perYHeight * (mMaxScale - 1));
                        Rect rect = new Rect(startX, stopY, startX, stopTouchY);
                        RectF rectF = new RectF(rect);
                        Path path = new Path();
                        path.addRoundRect(rectF, radiusArray, Path.Direction.CCW);
                        canvas.drawPath(path, mTouchColumnPaint);
                        // The listener is called from inside onDraw, once for each touch frame
                        // that is drawn.
                        if (onItemClickListener != null) {
                            onItemClickListener.onClick(mDiChartDataList.get(i).getPattern());
                        }
                    }
                }
            }
        }
    }
    /**
     * 柱状图与底部文字
     *
     * @param canvas 画布
     */
    private void drawColumnAndBottomText(Canvas canvas) {
        // Columns split the width evenly. For a 400px wide view without padding, with 70px of
        // label width, a 10px gap and 4 items, each column is (400-70-10)/4 = 80px wide, and bar i
        // is centred at 80 + 80·i + 40.
        int paddingLeft = getPaddingStart();
        int paddingRight = getPaddingEnd();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int viewWidth = getWidth();
        // bottomStartY already subtracts the bottom text height once, so perYHeight below matches
        // the value computed in the other draw methods.
        int viewHeight = getHeight();
        //底部起点
        int bottomStartY = viewHeight - mBottomTextHeight;
        //每个刻度的高度
        int perYHeight = (bottomStartY - paddingTop - paddingBottom - mTopTextHeight - mBottomTextHeight) / mMaxScale;
        //每一列的分割
        int perXWidth = ((viewWidth - paddingLeft - paddingRight - mLeftTextWidth - mLeftAndLineWidth) / mDiChartDataList.size());
        //先画出来
        drawColumn(mIndex, perXWidth, perYHeight, paddingLeft, paddingTop, canvas);
        //底部文字
        drawBottomText(perXWidth, paddingLeft, paddingBottom, bottomStartY, canvas);
        //再从0开始
        for (int i = 0; i < mIndex; i++) {
            //列的中心X
            int startX = paddingLeft + mLeftTextWidth + mLeftAndLineWidth + perXWidth * i + perXWidth / 2;
            //最上面刻度线的Y
            int startY = paddingTop + mTopTextHeight + perYHeight / 2 - mLinePaintWidth / 2;
            //列的底部Y
            int stopY = startY + perYHeight * (mMaxScale - 1) - mLinePaintWidth / 2;
            //按与最大值的比例计算列顶部Y
            int stopDrawY = stopY - (int) (div(mDiChartDataList.get(i).value, getMaxValueOfDiChartDataList(), 5) * perYHeight * (mMaxScale - 1));
            /**柱状图填充渐变色*/
            Shader columnShader = new LinearGradient(startX, stopY, startX, stopDrawY, Color.parseColor("#00B9DC"), Color.parseColor("#98E4F2"), Shader.TileMode.MIRROR);
            // Each finished bar gets its own gradient, running from the base colour at its bottom
            // to the lighter colour at its top.
            mColumnPaint.setShader(columnShader);

            // Left and right are both startX, so the path is a vertical line from the base up to
            // the bar top, and the 20dp stroke turns it into the bar.
            Rect rect = new Rect(startX, stopY, startX, stopDrawY);
            RectF rectF = new RectF(rect);
            Path path = new Path();
            path.addRoundRect(rectF, radiusArray, Path.Direction.CCW);
            path.addRect(rectF, Path.Direction.CCW);

            canvas.drawPath(path, mColumnPaint);
        }
    }

    /**
     * 底部文字
     *
     * @param perXWidth         每一列的分割
     * @param paddingLeft       左边padding
     * @param paddingBottom     下边padding
     * @param bottomStartY      底部起点
     * @param canvas            画布
     */
    private void drawBottomText(int perXWidth, int paddingLeft, int paddingBottom, int bottomStartY, Canvas canvas) {
        //底部标题
        for (int i = 0; i < mDiChartDataList.size(); i++) {
            int titleStartX = paddingLeft + mLeftTextWidth + mLeftAndLineWidth + perXWidth * i + perXWidth / 2;
            int titleStartY = bottomStartY - paddingBottom + mBottomAndLineWidth;
            canvas.drawText(mDiChartDataList.get(i).getBottomTitle(), titleStartX, titleStartY, mBottomTextPaint);
        }
    }

    /**
     * 画柱状图
     *
     * @param index             当前下标
     * @param perXWidth         每一列的分割
     * @param perYHeight        每个刻度的高度
     * @param paddingLeft       左边padding
     * @param paddingTop        上边padding
     * @param canvas            画布
     */
    private void drawColumn(int index, int perXWidth, int perYHeight, int paddingLeft, int paddingTop, Canvas canvas) {
        //列的中心X
        int startX = paddingLeft + mLeftTextWidth + mLeftAndLineWidth + perXWidth * index + perXWidth / 2;
        //最上面刻度线的Y
        int startY = paddingTop + mTopTextHeight + perYHeight / 2 - mLinePaintWidth / 2;
        //列的底部Y
        int stopY = startY + perYHeight * (mMaxScale - 1) - mLinePaintWidth / 2;
        //按与最大值的比例计算列顶部Y
        int stopDrawY = stopY - (int) (div(mDiChartDataList.get(index).value, getMaxValueOfDiChartDataList(), 5) * perYHeight * (mMaxScale - 1));
        //控制动画用的
        int yHeight = stopY - stopDrawY;
        //控制动画用的
        double tempY = yHeight;
        // The step per frame is a fifteenth of the bar height plus one pixel. For a 150px bar the
        // step is 11, so mTempData goes 0, 11, … 132, 143. It then snaps to exactly 150, because
        // 143 is no longer below 150-11 = 139.
        double topStopTemp = div(tempY, 15, 5);
        topStopTemp++;
        if (mTempData < tempY - topStopTemp) {
            mTempData = (int) (mTempData + topStopTemp);
        } else {
            mTempData = yHeight;
        }
        /**柱状图填充渐变色*/
        Shader columnShader = new LinearGradient(startX, stopY, startX, stopY - mTempData, Color.parseColor("#00B9DC"), Color.parseColor("#98E4F2"), Shader.TileMode.MIRROR);
        mColumnPaint.setShader(columnShader);

        Rect rect = new Rect(startX, stopY, startX, stopY - mTempData);
        RectF rectF = new RectF(rect);
        Path path = new Path();
        path.addRoundRect(rectF, radiusArray, Path.Direction.CCW);
        path.addRect(rectF, Path.Direction.CCW);

        canvas.drawPath(path, mColumnPaint);
        // While the bar is still growing, another frame is posted. Once it is full, mTempData
        // resets and mIndex moves to the next item. After the last item no frame is posted, which
        // ends the animation.
        if (mTempData != yHeight) {
            postInvalidate();
        } else if (index != mDiChartDataList.size() - 1) {
            mTempData = 0;
            mIndex++;
            postInvalidate();
        }

    }

    /**
     * Divides through BigDecimals built from the decimal strings of both doubles, rounding half up
     * to scale digits. A zero divisor returns 0 instead of throwing, which keeps every bar flat
     * when the largest value is 0. A negative scale throws IllegalArgumentException.
     */
    private double div(double v1, double v2, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "scale不能小于0");
        }
        if (v2 == 0) {
            return 0;
        }
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**控制动画用的的*/
    private int mTempData = 0;
    /**控制动画用的*/
    private int mIndex = 0;

    /**
     * 左边的线和文字
     *
     * @param canvas 画布
     */
    private void  drawLeftTextAndLine(Canvas canvas) {
        int paddingLeft = getPaddingStart();
        int paddingRight = getPaddingEnd();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int viewHeight = getHeight();
        //每个刻度的高度
        int perYHeight = (viewHeight - mBottomTextHeight - paddingTop - paddingBottom - mTopTextHeight - mBottomTextHeight) / mMaxScale;
        // Labels run from 0 up to the largest value in mMaxScale-1 = 7 steps, with the step
        // rounded to one decimal. For a largest value of 70 the step is 10.0, so the labels are 0,
        // 10, … 60, and the top label is printed as the exact maximum, 70.
        int  tempMax = getMaxValueOfDiChartDataList();
        double innerValue = div(tempMax , (mMaxScale - 1), 1);
        //顶部单位
        canvas.drawText("单位：m³", paddingLeft , paddingTop + mTopTextHeight - mTopAndLineWidth, mTopTextPaint);
        for (int i = 0; i < mMaxScale; i++) {
            //刻度的值从小到大塞进去
            String tempStr = tempMax+"";
            if(i != (mMaxScale-1)){
                tempStr = (int)(innerValue * i) + "";
            }
            int tempWidth = measureTextWidth(mLeftTextPaint, tempStr);
            if(tempWidth > mLeftTextWidth){
                mLeftTextPaint.setStrokeWidth(tempWidth);
            }
            int tempX = measureTextHeight(mLeftTextPaint);
            int startX = paddingLeft + mLeftTextWidth;
            // Label i is placed (mMaxScale - i - 1) rows below the top, so label 0 sits on the
            // lowest line and the maximum on the highest. Adding a quarter of the font height
            // moves the baseline down toward the line. With right alignment, the text ends at the
            // label column's edge.
            int startY = perYHeight / 2 + mLinePaintWidth / 2 + tempX / 4 + (mMaxScale - i - 1) * perYHeight + paddingTop + mTopTextHeight;
            //文字
            canvas.drawText(tempStr, startX, startY, mLeftTextPaint);

            int lineStartX = paddingLeft + mLeftTextWidth + mLeftAndLineWidth;
            // Lines are counted from the top with the same half-row offset, so line i and label
            // mMaxScale-1-i share a height. Each line runs from past the label gap to the right
            // padding.
            int lineStartY = perYHeight / 2 + mLinePaintWidth / 2 + i * perYHeight + paddingTop + mTopTextHeight;
            int stopX = getWidth() - paddingRight;
            //线
            canvas.drawLine(lineStartX, lineStartY, stopX, lineStartY, mLinePaint);
        }
    }

    /**
     *  获得数据源里面的最大值
     * @return 最大值
     */
    private int getMaxValueOfDiChartDataList(){
        // Starts at 0, so an all-negative, empty or missing list yields 0, for which later
        // divisions return 0.
        int maxValue = 0;
        for (int i = 0; mDiChartDataList != null && i < mDiChartDataList.size(); i++) {
            int tempValue = mDiChartDataList.get(i).getValue();
            if(tempValue > maxValue ){
                maxValue = tempValue;
            }
        }

        return maxValue;
    }

    /**
     * 计算文字高度
     */
    private int measureTextHeight(Paint paint) {
        // The height spans the font's top and bottom metrics, so it depends on the font rather
        // than on any particular string.
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        return fontMetrics.bottom - fontMetrics.top;
    }

    /**
     * 计算文字宽度
     */
    private int measureTextWidth(Paint paint, String str) {
        // The measured width in pixels, truncated to an int.
        return (int) paint.measureText(str);
    }

    /**
     * Set through setOnItemClickListener; if it stays null, touches only darken the bar.
     */
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener{
        /**
         * 点击
         * @param patter 公制数值
         */
        void onClick(String patter);
    }
}
