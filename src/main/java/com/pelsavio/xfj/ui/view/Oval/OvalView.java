/*
 * Draws a fan of identical white circle outlines around the view centre, each turned further than
 * the last, then spins and pulses them. startAnimator sets the ring count from the duration and
 * rebuilds the rings if the count changed. It then plays a rotation animator together with a width
 * animator that narrows every ring and widens it back. onSizeChanged recomputes the centre and
 * radius and rebuilds the rings. onDraw rotates the canvas by the current angle before painting
 * each ring with its own alpha.
 */
package com.pelsavio.xfj.ui.view.Oval;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import org.ralvanix.di.library.util.DiDisplayUtil;

public class OvalView extends View {
    private int mOvalCount = 30;
    private AnimatorSet mAnimatorSet;
    private Paint mOvalPaint;
    private float mRotateAngle;

    /**
     * Starts empty, so the length check in initOvalAnimator builds the rings on the first start.
     */
    private Oval[] mOvalArray = new Oval[0];
    private int mOvalRadius = DiDisplayUtil.dp2px(200);
    private float mCircleRatio = 2.0f;
    private int mCenterX;
    private int mCenterY;

    public OvalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The ratio multiplies the radius to give each ring's side; the default of 2 gives a full
     * diameter. It is only stored here, so rings already built keep their size until onSizeChanged
     * or a change of ring count rebuilds them.
     */
    public void setCircleRatio(float circleRatio) {
        mCircleRatio = circleRatio;
    }

    public OvalView(Context context) {
        this(context, null);
    }

    public OvalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initOvalAnimator(int time) {
        ValueAnimator rotateAnimator = new ValueAnimator();
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setDuration(time);
        // One full turn every time milliseconds, restarting at 0 after each turn.
        rotateAnimator.setFloatValues(0, 360);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRotateAngle = (float) animation.getAnimatedValue();
                OvalView.this.invalidate();
            }
        });
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);

        // A zero duration selects a single static ring; any other duration uses 30.
        if (time == 0) {
            mOvalCount = 1;
        } else {
            mOvalCount = 30;
        }
        if (mOvalArray.length != mOvalCount) {
            initOvalParams(mCenterX, mCenterY);
        }

        ValueAnimator ovalAnimator = new ValueAnimator();
        ovalAnimator.setInterpolator(new LinearInterpolator());
        ovalAnimator.setDuration(time);
        // Runs 0..30..0 in REVERSE mode, so each ring narrows by up to 60 px, 30 on each side,
        // then widens back; the height is not changed.
        ovalAnimator.setIntValues(0, 30);
        ovalAnimator.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();

            if (mOvalCount == 1) {
                // With a single ring no pulse is applied, and its bounds are held at the starting
                // size.
                if (mOvalArray.length > 0) {
                    Oval oval = mOvalArray[0];
                    oval.mRectF.set(oval.mOriginalRectF.left,
                            oval.mOriginalRectF.top,
                            oval.mOriginalRectF.right,
                            oval.mOriginalRectF.bottom);
                }
            } else {
                // Skips the pulse if the array was built for a different count.
                if (mOvalArray.length == mOvalCount) {
                    for (int i = 0; i < mOvalCount; i++) {
                        Oval oval = mOvalArray[i];
                        oval.mRectF.set(oval.mOriginalRectF.left + animatedValue,
                                oval.mOriginalRectF.top,
                                oval.mOriginalRectF.right - animatedValue,
                                oval.mOriginalRectF.bottom);
                    }
                }
            }
            invalidate();
        });
        ovalAnimator.setRepeatMode(ValueAnimator.REVERSE);
        ovalAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(rotateAnimator, ovalAnimator);
    }

    private void init() {
        mOvalPaint = new Paint();
        mOvalPaint.setColor(Color.WHITE);
        mOvalPaint.setAntiAlias(true);
        mOvalPaint.setStrokeWidth(3);
        mOvalPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawOvalArray(canvas);
    }

    private void drawOvalArray(Canvas canvas) {
        // The base rotation comes from the rotation animator. Each ring then adds 360 / mOvalCount
        // more, and integer division gives 12° for 30 rings, so the rings fan out evenly over a
        // full turn.
        canvas.rotate(mRotateAngle, mCenterX, mCenterY);
        // Relies on mOvalArray holding at least mOvalCount entries; the array is sized from the
        // count when the count changes and when onSizeChanged runs.
        for (int i = mOvalCount - 1; i >= 0; i--) {
            // Walking from the last index down paints index 0, the most opaque ring, last, so it
            // sits on top.
            Oval oval = mOvalArray[i];
            mOvalPaint.setAlpha(oval.mAlpha);
            canvas.rotate(360 / mOvalCount, mCenterX, mCenterY);
            canvas.drawOval(oval.mRectF, mOvalPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mCenterX = w / 2;
        mCenterY = h / 2;
        int offset = 15;
        // The rings are inset 15 dp from the shorter half of the view; e.g. a 1080 × 1920 view at
        // density 3 gives a centre of 540, 960 and a radius of 540 − 45 = 495.
        mOvalRadius = Math.min(mCenterX, mCenterY) - DiDisplayUtil.dp2px(offset);
        initOvalParams(mCenterX, mCenterY);
    }

    private void initOvalParams(int x, int y) {
        mOvalArray = new Oval[mOvalCount];
        // Width and height are equal, so each ring starts as a circle; with ratio 2 and radius 495
        // the side is 990 and the rectangle spans 45..1035 horizontally.
        float vWidth = mOvalRadius * mCircleRatio;
        float vHeight = mOvalRadius * mCircleRatio;
        int alpha = 255;
        for (int i = 0; i < mOvalCount; i++) {
            RectF rectf = new RectF(x - vWidth / 2, y - vHeight / 2, x + vWidth / 2, y + vHeight / 2);
            // Alpha starts at 235 for the first ring and drops by 20 per ring to the floor of 20,
            // which every ring from index 11 on gets.
            alpha -= 20;
            if (alpha < 20) {
                alpha = 20;
            }
            mOvalArray[i] = new Oval(rectf, 0, alpha);
        }
    }

    /**
     * Does nothing if called before startAnimator, since mAnimatorSet is only created there.
     */
    public void stopAnimator() {
        if (mAnimatorSet != null && mAnimatorSet.isStarted()) {
            mAnimatorSet.cancel();
        }
    }

    public void startAnimator(int time) {
        // Cancels a running set before initOvalAnimator replaces it with a new one built for the
        // given time.
        if (mAnimatorSet != null && mAnimatorSet.isStarted()) {
            mAnimatorSet.cancel();
        }
        initOvalAnimator(time);
        mAnimatorSet.start();
    }

    public boolean isStartAnimator() {
        if (mAnimatorSet == null) {
            return false;
        }
        return mAnimatorSet.isStarted();
    }
}
