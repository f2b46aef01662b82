/*
 * Reads a trouble code from the shared query layout and starts DTCNetWorkActivity with UI_TYPE set
 * to TYPE_DTC and the code as DTC_HTML_ID.
 */
package com.SoldeLor.nl100.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.SoldeLor.nl100.R;

/**
 * Trouble-code query: the code typed in is looked up online in DTCNetWorkActivity.
 */
public class DTCQueryActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_query);
        mTitle.tvTitle.setText(R.string.dtc_query);
        final EditText etCode = findViewById(R.id.et_query);
        etCode.setHint(R.string.store_dtc_hint);
        findViewById(R.id.btn_query).setOnClickListener(v -> {
            // Trimmed and upper-cased, so " p0420 " is sent as "P0420"; an entry that is empty
            // after trimming starts nothing.
            String code = etCode.getText().toString().trim().toUpperCase();
            if (TextUtils.isEmpty(code)) {
                return;
            }
            Intent intent = new Intent(this, DTCNetWorkActivity.class);
            intent.putExtra(DTCNetWorkActivity.UI_TYPE, DTCNetWorkActivity.TYPE_DTC);
            intent.putExtra(DTCNetWorkActivity.DTC_HTML_ID, code);
            startActivity(intent);
        });
    }
}
