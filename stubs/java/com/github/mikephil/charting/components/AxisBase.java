/*
 * Stand-in for MPAndroidChart 3.x (not served by a registry): only the members this app calls.
 */
package com.github.mikephil.charting.components;

/** Grid and label settings of an axis. */
public abstract class AxisBase extends ComponentBase {
    protected int gridColor = 0xFF888888;
    protected boolean drawGridLines = true;
    protected float granularity = 1f;
    protected boolean granularityEnabled;
    protected int labelCount = 6;

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
        granularityEnabled = true;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public void setLabelCount(int count, boolean force) {
        labelCount = count;
    }
}
