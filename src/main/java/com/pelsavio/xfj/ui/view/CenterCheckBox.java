/*
 * A checkbox that moves its left compound drawable when its gravity is exactly CENTER, so the
 * drawable and the text sit together in the middle of the view.
 */
package com.pelsavio.xfj.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CenterCheckBox extends AppCompatCheckBox {

    private static final String TAG = "CenterCheckBox";

    public CenterCheckBox(Context context) {
        super(context);
    }

    public CenterCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Drawable drawableLeft = getCompoundDrawables()[0];
        int correctLeft = 0;
        // Centers the combined width of drawable and text. For example, width 300, drawable 40 and
        // text 100 give a left edge of (300 - 40 - 100) / 2 = 80. Any other gravity keeps the left
        // edge at 0.
        if (getGravity() == Gravity.CENTER) {
            correctLeft = (int) (getWidth() - drawableLeft.getIntrinsicWidth() - getPaint().measureText(getText().toString())) / 2;
        }
        drawableLeft.setBounds(correctLeft, 0, correctLeft + drawableLeft.getIntrinsicWidth(),
                drawableLeft.getIntrinsicHeight());
    }


}
