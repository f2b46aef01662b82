/*
 * Holds static string helpers: null and blank checks, a case-insensitive equality test over
 * several strings, a database lookup of a vehicle file's version formatted to three decimals, a
 * server request that fetches the prompt text for an error code and shows it as a toast, and a
 * check of the cached configuration for a marker substring.
 */
package com.SoldeLor.nl100.utils;

import android.content.Context;
import android.text.TextUtils;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.CommCache;
import com.SoldeLor.nl100.db.bean.Vehicle;
import com.SoldeLor.nl100.db.service.VehicleService;
import com.SoldeLor.nl100.net.HttpCallBack;
import com.SoldeLor.nl100.net.HttpClient;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.net.response.LoginResponse;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringUtils {
    /**
     * Checks whether the string is null, blank or "null".
     *
     * @param str Param.
     * @return true if empty
     */
    public static boolean isEmpty(String str) {
        // Trims before both comparisons, so "  ", " null " and "NULL" all count as empty; the
        // literal text null is treated like a null reference.
        return str == null || "".equalsIgnoreCase(str.trim()) || "null".equalsIgnoreCase(str.trim());
    }

    /**
     * Each argument is compared with the one before it, ignoring case, so ("ab", "AB", "Ab") gives
     * true. With zero or one argument no comparison runs and the result is true. A null argument
     * that follows a non-null one throws NullPointerException.
     */
    public static boolean isEquals(String... str) {
        String previous = null;
        for (String current : str) {
            if (previous != null) {
                if (!current.equalsIgnoreCase(previous)) {
                    return false;
                }
            }
            previous = current;
        }
        return true;
    }


    /**
     * 查询数据库，返回版本号
     *
     * @param file_name
     */
    public static String getVersion(String file_name) {
        // 1.0 is the result when no vehicle row matches or the query throws.
        double version = 1.0;

        LogUtil.dt("dong", "查询： " + file_name);
        try {
            // The lookup uses the login serial, the file name and AppFilePath.getPath(ROOT_LANGUAGE). Only the
            // first match is used.
            List<Vehicle> vehicles = VehicleService.instance().queryVehicleToFileNameAndLanguage(PreferencesUtil.getSerPreferences(FlApplication.sInstance), file_name, AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE));


            if (vehicles.size() > 0) {
                Vehicle vehicle = vehicles.get(0);
                version = vehicle.getVersion();
                LogUtil.dt("dong", "查询结果： "+ file_name +"  -- "+ new Gson().toJson(vehicle));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // %.3f rounds to three decimals in the default locale: 2.5 gives "2.500", and a locale
        // with a decimal comma gives "2,500".
        return String.format("%.3f", version);
    }


    /**
     * warn_content is only written to the log; the toast shows the text from the server response
     * or the failure message.
     */
    public static void getErrorPrompt(Context context,int errCode, String warn_content){
        LogUtil.dt("dong", "原错误提示: errCode: "+errCode + "   " + warn_content);
        HttpClient httpClient = new HttpClient.Builder()
                .setUrl(SdkConstants.GET_ERROR_PROMPT)
                .create();
        Map<String,String> params = new HashMap<String,String>();
        // The code is sent as a decimal string, for example 404 becomes "404".
        params.put("errorCode", ""+errCode);
        params.put("language", AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE));
        httpClient.requestNativeGet(params, null);
        httpClient.setHttpListener(new HttpCallBack() {
            @Override
            public void onSuccess(String json) {

                LoginResponse loginResponse = new Gson().fromJson(json, LoginResponse.class);
                // A null parse result, as Gson returns for an empty body, ends the callback
                // without a toast.
                if (loginResponse == null) {
                    return;
                }
                // Code 200 shows the data field; any other code shows the server's message
                // instead.
                if (loginResponse.getCode() == 200) {
                    LogUtil.dt("dong", "翻译后提示："+ loginResponse.getData());
                    ToastUtil.showToast(context, loginResponse.getData());
                } else {
                    ToastUtil.showToast(context, loginResponse.getMessage());

                }

            }
            @Override
            public void onFailure(String strMsg) {
                LogUtil.dt("dong", "onFailure: "+ strMsg);
                ToastUtil.showToast(context, strMsg);
            }
        });
        LogUtil.dt("dong", "map2: "+ new Gson().toJson(params) );



    }

    /**
     * 判断该设备是否显示原标识（配置中包含555时显示）
     * @param context
     * @return
     */
    public static boolean useOriginalLogo(Context context) {
        String config = CommCache.getConfig(context);
        // A plain substring test: configs such as "1555" or "5550" also return true, while null or
        // "" returns false.
        return !TextUtils.isEmpty(config) && config.contains("555");
    }



}
