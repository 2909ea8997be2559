/*
 * A circular dial view. It draws a background ring, a gradient arc clockwise from the top in
 * proportion to progress/max, a start dot at the top, a thumb drawable at the arc's end, and the
 * progress number above a "小时" label. onSizeChanged derives the centre, radius and accepted touch
 * band, and all drawing and hit tests depend on these values. A press inside the band starts a
 * drag, and each touch position is turned into an integer step by updateArc, which notifies the
 * listener and redraws. Release sends an end notification. setProgress and setMax change the
 * values from code.
 */
package com.pelsavio.xfj.device.control.kt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelsavio.xfj.R;

import org.ralvanix.di.library.util.DiDisplayUtil;

public class CirqueProgressControlView extends View {

    // 背景圆环颜色
    private int circleBgColor = Color.parseColor("#3086a5b6");

    // 内圆环颜色
    private int circleProgressColor = Color.parseColor("#00B9D7");

    // 背景圆环宽度
    private float circleBgWidth = DiDisplayUtil.dp2px(24);

    // 内圆环宽度
    private float circleProgressWidth = DiDisplayUtil.dp2px(20);

    // 内圆环前景色（渐变起始色）
    private int circleStartColor = Color.parseColor("#7AE9FA");

    // 内圆环前景色（渐变结束色）
    private int circleEndColor = Color.parseColor("#00B9D7");

    // 最大进度
    private int max = 11;

    // 中间文字的颜色
    private int textColor = Color.parseColor("#3E4157");

    // 中间进度数字的字体大小
    private float textSize = DiDisplayUtil.sp2px(42);

    // 半径
    private int radius;

    // 点的大小
    private float pointRadius = DiDisplayUtil.dp2px(5);

    // 起始圆点的线宽
    private float pointWidth = DiDisplayUtil.dp2px(10);

    // 圆弧的中心x坐标
    private int centerX;

    // 圆弧的中心y坐标
    private int centerY;

    // 当前进度
    private int progress;

    /**
     * Set only when a press lands inside the ring band. It picks the pressed thumb drawable and
     * lets MOVE events keep updating progress until UP.
     */
    private boolean downOnArc = false;

    /**
     * Both thumb drawables come from the same resource, so the pressed and normal thumbs look the
     * same.
     */
    private Drawable mDragDrawable;
    private Drawable mDragPressDrawable;

    /**
     * Half the thumb's height. It keeps the thumb inside the view at the ring edge and sets the
     * width of the touch band.
     */
    private int paddingOuterThumb;
    private int maxValidateTouchArcRadius;
    private int minValidateTouchArcRadius;

    private Paint circleProgressPaint;
    private Paint circleBgPaint;
    private Paint textPaint;

    public CirqueProgressControlView(Context context) {
        this(context, null);
    }

    public CirqueProgressControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirqueProgressControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 初始化图片等资源
        mDragDrawable = getResources().getDrawable(R.drawable.ic_timer_start);
        int halfHeight = mDragDrawable.getIntrinsicHeight() / 2;
        int halfWidth = mDragDrawable.getIntrinsicWidth() / 2;
        // Bounds are centred on the origin, so drawing after translate centres the thumb on the
        // arc point.
        mDragDrawable.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);

        mDragPressDrawable = getResources().getDrawable(R.drawable.ic_timer_start);
        int halfHeightPress = mDragPressDrawable.getIntrinsicHeight() / 2;
        int halfWidthPress = mDragPressDrawable.getIntrinsicWidth() / 2;
        mDragPressDrawable.setBounds(-halfWidthPress, -halfHeightPress, halfWidthPress, halfHeightPress);

        paddingOuterThumb = halfHeightPress;

        // Its stroke width, shader and style are set during each draw, because the arc and the
        // start dot share it with different widths.
        circleProgressPaint = new Paint();

        circleBgPaint = new Paint();
        circleBgPaint.setColor(circleBgColor);
        circleBgPaint.setStyle(Paint.Style.STROKE);
        circleBgPaint.setStrokeWidth(circleBgWidth);
        circleBgPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setStrokeWidth(0);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
    }

    @Override
    public void onDraw(Canvas canvas) {
        //绘制圆背景
        canvas.drawCircle(centerX, centerY, radius, circleBgPaint);
        //绘制文字
        drawCenterText(canvas);
        //绘制圆轨迹
        drawProgressCircle(canvas);

        //绘制圆点与thumb
        drawThumbAndPoint(canvas);

        // Pairs with the save in drawThumbAndPoint, which leaves the canvas translated. That is
        // why the thumb is drawn last.
        canvas.restore();
    }

    /**
     * 绘制中间进度圈
     */
    private void drawProgressCircle(Canvas canvas) {
        // 设置画笔宽度
        circleProgressPaint.setStrokeWidth(circleProgressWidth);

        //计算渐变器
        SweepGradient sweepGradient = new SweepGradient(centerX, centerY, circleStartColor,circleEndColor);

        //设置渐变
        circleProgressPaint.setShader(sweepGradient);
        //设置渐变画布旋转
        Matrix matrix = new Matrix();
        // The sweep gradient starts at the positive x axis. Rotating it 260° clockwise moves its
        // seam to 10° before the arc's start at the top (270°).
        matrix.setRotate(260,centerX,centerY);
        sweepGradient.setLocalMatrix(matrix);

        //绘制弧
        RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        circleProgressPaint.setStyle(Paint.Style.STROKE);
        // The sweep uses integer division. Example: progress 3 with max 11 gives 1080/11 = 98°.
        // This relies on max being nonzero.
        canvas.drawArc(oval, 270, progress * 360 / max, false, circleProgressPaint);  //根据进度画圆弧
    }

    private void drawThumbAndPoint(Canvas canvas) {

        // 设置渐变圆点宽度
        circleProgressPaint.setStrokeWidth(pointWidth);
        //开始原点
        PointF originPoint = ChartUtils.calcArcEndPointXY(centerX, centerY, radius, 0, 270);
        canvas.drawCircle(originPoint.x,originPoint.y,pointRadius,circleProgressPaint);
        //绘制thumb
        PointF pointXY = ChartUtils.calcArcEndPointXY(centerX, centerY, radius, progress * 360 / max, 270);
        canvas.save();
        canvas.translate(pointXY.x, pointXY.y);
        if (downOnArc) {
            mDragPressDrawable.draw(canvas);
        } else {
            mDragDrawable.draw(canvas);
        }
    }

    private void drawCenterText(Canvas canvas) {
        String text = getTimeText(progress);
        //圆中间的进度数字，先测量字体大小，需要居中显示
        textPaint.setTextSize(textSize);
        float textWidth = textPaint.measureText(text);
        // Both strings are centred horizontally by their measured width. The number sits 15dp
        // above and the label 15dp below the point centerY + textSize/2.
        canvas.drawText(text, centerX - textWidth / 2, centerY + textSize / 2  -DiDisplayUtil.dp2px(15), textPaint);

        textPaint.setTextSize(DiDisplayUtil.sp2px(16));
        String temText = "小时";
        float temWidth = textPaint.measureText(temText);
        canvas.drawText("小时", centerX - temWidth / 2, centerY + textSize / 2 + DiDisplayUtil.dp2px(15), textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                //判断落点是否落在控件上面
                if (isTouchArc(x, y)) {
                    downOnArc = true;
                    updateArc(x, y);
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (downOnArc) {
                    updateArc(x, y);
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                // Every UP clears the press state and reports the end, even when the press never
                // landed on the ring.
                downOnArc = false;
                invalidate();

                if (changeListener != null) {
                    changeListener.onProgressChangeEnd(max, progress);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // 圆心的x坐标为控件宽度的1/2
        centerX = w / 2;
        // 圆心的y坐标为控件高度的1/2
        centerY = h / 2;

        // 半径为宽高一半的较小值减去背景圆宽度的一半和thumb的留白
        radius = (int) (Math.min(centerX, centerY) - circleBgWidth / 2 - paddingOuterThumb);

        minValidateTouchArcRadius = (int) (radius - 1.5f*paddingOuterThumb);
        maxValidateTouchArcRadius = (int) (radius + 1.5f*paddingOuterThumb);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void updateArc(int x, int y) {
        // Angles are measured from the view centre, the same point as centerX and centerY.
        // Example: a touch straight to the right gives atan2 = 0, then 0.5, so progress =
        // round(2.75) = 3. A touch straight below gives 1.0, so progress = round(5.5) = 6.
        int dx = x - getWidth() / 2;
        int dy = y - getHeight() / 2;
        // 以顶部为起点的角度，归一化到 [0, 2) 个π
        double point = ((Math.atan2(dy, dx) / Math.PI + 2) % 2 + 0.5) % 2;
        // Rounds to the nearest step, so just left of the top reads max and just right of it
        // reads 0.
        progress = (int) Math.round(point * max / 2);

        // Called on every DOWN and MOVE inside a drag, even if the step did not change.
        if (changeListener != null) {
            changeListener.onProgressChange(max, progress);
        }
        invalidate();
    }

    private boolean isTouchArc(int x, int y) {
        double touchRadius = getTouchRadius(x, y);
        // Both ends of the band are inclusive.
        return touchRadius >= minValidateTouchArcRadius && touchRadius <= maxValidateTouchArcRadius;
    }

    private double getTouchRadius(int x, int y) {
        int dx = x - getWidth() / 2;
        int dy = y - getHeight() / 2;
        return Math.hypot(dx, dy);
    }

    private String getTimeText(int progress) {
        return progress + "";
    }

    /**
     * 获取最大进度.需要同步
     */
    public synchronized int getMax() {
        return max;
    }

    /**
     * 设置最大进度，此为线程安全控件，由于考虑多线程的问题，需要同步
     */
    public synchronized void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    /**
     * 获取进度.需要同步
     */
    public synchronized int getProgress() {
        return progress;
    }

    /**
     * 设置进度，此为线程安全控件，由于考虑多线程的问题，需要同步
     * 刷新界面调用postInvalidate()能在非UI线程刷新
     */
    public synchronized void setProgress(int progress) {
        // Negative values throw. Values above max are clamped, so 15 with max 11 becomes 11, and
        // the assignment then always runs. postInvalidate lets this be called off the UI thread.
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            postInvalidate();
        }
    }

    /**
     * May be null. Both callbacks are guarded.
     */
    private OnProgressChangeListener changeListener;

    public void setChangeListener(OnProgressChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * onProgressChange fires for each touch update during a drag, and onProgressChangeEnd fires on
     * every ACTION_UP.
     */
    public interface OnProgressChangeListener {
        void onProgressChange(int max, int progress);

        void onProgressChangeEnd(int max, int progress);
    }
}
