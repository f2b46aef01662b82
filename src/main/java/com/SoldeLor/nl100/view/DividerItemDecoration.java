package com.SoldeLor.nl100.view;

import android.content.Context;

/**
 * Line between list rows; the RecyclerView library's divider does the drawing.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
