/*
 * Holds one ring's live bounds, a separate copy of its starting bounds that the animation resets
 * from, an angle and an alpha.
 */
package com.pelsavio.xfj.ui.view.Oval;

import android.graphics.RectF;

public class Oval {
    public RectF mRectF;
    public RectF mOriginalRectF;
    public float mRotateAngle;
    public int mAlpha;

    public Oval(RectF rectF, float rotateAngle, int alpha) {
        mRectF = rectF;
        mOriginalRectF = new RectF(rectF);
        mRotateAngle = rotateAngle;
        mAlpha = alpha;
    }
}
