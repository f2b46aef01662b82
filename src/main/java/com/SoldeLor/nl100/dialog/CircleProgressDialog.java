/*
 * A dialog with no title showing one percentage. The owner calls setProgress as the work advances
 * and dismisses it at the end, because back presses cannot close it.
 */
package com.SoldeLor.nl100.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.SoldeLor.nl100.R;

/**
 * Percentage progress of a download or a firmware flash.
 */
public class CircleProgressDialog extends Dialog {
    private final ProgressBar progressBar;
    private final TextView percentTv;

    public CircleProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_circle_progress);
        setCancelable(false);
        progressBar = findViewById(R.id.pb_circle_progress);
        percentTv = findViewById(R.id.tv_circle_progress);
    }

    /**
     * ProgressBar keeps the value inside its own range, but the text shows the number as given, so
     * 42 gives a bar at 42 and "42%".
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        percentTv.setText(progress + "%");
    }
}
