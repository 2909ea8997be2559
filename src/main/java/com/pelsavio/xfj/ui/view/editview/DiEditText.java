/*
 * An EditText that keeps the cursor pinned after the last character. It also consumes any
 * touch-down that comes within 500 ms of the previous one, so the default double-tap handling
 * never runs.
 */
package com.pelsavio.xfj.ui.view.editview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class DiEditText extends androidx.appcompat.widget.AppCompatEditText {
    /**
     * Time in ms of the most recent ACTION_DOWN.
     */
    private long lastTime=0;
    public DiEditText(Context context) {
        super(context);
    }

    public DiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Any cursor move or selection is overridden, so editing in the middle of the text is not
        // possible.
        this.setSelection(getText().length());
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long time = System.currentTimeMillis();
            // For example, with downs at 1000 and 1400 ms the second is consumed; a third at 2000
            // ms is passed on.
            if (time - lastTime < 500) {
                lastTime = time;
                //这里自己处理双击事件哦
                return true;
            } else {
                lastTime = time;
            }
        }
        return super.onTouchEvent(event);
    }
}
