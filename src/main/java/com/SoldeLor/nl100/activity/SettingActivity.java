/*
 * Shows the current run mode and handles taps on the settings rows. The run-mode row opens a
 * single-choice dialog whose chosen index goes straight into setRunMode. Every other row opens its
 * own screen through gotoActivity. TYPE_RUN_MODE and RunEnvironmentSetting.isbDemo are static, so
 * a change made here holds for every screen until the mode is set again.
 */
package com.SoldeLor.nl100.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;

/**
 * Settings: run mode (normal with a VCI, or demo without one) and the way to the language, VCI,
 * update and information screens.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /** 0 normal, 1 demo. */
    public static int TYPE_RUN_MODE = 0;
    private TextView mTvRunMode;

    /** Sets the run mode; the demo flag follows it. */
    public static void setRunMode(int mode) {
        // Writing the mode through this method keeps both values in step. A direct write to
        // TYPE_RUN_MODE would leave isbDemo unchanged.
        TYPE_RUN_MODE = mode;
        // Only 1 turns demo on; 0 or any other value sets isbDemo false.
        RunEnvironmentSetting.isbDemo = mode == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mTitle.tvTitle.setText(R.string.settings);
        mTvRunMode = findViewById(R.id.tv_run_mode);
        showRunMode();
        // Each id here also needs a branch in onClick. A row without one gets the listener but
        // does nothing on tap.
        int[] rows = {R.id.ll_run_mode, R.id.ll_language, R.id.ll_connect_vci, R.id.ll_system_info,
                R.id.ll_update, R.id.ll_contact, R.id.ll_user_guide, R.id.ll_vci_test};
        for (int id : rows) {
            findViewById(id).setOnClickListener(this);
        }
    }

    private void showRunMode() {
        mTvRunMode.setText(TYPE_RUN_MODE == 1 ? R.string.run_mode_demo : R.string.run_mode_normal);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_run_mode) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.setting_run_mode)
                    .setSingleChoiceItems(new String[]{getString(R.string.run_mode_normal), getString(R.string.run_mode_demo)},
                            TYPE_RUN_MODE, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setRunMode(which);
                                    // Refreshes the row text, which onCreate set only from the
                                    // mode at that time.
                                    showRunMode();
                                    dialog.dismiss();
                                }
                            }).show();
        } else if (id == R.id.ll_language) {
            gotoActivity(LanguageActivity.class);
        } else if (id == R.id.ll_connect_vci) {
            gotoActivity(ConnectActivity.class);
        } else if (id == R.id.ll_system_info) {
            gotoActivity(SystemActivity.class);
        } else if (id == R.id.ll_update) {
            gotoActivity(UpdateActivity.class);
        } else if (id == R.id.ll_contact) {
            gotoActivity(ContactActivity.class);
        } else if (id == R.id.ll_user_guide) {
            gotoActivity(UserGuideActivity.class);
        } else if (id == R.id.ll_vci_test) {
            gotoActivity(TestActivity.class);
        }
    }
}
