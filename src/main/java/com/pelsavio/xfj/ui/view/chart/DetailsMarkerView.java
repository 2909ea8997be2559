/*
 * A chart marker that appears when a point on a line chart is highlighted. It reads the chart's
 * data sets and shows the y-values found at the highlighted x in two text views. The constructor
 * binds the views from the given layout and shows or hides a left-side view and label according to
 * is_left. refreshContent reads from the LineChart passed in, so that chart must hold data before
 * any highlight happens. getOffset places the marker to the left of the touched point and above
 * it.
 */
package com.pelsavio.xfj.ui.view.chart;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavio.xfj.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;

public class DetailsMarkerView extends MarkerView {

    private final TextView tvContent1, tvContent2;
    private final LinearLayout llRoot;
    private final LineChart lineChart;

    public DetailsMarkerView(Context context, int layoutResource,
                             LineChart lineChart, boolean is_left) {
        super(context, layoutResource);

        tvContent1 = findViewById(R.id.tvContent1);
        tvContent2 = findViewById(R.id.tvContent2);
        llRoot = findViewById(R.id.ll_root2);


        View viewById = findViewById(R.id.marker_view);
        TextView tv_left = findViewById(R.id.marker_tv_left);
        if (is_left) {

            viewById.setVisibility(View.VISIBLE);
            tv_left.setVisibility(View.VISIBLE);

        } else {
            viewById.setVisibility(View.GONE);
            tv_left.setVisibility(View.GONE);
        }
        this.lineChart = lineChart;
    }
    // callbacks every time the MarkerView is redrawn,
    // can be used to update the content (label text)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        //根据你手指触摸的地方决定
        LineData lineData = lineChart.getData();
        int dataSetCount = lineData.getDataSetCount();
        float x = e.getX();
        // With a single data set the first row is hidden and only tvContent2 is filled, so
        // tvContent1 keeps whatever text it had before.
        if (dataSetCount == 1) {
            llRoot.setVisibility(GONE);
            ILineDataSet iLineDataSet = lineData.getDataSetByIndex(0);
            // The cast requires every data set to be a LineDataSet; any other ILineDataSet
            // implementation throws ClassCastException.
            LineDataSet lineDataSet = (LineDataSet) iLineDataSet;
            int entryCount = lineDataSet.getEntryCount();
            for (int j = 0; j < entryCount; j++) {
                float aFloat;
                // Entries are matched by exact float equality on x. If several entries share that
                // x, the last one's y is shown; if none match, the text stays unchanged.
                if (lineDataSet.getEntryForIndex(j).getX() == x) {
                    aFloat = lineDataSet.getEntryForIndex(j).getY();
                    tvContent2.setText(String.valueOf(aFloat));
                }

            }
        } else {
            for (int i = 0; i < dataSetCount; i++) {
                //循环里面根据i，寻找但当前数据集
                ILineDataSet iLineDataSet = lineData.getDataSetByIndex(i);
                LineDataSet lineDataSet = (LineDataSet) iLineDataSet;
                int entryCount = lineDataSet.getEntryCount();
                for (int j = 0; j < entryCount; j++) {
                    float aFloat;

                    if (lineDataSet.getEntryForIndex(j).getX() == x) {
                        // Only the first two data sets are displayed; data sets from index 2 on
                        // are scanned but ignored.
                        if (i == 0) {
                            aFloat = lineDataSet.getEntryForIndex(j).getY();
                            tvContent1.setText(String.valueOf(aFloat));
                        } else if (i == 1) {
                            aFloat = lineDataSet.getEntryForIndex(j).getY();
                            tvContent2.setText(String.valueOf(aFloat));
                        }
                    }
                }
            }
        }
        // The superclass call comes after the texts are set, so the marker is measured and laid
        // out with the new content.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts the marker left by its full width plus 10 px and up by its full height. For
        // example, a 200x80 marker gets the offset (-210, -80).
        return new MPPointF(-(getWidth() + 10), -getHeight());
    }

}
