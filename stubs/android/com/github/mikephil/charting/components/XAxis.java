// Stand-in for MPAndroidChart, which is not served here: only the members this app calls, drawn simply.
package com.github.mikephil.charting.components;

/** The horizontal axis; its labels go below (BOTTOM) or above (TOP) the data. */
public class XAxis extends AxisBase {
    /**
     * MPAndroidChart also has BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
