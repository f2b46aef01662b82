/*
 * Stand-in for MPAndroidChart 3.x (not served by a registry): only the members this app calls.
 */
package com.github.mikephil.charting.components;

/** A vertical axis; a data set is drawn against the left or the right one. */
public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private boolean drawZeroLine;

    public void setDrawZeroLine(boolean draw) {
        drawZeroLine = draw;
    }
}
