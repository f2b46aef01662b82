/*
 * Stand-in for MPAndroidChart 3.x (not served by a registry): only the members this app calls.
 */
package com.github.mikephil.charting.components;

/** Shared settings of the chart parts. */
public abstract class ComponentBase {
    protected boolean enabled = true;
    protected int textColor = 0xFF000000;
    protected float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextSize(float size) {
        textSize = size;
    }
}
