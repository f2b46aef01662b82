/*
 * Draws a grey circle with a blue arc over it that grows clockwise from the top with the progress,
 * plus a centred text. Both setters store their value and call invalidate. The only constructor is
 * the one used when inflating from a layout.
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
 * Ring that fills clockwise with the download progress (0 to 100) and shows a text in its middle.
 */
public class RoundProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;
    private String mText = "";

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // Values outside 0 to 100 clamp, so 130 draws a full ring and -5 an empty one.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 12f;
        // Subtracting a full stroke from half the smaller side keeps the ring's outer edge inside
        // the view.
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, mPaint);
        mPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // -90 starts the arc at 12 o'clock; progress 25 sweeps 90 degrees, ending at 3 o'clock.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(radius * 0.6f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centres the text vertically on cy.
        canvas.drawText(mText, cx, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
    }
}
