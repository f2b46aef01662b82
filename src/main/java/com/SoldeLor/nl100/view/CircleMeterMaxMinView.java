/*
 * Draws a round gauge: a grey 270-degree track, a coloured arc for where the value sits between
 * min and max, the value with its unit in the centre, and the range below. Each setter stores its
 * values and calls invalidate, so onDraw recomputes everything from the current size and fields.
 */
package com.SoldeLor.nl100.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round meter: a 270-degree scale from min to max, the value's arc and the value with its unit.
 */
public class CircleMeterMaxMinView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float min;
    private float max = 100;
    private float value;
    private String unit = "";

    public CircleMeterMaxMinView(Context context) {
        super(context);
    }

    public CircleMeterMaxMinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxMinValue(float min, float max) {
        this.min = min;
        this.max = max;
        invalidate();
    }

    public void setProgress(float value, String unit) {
        this.value = value;
        this.unit = unit == null ? "" : unit;
        invalidate();
    }

    /** Share of the scale the value fills, 0 to 1. */
    float getFraction() {
        // An empty or inverted range gives 0, which avoids dividing by zero or by a negative span.
        if (max <= min) {
            return 0;
        }
        // For example, min 0, max 200 and value 50 give 0.25. A value of 250 clamps to 1 and -10
        // clamps to 0, so the arc never leaves the track.
        return Math.max(0, Math.min(1, (value - min) / (max - min)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = getResources().getDisplayMetrics().density * 6;
        // Subtracting one stroke width keeps the half-stroke on each side inside the view.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        oval.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        // Android angles run clockwise from 3 o'clock, so 135 starts at the lower left and 270
        // degrees end at the lower right.
        canvas.drawArc(oval, 135, 270, false, paint);
        // Values outside the range switch the arc to pink, while its length stays clamped.
        paint.setColor(value < min || value > max ? Color.rgb(0xFF, 0x40, 0x81) : Color.rgb(0x58, 0xA1, 0xFF));
        canvas.drawArc(oval, 135, 270 * getFraction(), false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 6);
        canvas.drawText(value + unit, getWidth() / 2f, getHeight() / 2f, paint);
        paint.setTextSize(size / 10);
        canvas.drawText(min + " - " + max, getWidth() / 2f, oval.bottom - size / 10, paint);
    }
}
