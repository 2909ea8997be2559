// Stand-in for MPAndroidChart, which is not served here: only the members this app calls, drawn simply.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** The area of a chart where data is drawn; handed to value formatters. */
public class ViewPortHandler {
    private final RectF contentRect;

    public ViewPortHandler(RectF contentRect) {
        this.contentRect = contentRect;
    }

    public RectF getContentRect() {
        return contentRect;
    }
}
