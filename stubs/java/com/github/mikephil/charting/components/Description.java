/*
 * Stand-in for MPAndroidChart 3.x (not served by a registry): only the members this app calls.
 */
package com.github.mikephil.charting.components;

/** The chart's description text (none is set by the app). */
public class Description extends ComponentBase {
}
