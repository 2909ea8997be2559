/*
 * A single-line TextView whose marquee runs endlessly after start() and halts on stop(). Both
 * calls only toggle the selected state, which the marquee depends on.
 */
package com.pelsavio.xfj.device.control.kt.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One-line status text that scrolls sideways while started: start() runs the marquee, stop()
 * halts it.
 */
public class MarqueeTextView extends AppCompatTextView {

    public MarqueeTextView(Context context, AttributeSet attrs) {
        // Passing textViewStyle keeps the default TextView look when the view is inflated from
        // XML.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // 无限循环滚动
        setMarqueeRepeatLimit(-1);
        setHorizontallyScrolling(true);
    }

    /**
     * 开始滚动: the marquee of a TextView runs while it is selected.
     */
    public void start() {
        setSelected(true);
    }

    /**
     * 停止滚动
     */
    public void stop() {
        setSelected(false);
    }
}
