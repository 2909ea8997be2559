// Stand-in for MPAndroidChart, which is not served here: only the members this app calls, drawn simply.
package com.github.mikephil.charting.utils;

/** The area of a chart where data is drawn; handed to value formatters, which read nothing of it here. */
public class ViewPortHandler {
}
