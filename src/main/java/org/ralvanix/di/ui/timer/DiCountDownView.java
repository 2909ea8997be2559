/*
 * Draws a circular countdown: a full track ring, a gradient progress arc on top of it, and the
 * remaining time as mm:ss centred inside. startCountDown builds a linear ValueAnimator that runs
 * from 0 to mCountdownTime over that many seconds. Each update turns elapsed seconds into an arc
 * angle in mCurrentProgress and redraws, and onDraw turns the same angle back into remaining
 * seconds. start, pause, resume, cancel and stopCountDown all act on the animator made by
 * startCountDown, so that method must run first, and each of them reports to the optional
 * listener.
 */
package org.ralvanix.di.ui.timer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.ralvanix.di.library.util.MainHandler;
import org.ralvanix.di.ui.R;

public class DiCountDownView extends View {
    private RectF mRectF;
    private int mStartAngle = -90;
    private int mSweepAngle = 360;
    private int[] arcColors = new int[]{Color.parseColor("#7AE9FA"), Color.parseColor("#00B9D7")};
    private Paint mProgressDefaultPaint;
    private Paint mProgressPaint;
    private float mProgressWidth;
    private int mProgressDefaultColor;
    private int mProgressColor;
    private Paint mTextPaint;
    private int mProgressTextSize;
    private int mProgressTextColor;
    private ValueAnimator valueAnimator;
    private int mCountdownTime;
    /**
     * Arc length in degrees, from 0 up to mSweepAngle; the remaining-time text and every listener
     * callback are derived from it rather than stored separately.
     */
    private float mCurrentProgress;
    private int width;
    private int height;
    /**
     * Set by stopCountDown so that animator updates no longer overwrite mCurrentProgress; cleared
     * again by startCountDown.
     */
    private boolean isStopInvalidate = false;

    private OnCountDownFinishListener mListener;

    public DiCountDownView(Context context) {
        this(context, null);
    }

    public DiCountDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiCountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DiCountDownView);
        mProgressColor = array.getColor(R.styleable.DiCountDownView_progress_color, context.getResources().getColor(R.color.color_9b9));
        mProgressDefaultColor = array.getColor(R.styleable.DiCountDownView_progress_default_color, Color.GRAY);
        // Read as a plain float, not a dimension, so the value is used as raw pixels for the
        // stroke width and the ring's inset.
        mProgressWidth = array.getFloat(R.styleable.DiCountDownView_progress_width, 40);
        mProgressTextSize = array.getDimensionPixelSize(R.styleable.DiCountDownView_progress_text_size, 40);
        mProgressTextColor = array.getColor(R.styleable.DiCountDownView_progress_text_color, context.getResources().getColor(R.color.color_9b9));
        mCountdownTime = array.getInteger(R.styleable.DiCountDownView_count_down_time, 120);
        mStartAngle = array.getInteger(R.styleable.DiCountDownView_start_angle, -90);
        mSweepAngle = array.getInteger(R.styleable.DiCountDownView_sweep_angle, 360);
        array.recycle();
        init();
    }

    private void init() {
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setAntiAlias(true);//设置抗锯齿
        mProgressPaint.setColor(mProgressColor);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);//设置画笔形状，样式为圆形
        mProgressPaint.setStyle(Paint.Style.STROKE);//设置画笔类型，样式为空心
        // The progress stroke is 25 px narrower than the track stroke, so the coloured arc sits
        // inside the track ring.
        mProgressPaint.setStrokeWidth(mProgressWidth - 25);//设置画笔宽度
        mProgressDefaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressDefaultPaint.setAntiAlias(true);
        mProgressDefaultPaint.setColor(mProgressDefaultColor);
        mProgressDefaultPaint.setStyle(Paint.Style.STROKE);
        mProgressDefaultPaint.setStrokeWidth(mProgressWidth);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);//抗锯齿
        mTextPaint.setTextAlign(Paint.Align.CENTER);//设置字体居中，文字的x值就是水平居中时的x值
        mTextPaint.setTextSize(mProgressTextSize);//设置字体尺寸
        mTextPaint.setColor(mProgressTextColor);//设置字体颜色
    }

    /**
     * Read by onDraw on the next redraw, but used for the animator's length only on the next
     * startCountDown; a running animator keeps its old duration.
     */
    public void setCountdownTime(int time) {
        mCountdownTime = time;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // Strokes are centred on the path, so insetting the oval by half the track width keeps the
        // widest stroke inside the view's bounds.
        mRectF = new RectF(mProgressWidth / 2, mProgressWidth / 2, width - mProgressWidth / 2, height - mProgressWidth / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The gradient is rebuilt on every frame, centred at the top middle of the view, and only
        // the progress paint gets it.
        SweepGradient sweepGradient = new SweepGradient(width / 2, 0, arcColors, new float[]{0, 1});
        mProgressPaint.setShader(sweepGradient);
        // The track is always a full circle from the start angle; the progress arc is then drawn
        // over it from the same angle for mCurrentProgress degrees.
        canvas.drawArc(mRectF, mStartAngle, 360, false, mProgressDefaultPaint);
        canvas.drawArc(mRectF, mStartAngle, mCurrentProgress, false, mProgressPaint);
        // Converts the arc back to seconds left: with 120 s and a 360 degree sweep, an arc of 90
        // degrees gives 120 - (int)(90 / 360 * 120) = 90, shown as 01:30.
        int downTime = mCountdownTime - (int) (mCurrentProgress / mSweepAngle * mCountdownTime);
        String time = getFormatTime(downTime * 1000);
        Paint.FontMetricsInt fontMetrics = mTextPaint.getFontMetricsInt();
        // Font metric top is negative and bottom positive, so subtracting both and halving puts
        // the glyph box midway between the oval's top and bottom.
        int baseline = (int) ((mRectF.bottom + mRectF.top - fontMetrics.bottom - fontMetrics.top) / 2);
        canvas.drawText(time, mRectF.centerX(), baseline, mTextPaint);
    }

    //字符串格式：分:秒
    private String getFormatTime(int time) {
        // Formats the milliseconds as a GMT time of day, so no zone offset is added; only
        // minutes-of-hour and seconds are shown, so 3661 s reads 01:01.
        SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return format.format(time);
    }

    /**
     * 获取属性动画
     */
    private ValueAnimator getValueAnimator(long time) {
        // Runs from 0 to the countdown length over that many seconds, so with the linear
        // interpolator the animated value is the elapsed seconds.
        ValueAnimator animator = ValueAnimator.ofFloat(0, time);
        animator.setDuration(time * 1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(0);
        return animator;
    }

    public void stopCountDown() {
        // end() jumps the animator to its final value and fires onAnimationEnd, which reports
        // countDownFinished because no cancel happened. The flag is set only after end(), so that
        // final update still fills the arc; after the delay passed to MainHandler the arc is set
        // to 260 degrees and redrawn.
        valueAnimator.end();
        isStopInvalidate = true;
        MainHandler.INSTANCE.postDelay(100, new Runnable() {
            @Override
            public void run() {
                mCurrentProgress = 260;
                invalidate();
            }
        });
    }

    /**
     * 启动倒计时
     */
    public void startCountDown() {
        // The view stays unclickable while counting and becomes clickable again in onAnimationEnd.
        setClickable(false);
        isStopInvalidate = false;
        // A new animator is built on each call, so later pause, resume and cancel calls act only
        // on the latest run.
        valueAnimator = getValueAnimator(mCountdownTime);
        valueAnimator.addUpdateListener(animation -> {
            if (!isStopInvalidate) {
                float value = (float) animation.getAnimatedValue();
                // Elapsed fraction times the sweep: at 30 of 120 s with a 360 degree sweep the arc
                // is 90 degrees.
                mCurrentProgress = mSweepAngle * (value / mCountdownTime);
                invalidate();
            }
        });
        start();
        // Each run gets its own listener whose canceled flag starts false, so a run reports as
        // finished unless cancel set the flag before the end.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (mListener != null) {
                    if (canceled)
                        mListener.countDownCancel();
                    else
                        mListener.countDownFinished();
                }
                setClickable(true);
            }

            @Override
            public void onAnimationPause(Animator animation) {
                super.onAnimationPause(animation);
            }

            @Override
            public void onAnimationResume(Animator animation) {
                super.onAnimationResume(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                canceled = false;
            }
        });
    }

    public void start() {
        valueAnimator.start();
        if (mListener != null) {
            // Remaining seconds use the same formula as onDraw, applied to the arc as it stands at
            // this moment.
            int downTime = mCountdownTime - (int) (mCurrentProgress / mSweepAngle * mCountdownTime);
            mListener.countDownStart(downTime);
        }
    }

    public void pause() {
        // valueAnimator exists only after startCountDown; the reported seconds come from the arc
        // as last updated.
        valueAnimator.pause();
        if (mListener != null) {
            int downTime = mCountdownTime - (int) (mCurrentProgress / mSweepAngle * mCountdownTime);
            mListener.countDownPause(downTime);
        }
    }

    public void resume() {
        // Reports the seconds left from the arc frozen during the pause, which is the point the
        // countdown continues from.
        valueAnimator.resume();
        if (mListener != null) {
            int downTime = mCountdownTime - (int) (mCurrentProgress / mSweepAngle * mCountdownTime);
            mListener.countDownResume(downTime);
        }
    }

    /**
     * cancel() still triggers onAnimationEnd, which reports countDownCancel instead of
     * countDownFinished.
     */
    public void cancel() {
        valueAnimator.cancel();
    }


    public void setAddCountDownListener(OnCountDownFinishListener listener) {
        this.mListener = listener;
    }

    public interface OnCountDownFinishListener {
        void countDownFinished();

        void countDownStart(int downTime);

        void countDownPause(int downTime);

        void countDownResume(int downTime);

        void countDownCancel();
    }
}
