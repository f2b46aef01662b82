/*
 * Shows one image at a time from the path list passed in the intent. The buttons move the shared
 * index by one step. show is the only place that changes the index, title, counter and image
 * together.
 */
package com.SoldeLor.nl100.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * One saved picture at full size, with previous and next through the list it was opened from
 * (extras "IMAGE_DATA" paths and "IMAGE_POI" position).
 */
public class ShowBigImageActivity extends BaseActivity {
    private ArrayList<String> mData;
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_big_image);
        mData = getIntent().getStringArrayListExtra("IMAGE_DATA");
        // A missing list becomes empty so show can bounds-check instead of throwing; nothing is
        // displayed then.
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mPosition = getIntent().getIntExtra("IMAGE_POI", 0);
        findViewById(R.id.btn_previous).setOnClickListener(v -> show(mPosition - 1));
        findViewById(R.id.btn_next).setOnClickListener(v -> show(mPosition + 1));
        show(mPosition);
    }

    private void show(int position) {
        // Out-of-range moves, such as previous at 0 or next on the last item, are ignored and keep
        // the current picture. An out-of-range start position leaves the screen blank.
        if (position < 0 || position >= mData.size()) {
            return;
        }
        mPosition = position;
        File file = new File(mData.get(position));
        mTitle.tvTitle.setText(file.getName());
        ((TextView) findViewById(R.id.tv_index)).setText((position + 1) + "/" + mData.size());
        Glide.with(this).load(file).into((ImageView) findViewById(R.id.iv_big_image));
    }
}
