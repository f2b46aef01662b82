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
import com.SoldeLor.nl100.entity.Input;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.MenuListPath;
import com.SoldeLor.nl100.view.ClearEditText;
import com.ble.api.DataUtil;

/**
 * Text input screen for a diagnose step. OK sends the typed text with key value 1, and back sends
 * key value 2. Both use WIDGETTYPE 1016.
 */
public class ActivityWidget extends BaseActivity implements DiagnoseInter {

    private Input param;
    private String strKey = "strKeyValue";
    /**
     * Lets back send its message only once per shown input. It is reset in onCreate and
     * onNewIntent, but not when the receiver refreshes the prompt.
     */
    private boolean myBackFlag = true;

    HorizontalScrollView mHorizontalScrollView;
    TextView mTitleNameTv;
    TextView mShowWidetTv;
    ClearEditText mContentCet;
    ImageView mOkBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_widget_input);

        mHorizontalScrollView = findViewById(R.id.hsv_widget_input_title);
        mTitleNameTv = findViewById(R.id.tv_widget_input_title_name);
        mShowWidetTv = findViewById(R.id.tv_show_widet_info);
        mContentCet = findViewById(R.id.et_input_char);
        mOkBtn = findViewById(R.id.iv_inputui_ok);

        RunEnvironmentSetting.mContext = this;
        mTitle.tvTitle.setText(RunEnvironmentSetting.menuTitle);
        myBackFlag = true;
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
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initData();
        myBackFlag = true;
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
        this.param = (Input) bundle.getSerializable("GUIPARAM");
        setTitlePath(this.param.title);
        if (!TextUtils.isEmpty(this.param.strPrompt)) {
            mShowWidetTv.setText(this.param.strPrompt);
        }
        // An empty default clears the field, so text left from an earlier prompt is not sent
        // again.
        if (!TextUtils.isEmpty(this.param.strDefault)) {
            mContentCet.setText(this.param.strDefault);
        } else {
            mContentCet.setText("");
        }
        // OK stays disabled after a press until the next prompt arrives.
        mOkBtn.setEnabled(true);
    }

    private void initListener() {
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOkBtn.setEnabled(false);
                String strInput = mContentCet.getText().toString();
                Bundle data = new Bundle();
                data.putInt("WIDGETTYPE", 1016);
                data.putInt(strKey, 1);
                // The text is encoded with the platform default charset, which on Android is
                // UTF-8.
                data.putByteArray("InputResult", strInput.getBytes());
                sendDataToDiagnose(data);
            }
        });
    }

    /**
     * Unlike ActivityProgressBar, this send does not wait before broadcasting.
     */
    private void sendDataToDiagnose(Bundle data) {
        data.putInt("where_are_you_from", 1014);
        Intent intent = new Intent("com.SoldeLor.nl100.DiagnoseService.RECEIVER");
        intent.setPackage(getPackageName());
        intent.putExtras(data);

        sendBroadcast(intent);
    }

    private void setTitlePath(String path) {
        MenuListPath.getInstance().addMenu(this, path);
        mTitleNameTv.setText(param.title);
        mHorizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                mHorizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered only in onCreate, so this single unregister matches it.
        unregisterReceiver(inputReceiver);
    }

    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.SoldeLor.nl100.ActivityWidget.RECEIVER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(inputReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(inputReceiver, intentFilter);
        }
    }

    public BroadcastReceiver inputReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.SoldeLor.nl100.ActivityWidget.RECEIVER".equals(intent.getAction())) {

                Bundle extras = intent.getExtras();
                // Updates the open screen in place. A broadcast without extras keeps the previous
                // param. If param is still null, nothing on screen changes.
                if (extras != null) {
                    param = (Input) extras.getSerializable("GUIPARAM");
                }
                if (param != null) {
                    setTitlePath(param.title);
                    if (!TextUtils.isEmpty(param.strPrompt)) {
                        mShowWidetTv.setText(param.strPrompt);
                    }
                    if (!TextUtils.isEmpty(param.strDefault)) {
                        mContentCet.setText(param.strDefault);
                    } else {
                        mContentCet.setText("");
                    }
                    // Re-enables OK for the new prompt.
                    mOkBtn.setEnabled(true);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        RunEnvironmentSetting.mContext = this;
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    private void backPressed() {
        // Further presses are ignored until a new intent arrives. The screen is not finished here.
        if (!myBackFlag) return;
        myBackFlag = false;
        Bundle data = new Bundle();
        data.putInt("WIDGETTYPE", 1016);
        data.putInt(strKey, 2);
        sendDataToDiagnose(data);
    }

}
