/*
 * Checks the server for a newer app version and offers the upgrade. init must run first with the
 * Application: it keeps the context and reads the installed versionName, which checkUpdate later
 * compares with the version the server returns. When the server version is higher,
 * showNewVersionDialog opens a dialog that cannot be cancelled; either button records the current
 * time in seconds through PreferencesUtil.setAppUpdateChek, and confirming normally opens the
 * store page or, if no app handles that, the download URL kept in the static sUrl. A manual check
 * also reports an up-to-date app and network failures, while an automatic one stays silent in
 * those cases.
 */
package com.SoldeLor.nl100.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.dialog.CustomDialog2;
import com.SoldeLor.nl100.net.HttpCallBack;
import com.SoldeLor.nl100.net.HttpClient;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.net.response.UpdateResponse;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class UpdateHelper {
    private static final String[] appMarktPackage = new String[]{
            "com.xiaomi.market",
            "com.huawei.appmarket",
            "com.oppo.market",
            "com.bbk.appstore"
    };

    /**
     * Set only by init; holds the Application passed in.
     */
    private static Context sContext;
    /**
     * Download address built from the last response with code 200, used as the fallback target
     * when confirming the dialog.
     */
    private static String sUrl;
    /**
     * Installed versionName read by initVersion; stays null if the package lookup fails.
     */
    private static String sAppVersionName;
    /**
     * Server version from the last response with code 200; showNewVersionDialog also assigns it
     * and puts it in the hint text.
     */
    private static String sDestAPPVersion;


    /**
     * Must run before checkUpdate, since initVersion reads the package through sContext and
     * checkUpdate compares against sAppVersionName.
     */
    public static void init(Application context) {
        sContext = context;
        initVersion();
    }

    private static void initVersion() {
        PackageManager packageManager = sContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(sContext.getPackageName(), 0);
            // On NameNotFoundException this line is skipped and sAppVersionName keeps its earlier
            // value.
            sAppVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * 检测更新.
     *
     * @param activity   页面的context(dialog需要依赖在activity上).
     * @param isManual   是否手动点击更新（网络异常的情况下，手动检测更新提示 ， 非手动不提示 ）.
     */

    public static void checkUpdate(Activity activity, boolean isManual) {

        HttpClient httpClient = new HttpClient.Builder()
                .setUrl(SdkConstants.URL_CHECK_UPDATE)
                .create();

        Map<String, String> params = new HashMap<String, String>();
        params.put("AppID", "NexzGOOGLE");
        httpClient.requestGet(params);
        httpClient.setHttpListener(new HttpCallBack() {

            @Override
            public void onSuccess(String json) {
                UpdateResponse updateResponse = new Gson().fromJson(json, UpdateResponse.class);
                // Only code 200 reads the version and path; other codes show nothing, even for a
                // manual check.
                if (updateResponse.getCode() == 200) {
                    sDestAPPVersion = updateResponse.getData().getApp().getVersions(); //未来的版本
                    // The server path is joined to ROOT_URL_FILE as given, without adding a
                    // separator.
                    sUrl = SdkConstants.ROOT_URL_FILE + updateResponse.getData().getApp().getPath();

                    /**
                     * 对比版本 返回的版本是一个未来的版本 ，如果未来的版本大于当前的版本信息提示更新 ，否则提示已经是最新版本
                     */
                    int comparison = compareVersion(sDestAPPVersion, sAppVersionName);

                    // A manual check reports both outcomes; an automatic one shows only the dialog
                    // for a newer version.
                    if (isManual) {
                        if (comparison > 0) {
                            showNewVersionDialog(activity, sDestAPPVersion);
                        } else {
                            ToastUtil.showToast(activity, R.string.is_latest_version);
                        }
                    } else if (comparison > 0) {
                        showNewVersionDialog(activity, sDestAPPVersion);
                    }
                } else {
                    updateResponse.getCode();
                }

            }

            @Override
            public void onFailure(String strMsg) {
                if (isManual) {
                    // Only manual checks tell the user that the request failed.
                    ToastUtil.showToast(FlApplication.sInstance, R.string.network_connection_hint);
                }


            }
        });

    }


    private static void showNewVersionDialog(Context context, String destVersionName) {
        Activity activity = (Activity) context;
        // Showing a dialog on a finishing or destroyed activity's window fails, so the method
        // returns without showing anything.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        sDestAPPVersion = destVersionName;
        CustomDialog2 dialog = new CustomDialog2(context);
        // Both settings together stop outside touches and the back key from closing the dialog, so
        // it closes only through its two buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        dialog.setTitleName2(R.string.prompt);
        dialog.setHintText2(R.string.new_version_found, "V" + sDestAPPVersion + ",", R.string.whether_to_upgrade, "?");

        dialog.setLeftButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dividing milliseconds by 1000 gives whole seconds, which fit the int that
                // setAppUpdateChek stores.
                int nowTime = (int) (System.currentTimeMillis() / 1000);
                PreferencesUtil.setAppUpdateChek(context, nowTime);  //写入当前的时间至 setAppUpdateChek
                dialog.dismiss();

            }
        });
        dialog.setRightButton(R.string.dialog_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int nowTime = (int) (System.currentTimeMillis() / 1000);
                PreferencesUtil.setAppUpdateChek(context, nowTime);  //写入当前的时间至 setAppUpdateChek

                // When the shown hint text equals the if_cancel_gradle string, the dialog just
                // closes and nothing is launched.
                if (dialog.hintTv.getText().toString().equals(context.getString(R.string.if_cancel_gradle))) {
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    // Opens this package's store page through the market: scheme, or without an
                    // app for it the new version's download address from the server.
                    intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Reuses the same VIEW intent with the download URL from the last
                        // successful check instead of the market: address.
                        context.startActivity(intent.setData(Uri.parse(sUrl)));
                    }

                }
            }
        });
    }

    /**
     * 返回值大于0表示前者版本更高，小于0表示更低，等于0表示相同
     */
    public static int compareVersion(String destVersionName, String versionName) {
        // Positive when destVersionName is newer: "2.4.0" against "2.3.9" gives 2004000 - 2003009
        // = 991.
        return verName2verCode(destVersionName) - verName2verCode(versionName);
    }

    private static int verName2verCode(String versionName) {
        try {
            String[] splits = versionName.split("\\.");
            int[] ints = new int[3];
            int length = splits.length; //不足三段的部分按0处理
            for (int i = 0; i < ints.length; i++) {
                if (i >= length) {
                    ints[i] = 0;
                } else {
                    ints[i] = Integer.parseInt(splits[i]);
                }
            }
            // Weights are 1000000, 1000 and 1, so segments up to 999 do not overlap: "2.3.1" gives
            // 2000000 + 3000 + 1 = 2003001.
            return ints[0] * 1000000 + ints[1] * 1000 + ints[2];
        } catch (NumberFormatException e) {
            // Any non-numeric segment turns the whole name into 0, for example "1.2-beta", so such
            // a name compares as older than every numeric version.
            return 0;
        }
    }

}
