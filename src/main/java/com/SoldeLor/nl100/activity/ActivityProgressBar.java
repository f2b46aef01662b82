package com.SoldeLor.nl100.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.SoldeLor.nl100.DiagnoseInter;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.entity.ProgressBar;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.MenuListPath;
import com.SoldeLor.nl100.view.RoundProgressBar;
import com.ble.api.DataUtil;

/**
 * Progress screen for a diagnose step. It talks to the diagnose service only through broadcasts
 * kept inside this app. A cancel is not sent when pressed; it goes out as the reply to the next
 * progress update.
 */
public class ActivityProgressBar extends BaseActivity implements DiagnoseInter {

    private ProgressBar param;
    private boolean onCancelKeyIsPress = false;
    private String strKey = "strKeyValue";

    HorizontalScrollView mHorizontalScrollView;
    TextView mTitleNameTv;
    TextView mShowWidetTv;
    ImageView mBackIv;
    RoundProgressBar mProgressBarClv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_progressbar);

        mHorizontalScrollView = findViewById(R.id.hsv_widget_progress_title);
        mTitleNameTv = findViewById(R.id.tv_widget_progress_title_name);
        mShowWidetTv = findViewById(R.id.tv_show_info);
        mBackIv = findViewById(R.id.iv_progressbar_back);
        mProgressBarClv = findViewById(R.id.clv_dia_circle_progress);
        mTitle.tvTitle.setText(RunEnvironmentSetting.menuTitle);

        initData();
        initListener();

        registerBroadcastReceiver();
        mTitle.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed();
            }
        });
    }

    @Override
    protected void onConnected() {
        super.onConnected();
    }

    @Override
    protected void onDisconnect() {
        super.onDisconnect();
        LogUtil.d("LeProxy", "onDisconnectonDisconnect");
    }

    @Override
    protected void onDataAvailable(byte[] value) {
        super.onDataAvailable(value);
        super.interrupt(this, DataUtil.byteArrayToHex(value));
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        // The starting intent must carry a ProgressBar under GUIPARAM. Missing extras fail here,
        // before any view is filled.
        this.param = (ProgressBar) bundle.getSerializable("GUIPARAM");
        setTitlePath(this.param.title);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(param.prompt)) {
                    mShowWidetTv.setText(param.prompt);
                }
                mProgressBarClv.setProgress(param.percent);
                mProgressBarClv.setText(param.percent + "%");
            }
        });

        Bundle data = new Bundle();
        data.putInt("REQUEST", 1014);
        data.putInt("WIDGETTYPE", 1015);
        // Unlike the replies sent from the receiver, this first message also carries REQUEST.
        data.putInt(this.strKey, 255);
        sendDataToDiagnose(data);
    }

    private void initListener() {
        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelKeyIsPress = true;
            }
        });
    }

    private void setTitlePath(String path) {
        MenuListPath.getInstance().addMenu(this, path);
        mTitleNameTv.setText(path);
        // Posted so the scroll runs after the new title text has been laid out, keeping the end of
        // the path visible.
        mHorizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                mHorizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    private void sendDataToDiagnose(Bundle data) {
        try {
            // Every send blocks the calling thread for 50 ms. The callers here (onCreate,
            // onNewIntent and the receiver) all run on the UI thread.
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Both this screen and ActivityWidget tag their messages with the same value, 1014.
        data.putInt("where_are_you_from", 1014);

        Intent intent = new Intent("com.SoldeLor.nl100.DiagnoseService.RECEIVER");
        // setPackage limits delivery of this broadcast to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtras(data);

        sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time this screen comes to the front, the shared context is pointed at it.
        RunEnvironmentSetting.mContext = this;
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(progressReceiver);
    }

    /**
     * Back only sets the flag. The screen stays open, and the service learns of the cancel from
     * the reply to its next progress broadcast.
     */
    private void backPressed() {
        onCancelKeyIsPress = true;
    }

    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.SoldeLor.nl100.ActivityProgressBar.RECEIVER");
        // From API 33 the receiver is registered as not exported, so only this app can deliver the
        // action. Older versions register without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(progressReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(progressReceiver, intentFilter);
        }
    }

    public BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.SoldeLor.nl100.ActivityProgressBar.RECEIVER".equals(intent.getAction())) {

                // The sender must include a ProgressBar under GUIPARAM; neither the extras nor the
                // value is null-checked.
                final ProgressBar progressBar = (ProgressBar) intent.getExtras().getSerializable("GUIPARAM");
                int finalPosition = progressBar.percent;
                LogUtil.it("tag_debug  finalPosition", "finalPosition=" + finalPosition);
                // Only the upper end is clamped: 130 shows as 100%, while a negative value passes
                // through unchanged.
                if (finalPosition >= 100) {
                    finalPosition = 100;
                }
                final int shownPercent = finalPosition;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(progressBar.prompt)) {
                            mShowWidetTv.setText(progressBar.prompt);
                        }
                        mProgressBarClv.setProgress(shownPercent);
                        mProgressBarClv.setText(shownPercent + "%");
                    }
                });

                // A pending cancel is answered on the next progress update
                if (onCancelKeyIsPress) {
                    // Value 2 is sent only after back was pressed; every other update is answered
                    // with 255.
                    Bundle data = new Bundle();
                    data.putInt("WIDGETTYPE", 1015);
                    data.putInt(strKey, 2);
                    sendDataToDiagnose(data);
                } else {
                    Bundle data = new Bundle();
                    data.putInt("WIDGETTYPE", 1015);
                    data.putInt(strKey, 255);
                    sendDataToDiagnose(data);
                }
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent runs first because initData reads getIntent(). An intent with fromHome set
        // only replaces the stored intent and leaves the screen as it is.
        if (!intent.getBooleanExtra("fromHome", false)) {
            initData();
            initListener();
        }
    }

}
