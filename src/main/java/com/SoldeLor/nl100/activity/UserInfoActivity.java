/*
 * Fills account and serial from stored preferences, and email and phone from the user info held by
 * the application instance. Account and serial show even when no user info is held.
 */
package com.SoldeLor.nl100.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.net.response.UserInfoResponse;
import com.SoldeLor.nl100.utils.PreferencesUtil;

/**
 * The signed-in user's details, as the home screen fetched them from the server at start.
 */
public class UserInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        mTitle.tvTitle.setText(R.string.user_info);
        UserInfoResponse.DataBean info = FlApplication.sInstance.getUserInfo();
        ((TextView) findViewById(R.id.tv_account)).setText(PreferencesUtil.getAccountPreferences(this));
        ((TextView) findViewById(R.id.tv_serial)).setText(PreferencesUtil.getSerPreferences(this));
        // getUserInfo may return null. Then email and phone keep whatever the layout gives them.
        if (info != null) {
            ((TextView) findViewById(R.id.tv_email)).setText(info.getEmail());
            ((TextView) findViewById(R.id.tv_phone)).setText(info.getPhone());
        }
    }
}
