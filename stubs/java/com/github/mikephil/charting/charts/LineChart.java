/*
 * Stand-in for MPAndroidChart 3.x (not served by a registry): only the members this app calls.
 * It keeps the data it is given and draws each line plainly, scaled to the view.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/** A line chart over entry index (x) and value (y). */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private boolean drawBorders;
    private float visibleXRange = Float.MAX_VALUE;
    private float lowestX;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void clearValues() {
        if (data != null) {
            data.clearValues();
        }
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDrawBorders(boolean draw) {
        drawBorders = draw;
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRange = range;
    }

    /** Scrolls so that x is at the right edge. */
    public void moveViewToX(float x) {
        lowestX = Math.max(0, x - visibleXRange);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        paint.setStyle(Paint.Style.STROKE);
        if (drawBorders) {
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(1f);
            canvas.drawRect(0, 0, w - 1, h - 1, paint);
        }
        if (data == null) {
            return;
        }
        int line = 0;
        for (LineDataSet set : data.getDataSets()) {
            float min = Float.MAX_VALUE;
            float max = -Float.MAX_VALUE;
            float maxX = 1;
            for (Entry e : set.getValues()) {
                min = Math.min(min, e.getY());
                max = Math.max(max, e.getY());
                maxX = Math.max(maxX, e.getX());
            }
            float span = max > min ? max - min : 1;
            float right = Math.min(maxX, lowestX + visibleXRange);
            float xSpan = Math.max(1, right - lowestX);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            Entry prev = null;
            for (Entry e : set.getValues()) {
                if (e.getX() >= lowestX && prev != null && prev.getX() >= lowestX) {
                    canvas.drawLine((prev.getX() - lowestX) / xSpan * w, h - (prev.getY() - min) / span * h,
                            (e.getX() - lowestX) / xSpan * w, h - (e.getY() - min) / span * h, paint);
                }
                prev = e;
            }
            if (legend.isEnabled() && set.getLabel() != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
                canvas.drawText(set.getLabel(), 4, paint.getTextSize() * (line + 1), paint);
                paint.setStyle(Paint.Style.STROKE);
            }
            line++;
        }
    }
}
