/*
 * Animates 15 small bitmap particles that rise up the view, dimming as they go, and respawn at a
 * random spot once they pass the top edge. startAnimator builds the particle array and an
 * endlessly repeating animator. On each frame its listener moves and fades every particle and then
 * invalidates. onDraw paints the particles only while isClearIon is false. The two particle images
 * are decoded and scaled to 10 dp on the first draw, and each particle's isJust flag picks which
 * one it shows.
 */
package com.pelsavio.xfj.ui.view.Oval;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.pelsavio.xfj.R;

import java.util.Random;

import org.ralvanix.di.library.util.DiDisplayUtil;

public class IonView extends View {
    private final int mIonCount = 15;
    private AnimatorSet mAnimatorSet;
    private Paint mIonPaint;
    private Bitmap bitmapIon1;
    private Bitmap bitmapIon2;


    private Ion[] mIonArray = new Ion[mIonCount];
    private final Random mRandom = new Random();
    /**
     * Starts true, so nothing is drawn until setIsClearIon(false), even while the animator runs.
     */
    private boolean isClearIon = true;

    public IonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public IonView(Context context) {
        this(context, null);
    }

    public IonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

   private void initIonAnimator() {
        initIonParams();
        ValueAnimator rotateAnimator = new ValueAnimator();
        rotateAnimator.setInterpolator(new LinearInterpolator());
        // The listener ignores the animated value, so particles move velocity pixels per frame;
        // the 10 s duration only sets when the animation restarts.
        rotateAnimator.setDuration(10000);
        rotateAnimator.setIntValues(0, 10000);
        rotateAnimator.addUpdateListener(animation -> {
            for (int i = 0; i < mIonCount; i++) {
                Ion ion = mIonArray[i];
                ion.baseY -= ion.velocity;
                // The fade step is velocity divided by (baseY / alpha × 2 + 1), so it grows as a
                // particle nears the top and baseY shrinks relative to alpha.
                ion.alpha -= ion.velocity / (ion.baseY / ion.alpha * 2 + 1);
                // The floor of 50 keeps particles faintly visible and keeps alpha, a divisor on
                // the line above, from reaching zero.
                if (ion.alpha < 50) {
                    ion.alpha = 50;
                }
                if (ion.baseY < 0) {
                    //销毁的小球初始化重新开始运动
                    randomIon(ion);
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
        mIonPaint = new Paint();
        mIonPaint.setStyle(Paint.Style.STROKE);
        mIonPaint.setAntiAlias(true);
        mIonPaint.setAlpha(255);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isClearIon) {
            drawIonArray(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-randomizes every particle with the real size; the running listener reads mIonArray on
        // each frame, so it picks up the new array.
        initIonParams();
    }

    /**
     * The first call decodes and scales both images and caches them in the fields; later calls
     * only choose between them, with true giving ic_ion_1.
     */
    private Bitmap getBitmap(boolean b) {
        if (bitmapIon1 == null) {
            Bitmap bitmapIon1 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ion_1);
            this.bitmapIon1 = setBitmapSize(bitmapIon1, DiDisplayUtil.dp2px(10), DiDisplayUtil.dp2px(10));
        }
        if (bitmapIon2 == null) {
            Bitmap bitmapIon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ion_2);
            this.bitmapIon2 = setBitmapSize(bitmapIon2, DiDisplayUtil.dp2px(10), DiDisplayUtil.dp2px(10));
        }
       return  b?bitmapIon1:bitmapIon2;
    }

    private void drawIonArray(Canvas canvas) {
        for (int i = 0; i < mIonCount; i++) {
            Ion ion = mIonArray[i];
            mIonPaint.setAlpha(ion.alpha);
            canvas.drawBitmap(getBitmap(ion.isJust), ion.baseX, ion.baseY, mIonPaint);
        }
    }

    /**
     * Scales src to exactly dstWidth × dstHeight through a matrix with filtering, so the aspect
     * ratio is not kept; e.g. a 40 × 40 source scaled to 30 × 30 uses factors of 0.75.
     */
    public  Bitmap setBitmapSize(Bitmap src, int dstWidth,int dstHeight) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) dstWidth) / srcWidth;
        float scaleHeight = ((float) dstHeight) / srcHeight;
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);
    }

    private void randomIon(Ion ion) {
        int width = getWidth();
        int height = getHeight();
        int offset = 10;

        // Alpha is 200..254.
        int alpha = mRandom.nextInt(55) + 200;
        // Keeps x within offset..width-2*offset; the bound is kept at least 1 so a view 30 px wide
        // or less, which includes before layout, when the width is 0, still gets a position.
        int baseX = mRandom.nextInt(Math.max(1, width - 3 * offset)) + offset;
        // Starting heights range from 0 up to 1.5 times the height, so some particles begin below
        // the bottom edge and scroll into view; a zero height gives a bound of 1 and a start at 0.
        int baseY = mRandom.nextInt(Math.max(1, (height * 3) / 2));
        int velocity = 3;
        ion.isJust= mRandom.nextBoolean();
        ion.setBaseX(baseX);
        ion.setBaseY(baseY);
        ion.setAlpha(alpha);
        ion.setVelocity(velocity);
    }


    private void initIonParams() {
        // Replaces the array rather than updating it, so every particle gets a fresh position,
        // alpha and image choice.
        mIonArray = new Ion[mIonCount];
        for (int i = 0; i < mIonCount; i++) {
            Ion ion = new Ion();
            randomIon(ion);
            mIonArray[i] = ion;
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

    public void startAnimator() {
        // Each start cancels the running set and builds a new particle array and animator set.
        stopAnimator();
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

    public void setIsClearIon(boolean clearIon) {
        isClearIon = clearIon;
        invalidate();
    }
}
