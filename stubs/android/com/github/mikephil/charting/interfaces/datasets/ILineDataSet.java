// Stand-in for MPAndroidChart, which is not served here: only the members this app calls, drawn simply.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** A line's entries, in x order. */
public interface ILineDataSet {
    int getEntryCount();

    Entry getEntryForIndex(int index);
}
