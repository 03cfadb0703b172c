// Stand-in for the chart library's axis base: stores the settings the app makes.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {

    protected boolean drawGridLines = true;
    protected float granularity;
    protected int labelCount;
    protected float axisMinimum;
    protected IAxisValueFormatter valueFormatter;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setLabelCount(int count) {
        // No clamp here; the library keeps the count between 2 and 25.
        labelCount = count;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
