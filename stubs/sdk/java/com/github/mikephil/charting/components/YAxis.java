// Stand-in for the chart library's y axis: its label position and top space (percent).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    protected YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    /**
     * Zero unless set here; the library's default is 10 percent.
     */
    protected float spaceTop;

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }
}
