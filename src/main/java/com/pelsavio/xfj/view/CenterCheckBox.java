/*
 * A check box that moves its left compound drawable so that the icon and the text are centred
 * together, but only when gravity is exactly CENTER.
 */
package com.pelsavio.xfj.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * gravity为CENTER时，将左侧的checkbox图标与文字一起居中显示
 */
public class CenterCheckBox extends AppCompatCheckBox {
    private static final String TAG = "CenterCheckBox";

    public CenterCheckBox(Context context) {
        super(context);
    }

    public CenterCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Drawable drawables = getCompoundDrawables()[0];
        int dx = 0;
        // For example, a 300 px wide view with a 40 px icon and 100 px of text gives dx = (300 -
        // 40 - 100) / 2 = 80, so the icon spans 80 to 120.
        if (getGravity() == Gravity.CENTER) {
            // 图标与文字的总宽度在控件内居中时，图标左边的偏移量
            dx = (int) (getWidth() - drawables.getIntrinsicWidth() - getPaint().measureText(getText().toString())) / 2;
        }
        drawables.setBounds(dx, 0, dx + drawables.getIntrinsicWidth(), drawables.getIntrinsicHeight());
    }
}
