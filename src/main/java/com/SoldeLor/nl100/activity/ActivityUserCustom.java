package com.SoldeLor.nl100.activity;

import android.os.Bundle;
import android.view.View;

import com.SoldeLor.nl100.DiagnoseInter;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.utils.LogUtil;
import com.ble.api.DataUtil;

/**
 * Screen with a layout only. Received bytes go to interrupt as a hex string. Tapping the title
 * calls backPressed, which does nothing, so no reply is sent.
 */
public class ActivityUserCustom extends BaseActivity implements DiagnoseInter {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_user_custom);
        mTitle.tvTitle.setOnClickListener(new View.OnClickListener() {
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

    private void backPressed() {

    }
}
