package com.SoldeLor.nl100.activity;

import android.os.Bundle;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.utils.AppFileUtil;

/**
 * Shown after a base-data reset: fetches the base data again, then hands over to the store.
 */
public class InitializationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialization);
        mTitle.tvTitle.setText(R.string.initializing_base_data);
        AppFileUtil.checkBaseData(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The store has opened over this screen.
        finish();
    }
}
