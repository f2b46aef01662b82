/*
 * Plays videos from the intent's path list one at a time, with a new MediaPlayer for each item.
 * The surface can be created before or after playback starts. The holder is therefore kept through
 * the surface callbacks and attached to the player by whichever of play or surfaceCreated runs
 * second. onDestroy frees the player.
 */
package com.SoldeLor.nl100.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays one saved video on a surface, with previous and next through the list it was opened from.
 */
public class VideoSurfaceActivity extends BaseActivity implements SurfaceHolder.Callback {
    /**
     * Intent extra keys callers must use: an int start position and an ArrayList of file paths.
     */
    public static String VideoPathKey_POI = "video_path_poi";
    public static String VideoPathKey_DATA = "video_path_data";
    private ArrayList<String> mData;
    private int mPosition;
    private MediaPlayer mPlayer;
    private SurfaceHolder mHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_surface);
        mData = getIntent().getStringArrayListExtra(VideoPathKey_DATA);
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mPosition = getIntent().getIntExtra(VideoPathKey_POI, 0);
        ((SurfaceView) findViewById(R.id.sv_video)).getHolder().addCallback(this);
        findViewById(R.id.btn_previous).setOnClickListener(v -> play(mPosition - 1));
        findViewById(R.id.btn_next).setOnClickListener(v -> play(mPosition + 1));
        play(mPosition);
    }

    private void play(int position) {
        // Out-of-range steps are ignored, and the current video keeps playing.
        if (position < 0 || position >= mData.size()) {
            return;
        }
        mPosition = position;
        mTitle.tvTitle.setText(new File(mData.get(position)).getName());
        ((TextView) findViewById(R.id.tv_index)).setText((position + 1) + "/" + mData.size());
        // Releases the previous player first, so at most one exists at a time.
        release();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mData.get(position));
            // If the surface does not exist yet, surfaceCreated attaches the display later.
            if (mHolder != null) {
                mPlayer.setDisplay(mHolder);
            }
            // prepare is synchronous and blocks this (main) thread until the file is ready to
            // play.
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            LogUtil.dt("VideoSurfaceActivity", "play " + mData.get(position) + ": " + e);
            ToastUtil.showToast(this, R.string.store_play_failed);
            release();
        }
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }
}
