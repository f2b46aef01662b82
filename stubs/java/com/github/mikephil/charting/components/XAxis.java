/*
 * Stand-in for MPAndroidChart 3.x (not served by a registry): only the members this app calls.
 */
package com.github.mikephil.charting.components;

/** The horizontal axis (entry index). */
public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
