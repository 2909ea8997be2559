// Stand-in for MPAndroidChart, which is not served here: only the members this app calls, drawn simply.
package com.github.mikephil.charting.components;

/** A vertical axis (left or right of the data). */
public class YAxis extends AxisBase {
}
