/*
 * Switches between two views: the file list, filled once in onCreate, and the playback panel,
 * shown by open. open reads a file, splits it at each "***" and parses every part into a
 * PlaybackBean. showFrame copies one frame's data into mRows, the list the adapter draws. mFrame
 * is the frame on screen; previous and next ask for mFrame minus or plus one, and back returns
 * from the panel to the list before it leaves the screen.
 */
package com.SoldeLor.nl100.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.DataStreamPlaybackAdapter;
import com.SoldeLor.nl100.bean.PlaybackBean;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.utils.AppFileUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data-stream playback: lists the recorded PB_*.txt files; a chosen file is shown frame by frame
 * (each frame is a PlaybackBean in JSON, frames are separated by "***").
 */
public class PlaybackHomeActivity extends BaseActivity {
    /**
     * Held in the same order as the shown names, so a tapped position indexes this list directly.
     */
    private final List<File> mFiles = new ArrayList<>();
    private final List<PlaybackBean> mFrames = new ArrayList<>();
    /**
     * Shared with the adapter. It is refilled in place and never replaced, so the adapter always
     * sees the current frame.
     */
    private final List<PlaybackBean.DataBean> mRows = new ArrayList<>();
    private DataStreamPlaybackAdapter mAdapter;
    private ListView mLvFile;
    private View mLlPlayback;
    private int mFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback_home);
        mTitle.tvTitle.setText(R.string.data_playback);
        mLvFile = findViewById(R.id.lv_playback_file);
        mLlPlayback = findViewById(R.id.ll_playback);
        // For a missing folder listFiles returns null; the list then stays empty and the empty
        // hint shows.
        File[] files = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_USERDATA_DATAPLAYBACK)).listFiles(
                (dir, name) -> name.startsWith("PB_") && name.endsWith(".txt"));
        if (files != null) {
            // Newest first, by modification time.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            mFiles.addAll(Arrays.asList(files));
        }
        List<String> names = new ArrayList<>();
        for (File file : mFiles) {
            names.add(file.getName());
        }
        findViewById(R.id.tv_playback_empty).setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
        mLvFile.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        mLvFile.setOnItemClickListener((parent, view, position, id) -> open(mFiles.get(position)));
        mAdapter = new DataStreamPlaybackAdapter(this, mRows);
        ((ListView) findViewById(R.id.lv_playback_data)).setAdapter(mAdapter);
        findViewById(R.id.btn_previous).setOnClickListener(v -> showFrame(mFrame - 1));
        findViewById(R.id.btn_next).setOnClickListener(v -> showFrame(mFrame + 1));
    }

    private void open(File file) {
        mFrames.clear();
        Gson gson = new Gson();
        // Parts are trimmed, so "{a}\n***\n{b}" yields the two frames {a} and {b}; parts that are
        // blank after trimming are skipped.
        for (String part : AppFileUtil.getJson(file.getAbsolutePath()).split("\\*\\*\\*")) {
            if (TextUtils.isEmpty(part.trim())) {
                continue;
            }
            try {
                PlaybackBean bean = gson.fromJson(part.trim(), PlaybackBean.class);
                // Frames without data are dropped as well, so every frame in mFrames has a
                // non-null data list for showFrame.
                if (bean != null && bean.getData() != null) {
                    mFrames.add(bean);
                }
            } catch (Exception e) {
                // A damaged frame is skipped; the others still play.
            }
        }
        mTitle.tvTitle.setText(file.getName());
        mLvFile.setVisibility(View.GONE);
        mLlPlayback.setVisibility(View.VISIBLE);
        // Each opened file starts at its first frame. With no valid frames, showFrame(0) takes the
        // out-of-range branch and shows 0/0.
        mFrame = 0;
        showFrame(0);
    }

    private void showFrame(int frame) {
        // At either end only the index text is rewritten and the frame is kept: on frame 3 of 3,
        // next leaves 3/3 on screen.
        if (frame < 0 || frame >= mFrames.size()) {
            ((TextView) findViewById(R.id.tv_index)).setText(mFrames.isEmpty() ? "0/0" : (mFrame + 1) + "/" + mFrames.size());
            return;
        }
        mFrame = frame;
        mRows.clear();
        mRows.addAll(mFrames.get(frame).getData());
        mAdapter.notifyDataSetChanged();
        ((TextView) findViewById(R.id.tv_index)).setText((frame + 1) + "/" + mFrames.size());
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the playback panel; the loaded frames stay until another file is
        // opened.
        if (mLlPlayback.getVisibility() == View.VISIBLE) {
            mLlPlayback.setVisibility(View.GONE);
            mLvFile.setVisibility(View.VISIBLE);
            mTitle.tvTitle.setText(R.string.data_playback);
        } else {
            super.onBackPressed();
        }
    }
}
