// Stand-in for MPAndroidChart, which is not served here: only the members this app calls, drawn simply.
package com.github.mikephil.charting.highlight;

/** Finds the value nearest to a touch point (pixels in the chart view), or null. */
public interface IHighlighter {
    Highlight getHighlight(float x, float y);
}
