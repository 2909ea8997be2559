/*
 * A chart marker that shows the y values of the entries whose x equals the highlighted point's x,
 * read from the chart's line data sets. With one data set, only the second text view is filled and
 * the second row is hidden. With more than one, set 0 fills the first text view, set 1 fills the
 * second, and any later sets are ignored. Values are shown with no decimals. The offset places the
 * marker's bottom-right corner 10 px left of the touched point.
 */
package com.pelsavio.xfj.view.chart;

import android.content.Context;
import android.util.Log;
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
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

public class DetailsMarkerView extends MarkerView {
    /**
     * These field initializers run after the super constructor has inflated layoutResource, so
     * these ids must exist in that layout.
     */
    private final TextView tvContent1 = findViewById(R.id.tvContent1);
    private final TextView tvContent2 = findViewById(R.id.tvContent2);
    private final LinearLayout llRoot = findViewById(R.id.ll_root2);
    private final LineChart lineChart;

    public DetailsMarkerView(Context context, int layoutResource, LineChart lineChart) {
        super(context, layoutResource);
        this.lineChart = lineChart;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        Log.d("dcw", "refreshContent");
        int dataSetCount = ((LineData) lineChart.getData()).getDataSetCount();
        float x = e.getX();
        // Entries are matched by exact float equality on x, and if none match, the text keeps
        // whatever it showed before.
        if (dataSetCount == 1) {
            llRoot.setVisibility(View.GONE);
            LineDataSet lineDataSet =(LineDataSet) ((LineData) lineChart.getData()).getDataSetByIndex(0);
            int i1 = lineDataSet.getEntryCount();
            for(int j=0; j<i1; j++){
                if(lineDataSet.getEntryForIndex(j).getX()==x){
                    tvContent2.setText(Utils.formatNumber(lineDataSet.getEntryForIndex(j).getY(), 0, false));
                }
            }
        } else {
            for (int i = 0; i < dataSetCount; i++) {
                LineDataSet lineDataSet =(LineDataSet) ((LineData) lineChart.getData()).getDataSetByIndex(i);
                int j = lineDataSet.getEntryCount();
                for (int l=0; l<j; l++) {
                    if(lineDataSet.getEntryForIndex(l).getX()==x){
                        if(i==0){
                            tvContent1.setText(Utils.formatNumber(lineDataSet.getEntryForIndex(l).getY(), 0, false));
                        }else if(i==1){
                            tvContent2.setText(Utils.formatNumber(lineDataSet.getEntryForIndex(l).getY(), 0, false));
                        }
                    }
                }
            }
        }
        // This is called last because the parent measures and lays out the marker from the text
        // that was just set.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() + 10), (-getHeight()));
    }
}
