/*
 * Fetches the languages the server allows for this device, lists them with the saved choice
 * marked, and restarts the app once the user picks one. onCreate binds the list view before
 * initData sends the request, so the success callback can attach its adapter to it. initData posts
 * the stored serial number to the language-list endpoint with a progress dialog showing. A reply
 * with code 200 is mapped to display rows by getLanguageData, and the saved preference picks the
 * highlighted row. Any other code offers a return to login, and a transport failure shows the
 * error as a toast.
 */
package com.SoldeLor.nl100.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.LanguageAdapter;
import com.SoldeLor.nl100.bean.Language;
import com.SoldeLor.nl100.bean.LanguageListBean;
import com.SoldeLor.nl100.config.CommCache;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.net.HttpCallBack;
import com.SoldeLor.nl100.net.HttpClient;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LanguageActivity extends BaseActivity {
    private static final String TAG = "LanguageActivity";
    private ListView mLv;
    private LanguageAdapter mAdapter;
    /**
     * Null until the first successful reply, then replaced with a fresh list on each one.
     */
    private List<Language> mData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        // Must run before initData, since the success callback calls setAdapter on mLv.
        initView();

        initData();
    }

    private void initView() {
        // mTitle is inherited from BaseActivity.
        mTitle.tvTitle.setText(R.string.language);
        mLv = findViewById(R.id.lv_language_activity);
    }
    private void initData() {
        showDialog();
        // The flag is cleared after disConnectWifi, so this branch runs only once until something
        // sets it again; the 200 ms sleep blocks the calling thread before the request is built,
        // and an interruption is only logged.
        if (Config.LINK_TYPE == 1 && RunEnvironmentSetting.bluetoothConnection) {
            disConnectWifi();
            RunEnvironmentSetting.bluetoothConnection = false;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        HttpClient client = new HttpClient.Builder().setUrl(SdkConstants.PRODUCT_LANGUAGELIST).create();
        Map<String,String> map = new HashMap<>();
        // The device is identified to the server solely by the serial number kept in preferences.
        map.put("serialNumber", PreferencesUtil.getSerPreferences(LanguageActivity.this));
        client.requestPost(map);
        client.setHttpListener(new HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                LogUtil.dt("dong","语言支持列表："+result);
                dismissDialog();
                LanguageListBean languageListBean = new Gson().fromJson(result, LanguageListBean.class);
                // Only code 200 builds the list; any other code goes to the login prompt below,
                // and the progress dialog is already gone in both cases.
                if (languageListBean.getCode()==200){
                    List<String> language = languageListBean.getLanguage();
                    mData = getLanguageData(language);
                    String languagePreferences = PreferencesUtil.getLanguagePreferences(LanguageActivity.this);
                    StringBuilder stringBuilder = new StringBuilder();
                    // Stays -1 when no row matches the saved code, which the adapter receives as
                    // is. For example, a reply of EN, DE with "DE" saved gives rows EN, DE and
                    // index 1. If the saved code appears twice, the later row wins.
                    int theSelectedIndex = -1;
                    for (int i = 0; i < mData.size(); i++) {
                        // The log string is just each row's toString joined with trailing dashes,
                        // for debugging only.
                        stringBuilder.append(mData.get(i)+"-");
                        if (mData.get(i).langueType.equals(languagePreferences)){
                            theSelectedIndex = i;
                        }
                    }
                    LogUtil.it(TAG, stringBuilder.toString());
                    mAdapter = new LanguageAdapter(LanguageActivity.this, mData,theSelectedIndex);
                    mLv.setAdapter(mAdapter);
                    mAdapter.setOnItemClickListener(new LanguageAdapter.OnItemClickListener() {
                        @Override
                        public void OnItemClick() {
                            // The chosen language is reported to the server before the restart.
                            LanguageAdapter.getData(PreferencesUtil.getLanguagePreferences(LanguageActivity.this), LanguageActivity.this);
                            // The dialog cannot be cancelled or dismissed by an outside touch, and
                            // it has no other button, so the user can only confirm the restart.
                            CustomDialog dialog = new CustomDialog(LanguageActivity.this);
                            dialog.show();
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setHintText(getString(R.string.need_restart_app));
                            dialog.setLeftButton(R.string.dialog_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // NEW_TASK with CLEAR_TASK starts SplashActivity in a fresh
                                    // task with every existing activity removed; killProcess then
                                    // ends this process, so the app starts again from scratch.
                                    startActivity(new Intent(LanguageActivity.this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            });
                        }
                    });
                }
                else {
                    // This dialog stays cancelable, so the user may also back out without choosing
                    // either button.
                    CustomDialog dialog = new CustomDialog(LanguageActivity.this);
                    dialog.show();
                    dialog.setHintText(getString(R.string.whether_to_login));
                    dialog.setLeftButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setRightButton(R.string.dialog_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Every open activity is finished before the login screen opens, so
                            // Back does not return here.
                            FlApplication.sInstance.finishAllActivity();
                            LoginActivity.actStart(LanguageActivity.this);
                            dialog.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                // The progress dialog is closed on failure as well, and the list keeps its
                // previous adapter, if any.
                dismissDialog();
                ToastUtil.showToast(LanguageActivity.this,errorMsg);

            }
        });


    }

    /**
     * Turns server codes into rows in the server's order, each with its display name from string
     * resources. Codes outside the known set are dropped, a repeated code gives a repeated row,
     * and an empty input gives an empty list. The codes differ from one another, so each entry
     * matches at most one branch.
     */
    private List<Language> getLanguageData(List<String> language) {
        List<Language> list = new ArrayList<>();
        CommCache.getProduct(this);

        for (int j = 0; j < language.size(); j++) {
            if (language.get(j).equals("EN")){
                list.add(new Language("EN", getString(R.string.languages_english)));
            }
            if (language.get(j).equals("DE")){
                list.add(new Language("DE", getString(R.string.languages_german)));
            }
            if (language.get(j).equals("SP")){
                list.add(new Language("SP", getString(R.string.languages_spanish)));
            }
            if (language.get(j).equals("FR")){
                list.add(new Language("FR", getString(R.string.languages_french)));
            }
            if (language.get(j).equals("KR")){
                list.add(new Language("KR", getString(R.string.languages_korean)));
            }
            if (language.get(j).equals("PL")){
                list.add(new Language("PL", getString(R.string.languages_polish)));
            }
            if (language.get(j).equals("IT")){
                list.add(new Language("IT", getString(R.string.languages_italian)));
            }
            if (language.get(j).equals("PT")){
                list.add(new Language("PT", getString(R.string.languages_portuguese)));
            }
            if (language.get(j).equals("RU")){
                list.add(new Language("RU", getString(R.string.languages_russian)));
            }
            if (language.get(j).equals("CZ")){
                list.add(new Language("CZ", getString(R.string.languages_czech)));
            }
            if (language.get(j).equals("EL")){
                list.add(new Language("EL", getString(R.string.languages_greece)));
            }
            if (language.get(j).equals("DU")){
                list.add(new Language("DU", getString(R.string.languages_dutch)));
            }
            if (language.get(j).equals("HU")){
                list.add(new Language("HU", getString(R.string.languages_hungarian)));
            }
            if (language.get(j).equals("JP")){
                list.add(new Language("JP", getString(R.string.languages_japanese)));
            }
            if (language.get(j).equals("VI")){
                list.add(new Language("VI", getString(R.string.languages_vietnamese)));
            }
            if (language.get(j).equals("TW")){
                list.add(new Language("TW", getString(R.string.languages_chinese_traditional)));
            }
            if (language.get(j).equals("CN")){
                list.add(new Language("CN", getString(R.string.languages_chinese_simplified)));
            }
        }
        return list;
    }
}
