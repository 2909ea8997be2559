/*
 * Animates 25 snowflake bitmaps that fall down the view, growing more opaque, and respawn at a
 * random spot in the upper part once they near the bottom. startAnimator builds the flake array
 * and an endlessly repeating animator. On each frame its listener moves and brightens every flake
 * and then invalidates. onDraw paints the flakes only while isClear is false. The flake image is
 * decoded and scaled to 15 dp square on the first draw and cached for later frames.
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

public class SnowView extends View {
    private final int mSnowCount = 25;
    private AnimatorSet mAnimatorSet;
    private Paint mSnowPaint;
    private Bitmap snowBitmap;
    private Bitmap scaleBitmap;

    private Snow[] mSnowArray = new Snow[mSnowCount];
    private final Random mRandom = new Random();
    /**
     * Starts true, so nothing is drawn until setIsClear(false), even while the animator runs.
     */
    private boolean isClear = true;

    public SnowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SnowView(Context context) {
        this(context, null);
    }

    public SnowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initIonAnimator() {
        initParams();
        ValueAnimator rotateAnimator = new ValueAnimator();
        rotateAnimator.setInterpolator(new LinearInterpolator());
        // The listener ignores the animated value, so flakes move velocity pixels per frame; the
        // duration only sets when the animation restarts.
        rotateAnimator.setDuration(10000);
        rotateAnimator.setIntValues(0, 10000);
        rotateAnimator.addUpdateListener(animation -> {
            for (int i = 0; i < mSnowCount; i++) {
                Snow snow = mSnowArray[i];
                snow.baseY += snow.velocity;
                // The brightening step is velocity divided by (baseY / alpha × 2 + 1), so it
                // shrinks as the flake falls and baseY grows relative to alpha. Alpha starts at
                // 100 or more and only rises, so it never becomes a zero divisor.
                snow.alpha += snow.velocity / (snow.baseY / snow.alpha * 2 + 1);
                if (snow.alpha > 255) {
                    snow.alpha = 255;
                }
                // The limit is 50 px above the bottom edge. Before layout the height is 0, so
                // every flake is re-randomized on each frame until the view has a size.
                if (snow.baseY > getHeight() - 50) {
                    //销毁的小球初始化重新开始运动
                    randomIon(snow);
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
        mSnowPaint = new Paint();
        mSnowPaint.setStyle(Paint.Style.STROKE);
        mSnowPaint.setAntiAlias(true);
        mSnowPaint.setAlpha(255);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isClear) {
            drawIonArray(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-randomizes every flake with the real size; the running listener reads mSnowArray on
        // each frame, so it picks up the new array.
        initParams();
    }

    private void drawIonArray(Canvas canvas) {
        for (int i = 0; i < mSnowCount; i++) {
            Snow ion = mSnowArray[i];
            // Both bitmaps are created once, on the first draw, and reused for every flake and
            // frame after that.
            if (snowBitmap == null) {
                snowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_snow);
            }
            mSnowPaint.setAlpha(ion.alpha);
            if (scaleBitmap == null) {
                scaleBitmap = setBitmapSize(snowBitmap, DiDisplayUtil.dp2px(15), DiDisplayUtil.dp2px(15));
            }
            canvas.drawBitmap(scaleBitmap, ion.baseX, ion.baseY, mSnowPaint);
        }
    }

    /**
     * Scales src to exactly dstWidth × dstHeight with filtering, so the aspect ratio is not kept;
     * e.g. a 60 × 40 source scaled to 45 × 45 uses factors of 0.75 and 1.125.
     */
    public  Bitmap setBitmapSize(Bitmap src, int dstWidth,int dstHeight) {
        // 得到图片的宽、高
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        /* 创建操作图片用的Matrix对象 */
        Matrix matrix = new Matrix();
        /* 计算缩放比例 */
        float scaleWidth = ((float) dstWidth) / srcWidth;
        float scaleHeight = ((float) dstHeight) / srcHeight;
        /* 设置缩放比例 */
        matrix.postScale(scaleWidth, scaleHeight);

        /* 建立新的图片 */
        return Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);
    }

    private void randomIon(Snow snow) {
        int width = getWidth();
        int height = getHeight();
        int offset = 10;

        // Alpha is 100..154, and velocity is 2 or 3 px per frame.
        int alpha = mRandom.nextInt(55) + 100;
        int velocity = mRandom.nextInt(2) + 2;
        // The bound is kept at least 1, so a view 30 px wide or less, including before layout,
        // still gets a position; the same holds for a zero height on the next line.
        int baseX = mRandom.nextInt(Math.max(1, width - 3 * offset)) + offset;
        // Flakes start between offset and offset plus three quarters of the height, which keeps
        // them above the respawn limit in any view at least 236 px tall.
        int baseY = mRandom.nextInt(Math.max(1, (height * 3) / 4)) + offset;
        snow.setBaseX(baseX);
        snow.setBaseY(baseY);
        snow.setAlpha(alpha);
        snow.setVelocity(velocity);
    }


    private void initParams() {
        // Replaces the array, so every flake gets a fresh position, alpha and speed.
        mSnowArray = new Snow[mSnowCount];
        for (int i = 0; i < mSnowCount; i++) {
            Snow snow = new Snow();
            randomIon(snow);
            mSnowArray[i] = snow;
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
        // Each start cancels the running set and builds a new flake array and animator set.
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

    public void setIsClear(boolean isClear) {
        this.isClear = isClear;
        invalidate();
    }
}
