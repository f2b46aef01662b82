/*
 * Signs in. onCreate fills the fields from the stored account and password, and onClick either
 * opens FindPasswordActivity or posts account, password and the stored serial number to URL_LOGIN.
 * On code 200 with non-empty data, the data becomes FlApplication.sToken; account, password,
 * account type 0 and product name are stored, and MainActivity opens before this screen finishes.
 * Any other answer, or a network failure, shows a toast and leaves the fields for another try.
 */
package com.SoldeLor.nl100.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.net.HttpCallBack;
import com.SoldeLor.nl100.net.HttpClient;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.net.response.LoginResponse;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in: account and password go to the server, whose answer carries the token. The account is
 * kept for the next start and the home screen opens.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText mEtAccount;
    private EditText mEtPassword;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity, such as the
     * application.
     */
    public static void actStart(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mTitle.tvTitle.setText(R.string.login);
        mEtAccount = findViewById(R.id.et_account);
        mEtPassword = findViewById(R.id.et_password);
        mEtAccount.setText(PreferencesUtil.getAccountPreferences(this));
        mEtPassword.setText(PreferencesUtil.getPassPreferences(this));
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_forgot_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_forgot_password) {
            gotoActivity(FindPasswordActivity.class);
            return;
        }
        // The account is trimmed but the password is not, so leading or trailing spaces in it are
        // sent and stored as typed.
        final String account = mEtAccount.getText().toString().trim();
        final String password = mEtPassword.getText().toString();
        if (TextUtils.isEmpty(account)) {
            ToastUtil.showToast(this, R.string.account_is_empty);
            return;
        }
        // The showDialog here is matched by the dismissDialog that opens each of the two
        // callbacks.
        showDialog();
        Map<String, String> map = new HashMap<>();
        map.put("account", account);
        map.put("password", password);
        map.put("serialNumber", PreferencesUtil.getSerPreferences(this));
        HttpClient client = new HttpClient.Builder().setUrl(SdkConstants.URL_LOGIN).create();
        client.requestPost(map);
        client.setHttpListener(new HttpCallBack() {
            @Override
            public void onSuccess(String json) {
                dismissDialog();
                LoginResponse response = new Gson().fromJson(json, LoginResponse.class);
                // A 200 answer without token data is treated as a failure too, and the server's
                // message is added to the toast.
                if (response.getCode() != 200 || TextUtils.isEmpty(response.getData())) {
                    ToastUtil.showToast(LoginActivity.this, getString(R.string.login_failed) + ": " + response.getMessage());
                    return;
                }
                // The token lives only in memory. The stored account and password are what fill
                // the form again on the next start.
                FlApplication.sToken = response.getData();
                PreferencesUtil.setAccountPreferences(LoginActivity.this, account);
                PreferencesUtil.setPassPreferences(LoginActivity.this, password);
                PreferencesUtil.setAccountType(LoginActivity.this, 0);
                PreferencesUtil.setProductName(LoginActivity.this, Config.V_VEHICLE_NAME);
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // If a MainActivity is already in the task, the screens above it are closed
                // instead of a second copy being stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String msg) {
                dismissDialog();
                ToastUtil.showToast(LoginActivity.this, R.string.network_connection_hint);
            }
        });
    }
}
