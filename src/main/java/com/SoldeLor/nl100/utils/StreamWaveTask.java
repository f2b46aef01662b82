/*
 * Holds one MPAndroidChart line data set for a live-data row, labelled with its name and unit, and
 * appends each new value as a point. The constructor attaches the data to the chart, so addEntry
 * must be given that same chart for the points to show.
 */
package com.SoldeLor.nl100.utils;

import android.graphics.Color;

import com.SoldeLor.nl100.entity.DataStreamUI;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

/**
 * The wave of one live-data row: each frame's value is added as the next point.
 */
public class StreamWaveTask {
    /** Points shown at once; older ones scroll out to the left. */
    private static final float VISIBLE_POINTS = 100;
    private final LineDataSet dataSet;
    private final LineData lineData;

    public StreamWaveTask(LineChart lineChart, DataStreamUI item) {
        dataSet = new LineDataSet(new ArrayList<Entry>(), item.name + " [" + item.unit + "]");
        dataSet.setColor(Color.BLUE);
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);
        dataSet.setMode(LineDataSet.Mode.LINEAR);
        lineData = new LineData(dataSet);
        lineChart.setData(lineData);
    }

    public void addEntry(LineChart lineChart, float value) {
        // The x value is the entry count before adding, so points sit at x = 0, 1, 2 … in arrival
        // order; the fifth value lands at x = 4.
        dataSet.addEntry(new Entry(dataSet.getEntryCount(), value));
        lineData.notifyDataChanged();
        lineChart.notifyDataSetChanged();
        // The visible range is reset after each data change because MPAndroidChart computes it
        // from the current data. At most 100 x units show, and moveViewToX scrolls toward the
        // newest point.
        lineChart.setVisibleXRangeMaximum(VISIBLE_POINTS);
        lineChart.moveViewToX(dataSet.getEntryCount());
    }

    public LineData getLineData() {
        return lineData;
    }
}
