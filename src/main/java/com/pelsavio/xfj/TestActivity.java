/*
 * Fills the column chart found in the inflated layout with seven fixed entries, each built from a
 * two-digit code, a label and a numeric value, and hands them to the chart as one list.
 */
package com.pelsavio.xfj;

import android.os.Bundle;

import com.pelsavio.common.ui.component.DiBaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.ralvanix.di.ui.chart.DiColumnView;

public class TestActivity extends DiBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device1);
        DiColumnView diColumnView = findViewById(R.id.di_chart);
        List<DiColumnView.DiChartData> list = new ArrayList<>();
        list.add(new DiColumnView.DiChartData("01", "智能", 11400));
        list.add(new DiColumnView.DiChartData("02", "新风", 10400));
        list.add(new DiColumnView.DiChartData("03", "排风", 3500));
        list.add(new DiColumnView.DiChartData("04", "节能", 7000));
        list.add(new DiColumnView.DiChartData("05", "除味" , 5000));
        list.add(new DiColumnView.DiChartData("06", "除味", 400));
        list.add(new DiColumnView.DiChartData("07", "除味", 12000));
        // The chart gets the entries in the order they were added, codes 01 through 07, with
        // values from 400 up to 12000.
        diColumnView.setDiChartDataList(list);
    }
}
