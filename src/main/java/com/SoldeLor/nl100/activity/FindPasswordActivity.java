/*
 * Resets an account password in two steps. getCode asks the server to send a verification code to
 * the entered email address or phone number, and commit sends the account, the code and the new
 * password once the local checks pass. After a code is sent, the get-code button is disabled, and
 * the activity's own Handler drives a countdown through handleMessage, one message per second,
 * until the button is enabled again. Both requests show a progress dialog and close it on success
 * or failure.
 */
package com.SoldeLor.nl100.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.net.HttpCallBack;
import com.SoldeLor.nl100.net.HttpClient;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.net.response.BaseResponse;
import com.SoldeLor.nl100.utils.CommUtils;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.StringUtils;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class FindPasswordActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {
    private Button mBtnGetCode;
    private EditText mEtAccount;
    private EditText mEtCode;
    private EditText mEtPsd;
    private EditText mEtPsdSecond;
    /**
     * A Handler whose callback is this activity; the what value of each message carries the
     * seconds left in the countdown.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_psd);
        initView();
    }

    private void initView(){
        mHandler = new Handler(this);
        mEtAccount = findViewById(R.id.et_account);
        mEtCode = findViewById(R.id.et_auth_code);
        mEtPsd = findViewById(R.id.et_password);
        mEtPsdSecond = findViewById(R.id.et_second_password);
        mBtnGetCode = findViewById(R.id.btn_get_code);
        mBtnGetCode.setOnClickListener(this);
        findViewById(R.id.btn_commit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_code:
                getCode();
                break;
            case R.id.btn_commit:
                commit();
                break;
        }
    }

    /**
     * 获取验证码
     */
    public void getCode(){
        String account = mEtAccount.getText().toString();
        String type = "";
        String len = "";
        // type is "1" for an email address and "2" for anything else, and a "2" value must then
        // pass the phone-number check.
        if (CommUtils.isEmail(account)) {
            type = "1";
        } else {
            type = "2";
        }
        String language = AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE);
        // len is "2" for the CN and TW language settings and "1" for any other.
        if (language.equals("CN") || language.equals("TW")) {
            len = "2";
        } else {
            len = "1";
        }
        // Empty input is rejected here, after type and len are already computed; an email address
        // gets no check beyond CommUtils.isEmail.
        if (TextUtils.isEmpty(account)) {
            ToastUtil.showToast(this, getString(R.string.phone_or_email_cannot_be_empty));
            return;
        }
        if (type.equals("2")) {
            if (!CommUtils.isPhoneNumber(account)) {
                ToastUtil.showToast(this, getString(R.string.phone_email_format_error));
                return;
            }
        }
        showDialog();
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("type", type);
        params.put("len", len);
        params.put("codeType", "2");
        HttpClient client = new HttpClient.Builder().setUrl(SdkConstants.URL_GET_CODE).create();
        client.requestGet(params);
        client.setHttpListener(new HttpCallBack() {
            @Override
            public void onSuccess(String body) {
                dismissDialog();
                BaseResponse response = new Gson().fromJson(body, BaseResponse.class);
                if (response.getCode() == 200) {
                    ToastUtil.showToast(FindPasswordActivity.this, R.string.email_send_success);
                    LogUtil.dt("dong", "成功: "+response.getMessage());
                    // The button stays unclickable until the countdown, which starts at 180,
                    // reaches zero.
                    mBtnGetCode.setClickable(false);
                    mHandler.sendEmptyMessage(180);
                } else {
                    LogUtil.dt("dong", "失败: "+response.getCode()+"   " +response.getMessage());
                    StringUtils.getErrorPrompt(FindPasswordActivity.this,response.getCode(),response.getMessage());
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                // A network failure shows a send-failed toast and leaves the button clickable.
                dismissDialog();
                ToastUtil.showToast(FindPasswordActivity.this, R.string.email_send_failed);
                LogUtil.dt("dong", "onFailure: "+errorMsg);
            }
        });
    }

    /**
     * 提交
     */
    private void commit(){
        String password = mEtPsd.getText().toString();
        String secondPW = mEtPsdSecond.getText().toString();
        String account = mEtAccount.getText().toString();
        String code = mEtCode.getText().toString();
        // The checks run in this order and stop at the first failure, so only one toast is shown;
        // both password fields must be non-empty and equal.
        if (TextUtils.isEmpty(account)) {
            ToastUtil.showToast(FindPasswordActivity.this, getString(R.string.account_is_empty));
            return;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showToast(FindPasswordActivity.this, getString(R.string.auth_code_is_empty));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(FindPasswordActivity.this, getString(R.string.password_is_empty));
            return;
        }
        if (TextUtils.isEmpty(secondPW)) {
            ToastUtil.showToast(FindPasswordActivity.this, getString(R.string.password_is_empty));
            return;
        }
        if (!password.equals(secondPW)) {
            ToastUtil.showToast(FindPasswordActivity.this, getString(R.string.password_were_inconsistent));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("newPassword", password);
        params.put("vcode", code);
        params.put("status", "1");
        showDialog();
        HttpClient client = new HttpClient.Builder().setUrl(SdkConstants.URL_FIND_PASSWORD).create();
        // Sent as a form body, so the new password and the code stay out of the URL.
        client.requestPost(params);
        client.setHttpListener(new HttpCallBack() {
            @Override
            public void onSuccess(String body) {

                dismissDialog();
                BaseResponse response = new Gson().fromJson(body, BaseResponse.class);
                // Only code 200 closes the screen; other codes go to the shared error prompt, and
                // the fields are kept for another try.
                if (response.getCode() == 200) {
                    ToastUtil.showToast(FindPasswordActivity.this, getString(R.string.set_password_success));
                    finish();
                } else {
                    StringUtils.getErrorPrompt(FindPasswordActivity.this, response.getCode(), response.getMessage());
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                dismissDialog();
                ToastUtil.showToast(FindPasswordActivity.this, R.string.network_connection_hint);
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        //验证码重新获取倒计时，msg.what为剩余秒数
        int secondsLeft = msg.what;
        if (secondsLeft > 0) {
            mBtnGetCode.setText(getString(R.string.reacquire_after, secondsLeft));
            mHandler.sendEmptyMessageDelayed(--secondsLeft, 1000);
        } else {
            mBtnGetCode.setClickable(true);
            mBtnGetCode.setText(R.string.get_auth_code);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown messages so that none reaches handleMessage after the activity
        // is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
