/*
 * Animates white dots that drift inward toward a circle of radius mOvalRadius around the view
 * centre, fading as they approach it. startAnimator builds the dot array and an endlessly
 * repeating animator. On each frame its listener moves every dot, recomputes its alpha,
 * re-randomizes any dot that has crossed the circle and then invalidates. onDraw paints the array
 * only while isClearDot is false. onSizeChanged records the centre and rebuilds the array, so dots
 * created before layout are replaced once the size is known.
 */
package com.pelsavio.xfj.ui.view.Oval;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Random;

import org.ralvanix.di.library.util.DiDisplayUtil;

public class DotView extends View {
    private int mDotCount = 20;
    private AnimatorSet mAnimatorSet;
    private Paint mDotPaint;
    private int mCenterX;
    private int mCenterY;

    /**
     * Sized from the default count; initDotParams replaces it with an array of mDotCount dots
     * whenever the animator is built or the size changes.
     */
    private Dot[] mDotArray = new Dot[mDotCount];
    private int mOvalRadius = DiDisplayUtil.dp2px(110);
    private final Random mRandom = new Random();
    /**
     * Starts true, so nothing is drawn until setIsClearDot(false) is called, even while the
     * animator runs.
     */
    private boolean isClearDot = true;

    public DotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DotView(Context context) {
        this(context, null);
    }

    public DotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initIonAnimator() {
        // Guards the two divisions by mDotCount below; with 20 dots the animator repeats every 500
        // ms.
        if (mDotCount == 0) {
            mDotCount = 1;
        }
        initDotParams();
        ValueAnimator rotateAnimator = new ValueAnimator();
        rotateAnimator.setInterpolator(new LinearInterpolator());
        // The listener never reads the animated value, so dots move by velocity once per frame;
        // the duration only sets how often the animation restarts.
        rotateAnimator.setDuration(10000 / mDotCount);
        rotateAnimator.setIntValues(0, 10000 / mDotCount);
        rotateAnimator.addUpdateListener(animation -> {
            for (int i = 0; i < mDotCount; i++) {
                Dot dot = mDotArray[i];
                dot.distance -= dot.velocity;
                // Alpha falls linearly from baseAlpha at the spawn distance to 0 at the circle;
                // e.g. baseAlpha 250, baseDistance 310, radius 110 and distance 210 give 250 × 100
                // / 200 = 125. The denominator is at least 10 because spawn distances start at
                // mOvalRadius + 10.
                dot.alpha = (int) (dot.baseAlpha * ((double) (dot.distance - mOvalRadius) / (dot.baseDistance - mOvalRadius)));
                if (dot.distance < mOvalRadius) {
                    randomDot(dot);
                }
            }
            invalidate();
        });
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(rotateAnimator);
    }

    private void init() {
        mDotPaint = new Paint();
        mDotPaint.setStyle(Paint.Style.FILL);
        mDotPaint.setAntiAlias(true);
        mDotPaint.setAlpha(255);
        mDotPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isClearDot) {
            drawIonArray(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Must be set before initDotParams, which passes the centre to each new Dot.
        mCenterX = w / 2;
        mCenterY = h / 2;
        initDotParams();
    }

    private void drawIonArray(Canvas canvas) {
        for (int i = 0; i < mDotCount; i++) {
            Dot dot = mDotArray[i];
            mDotPaint.setAlpha(dot.alpha);
            canvas.drawCircle(dot.getCenterX(), dot.getCenterY(), dot.radius, mDotPaint);
        }
    }

    private void randomDot(Dot dot) {
        int width = getWidth();
        int height = getHeight();
        int offset = 10;
        int minDistance = mOvalRadius + offset;
        int alpha = mRandom.nextInt(205) + 200;
        double angle = Math.toRadians(mRandom.nextInt(360));
        // Half the view diagonal minus the minimum distance; e.g. a 1080 × 1920 view has a half
        // diagonal of about 1101 px, so with a 330 px radius (minDistance 340) distances fall in
        // 340..1100.
        int maxDistance = (int) Math.sqrt(width / 2.0 * width / 2.0 + height / 2.0 * height / 2) - minDistance;
        // Before layout the width and height are 0, so the bound is kept at 1 and every dot spawns
        // at minDistance.
        int distance = mRandom.nextInt(maxDistance <= 0 ? 1 : maxDistance) + minDistance;
        int velocity = mRandom.nextInt(2) + 2;
        int maxRadius = DiDisplayUtil.dp2px(4);
        int minRadius = 3;
        // nextInt needs a positive bound, so this relies on dp2px(4) being greater than 3; the
        // radius falls in 3..maxRadius-1.
        int radius = mRandom.nextInt(maxRadius - minRadius) + minRadius;
        dot.setAlpha(alpha);
        dot.setBaseAlpha(alpha);
        dot.setAngle(angle);
        dot.setDistance(distance);
        dot.setBaseDistance(distance);
        dot.setVelocity(velocity);
        dot.setRadius(radius);
    }

    private void initDotParams() {

        mDotArray = new Dot[mDotCount];
        for (int i = 0; i < mDotCount; i++) {
            Dot dot = new Dot(mCenterY, mCenterX);
            randomDot(dot);
            mDotArray[i] = dot;
        }
    }

    public void stopAnimator() {
        if (mAnimatorSet == null) {
            return;
        }
        if (mAnimatorSet.isStarted()) {
            mAnimatorSet.cancel();
        }
    }

    public void startAnimator(int dotCount) {
        // Each start cancels the running set, applies the new count and builds a fresh dot array
        // and animator set.
        stopAnimator();
        mDotCount = dotCount;
        initIonAnimator();
        if (mAnimatorSet.isStarted()) {
            mAnimatorSet.cancel();
        }
        mAnimatorSet.start();
    }

    public boolean isStartAnimator() {
        if (mAnimatorSet == null) {
            return false;
        }
        return mAnimatorSet.isStarted();
    }

    public void setIsClearDot(boolean clearDot) {
        isClearDot = clearDot;
        invalidate();
    }
}
