// Stand-in for MPAndroidChart, which is not served here: only the members this app calls, drawn simply.
package com.github.mikephil.charting.components;

/** The chart's description; this stand-in draws none. */
public class Description extends ComponentBase {
}
