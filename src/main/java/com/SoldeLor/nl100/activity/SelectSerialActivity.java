/*
 * Lets the user edit the stored serial. The field starts with the saved value from
 * PreferencesUtil. The commit button writes the normalised entry back and closes the screen, so
 * later reads of getSerPreferences return the new value.
 */
package com.SoldeLor.nl100.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.ToastUtil;

/**
 * Chooses the VCI serial number that the app links to and that its software is kept under.
 */
public class SelectSerialActivity extends BaseActivity {
    private EditText mEtSerial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_serial);
        mTitle.tvTitle.setText(R.string.serial_number);
        mEtSerial = findViewById(R.id.et_serial);
        mEtSerial.setText(PreferencesUtil.getSerPreferences(this));
        findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is trimmed and upper-cased before the empty check, so " ab12 " is
                // stored as "AB12" and an entry of spaces alone counts as empty.
                String serial = mEtSerial.getText().toString().trim().toUpperCase();
                if (TextUtils.isEmpty(serial)) {
                    ToastUtil.showToast(SelectSerialActivity.this, R.string.serial_is_empty);
                    return;
                }
                // Only reached for non-empty input, so a blank entry never overwrites the saved
                // serial and the screen stays open.
                PreferencesUtil.setSerPreferences(SelectSerialActivity.this, serial);
                finish();
            }
        });
    }
}
