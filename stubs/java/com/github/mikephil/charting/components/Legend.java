/*
 * Stand-in for MPAndroidChart 3.x (not served by a registry): only the members this app calls.
 */
package com.github.mikephil.charting.components;

/** The labels of the data sets, drawn above the lines. */
public class Legend extends ComponentBase {
    public enum LegendForm { LINE, SQUARE, CIRCLE }

    private LegendForm form = LegendForm.SQUARE;
    private boolean wordWrap;

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setWordWrapEnabled(boolean enabled) {
        wordWrap = enabled;
    }
}
