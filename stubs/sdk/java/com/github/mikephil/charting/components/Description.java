// Stand-in for the chart library's description label: whether it is shown.
package com.github.mikephil.charting.components;

public class Description {

    protected boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
