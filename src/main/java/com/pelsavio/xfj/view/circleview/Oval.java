/*
 * Holds an oval's rotation, alpha and current bounds, plus a copy of its starting bounds that
 * later changes to mRectF leave untouched.
 */
package com.pelsavio.xfj.view.circleview;

import android.graphics.RectF;

public class Oval {
    public RectF mRectF;
    public RectF mOriginalRectF;
    public float mRotateAngle;
    public int mAlpha;

    public Oval(RectF rectF, float rotateAngle, int alpha) {
        mRectF = rectF;
        mOriginalRectF = new RectF(mRectF);
        mRotateAngle = rotateAngle;
        mAlpha = alpha;
    }

}
