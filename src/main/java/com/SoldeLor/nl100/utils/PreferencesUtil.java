/*
 * Persists the app's settings, login details, device and firmware details and a few timestamps as
 * key/value pairs in one private SharedPreferences file, reached through getPrefer, so every
 * getter and setter here reads or writes the same store. Each value has a fixed key constant and a
 * fixed type, and each getter supplies the default returned before its setter has ever run.
 * Setters write with commit, which updates the in-memory copy and saves to disk before returning,
 * then reports success as a boolean. The waveform color map is the only value this class itself
 * converts to and from JSON, with Gson; every other value is stored as a plain string, int, long,
 * float or boolean.
 */
package com.SoldeLor.nl100.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.config.CommCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * A key must keep one type for its whole life: reading it with a getter of another type, such as
 * getInt on a key saved with putString, throws ClassCastException. Changing the type behind a key
 * constant therefore needs the old entry removed first.
 */
public class PreferencesUtil {
    /**
     * Key for the external storage path; getExternalStoragePathPreferences returns "" until a path
     * has been saved.
     */
    private static final String App_Data_Storage_Path = "data_storage_path";
    private static final String ExitConfig = "ExitConfig";

    private static final String Train_Crew = "Train_Crew";

    private static final String Setting_Lanage_Key = "setting_language";
    private static final String Setting_Lanage_DefValue = "";

    private static final String Setting_Unit_Key = "setting_unit";

    private static final String Serial_Config_Save = "Serial_Config_Save";
    private static final String Lanage_Key = "language";
    private static final String Setting_Login_Ser = "setting_login_ser";
    private static final String Setting_Login_Account = "setting_login_account";
    private static final String Setting_Login_Pass = "setting_login_pas";

    /**
     * Boolean key written by setRecoveryServicePreferences and read back as false until it is set.
     */
    private static final String User_Exit_App = "user_exit_app";  //APP意外退出后返回

    private static final String appstore_mcuid_key = "appstore_mcuid";  //应用商店，mcuid 是保存USB设备的唯一标识

    private static final String setting_app_skipupdate = "setting_app_skipupdate"; //跳过此版本

    /**
     * Name of the single preferences file every accessor opens through getPrefer; renaming it
     * would start from an empty store, with every getter back at its default.
     */
    private static final String SHARED_PATH = "app_share";

    private static final String ANDORID11_TIP = "andorid11_tip";  //android11提示框。

    private static final String PRODUCT_NAME = "product_name";

    private static final String setting_name = "setting_name";

    private static final String setting_address = "setting_address";  //设置-- 基本信息 地址信息

    private static final String BasecVersion = "BasecVersion";  //主基座版本信息

    private static final String USER_EMAIL = "user_email";  //登录的邮箱

    private static final String ACCOUNT_TYPE = "account_type";  //用户账号的登录类型

    private static final String DataStream_Waveform_Key = "waveform_color";  //数据流波形颜色

    /**
     * Stored as a String even though it holds a count, so it must be read with getString as
     * getVechileUseCount does.
     */
    private static final String VEHICLE_USE_COUNT = "vehicle_use_count";

    private static final String VCI_LINK_TYPE = "vci_link_type";
    private static final String VCI_SERIAL_NUMBER = "vci_serial_number";
    private static final String VCI_FIRMWARE_VERSION = "vci_firmware_version";


    /**
     * Unlike most setters this returns nothing, so the caller cannot see whether commit succeeded.
     */
    public static void setVechileUseCount(Context context, String vechileUseCount){
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(VEHICLE_USE_COUNT, vechileUseCount);
        editor.commit();
    }

    public static String getVechileUseCount(Context context){
        SharedPreferences share = getPrefer(context);
        // Returns "" before any count has been saved.
        return share.getString(VEHICLE_USE_COUNT,"");
    }

    private static final String firmware_version = "firmware_version";  //主基座固件版本信息

    /**
     * Returns "0" rather than "" before a version has been saved, unlike the other string getters
     * here.
     */
    public static String getFirmwareVersion(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getString(firmware_version, "0");
    }

    /**
     * Returns nothing, so a failed commit is not reported; the value is read back by
     * getFirmwareVersion.
     */
    public static void setFirmwareVersion(Context context, String firmware) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(firmware_version, firmware);
        editor.commit();
    }

    /**
     * 记录上传logs时间标志，
     *
     * @param context
     * @param value
     * @return false --- 应用保存失败，
     */
    private static final String LOG_UPLOAD_TIME2 = "log_upload_time2";

    /**
     * Stores the value as a long under LOG_UPLOAD_TIME2 and returns commit's result.
     */
    public static boolean setLogUploadTime(Context context, long value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        editor.putLong(LOG_UPLOAD_TIME2, value);
        return editor.commit();
    }

    public static long getLogUploadTime(Context context) {
        SharedPreferences share = getPrefer(context);
        // 0 is returned both when nothing has been recorded and when 0 was stored, so the two
        // cases cannot be told apart.
        return share.getLong(LOG_UPLOAD_TIME2, 0L);
    }

    /**
     * Float key holding the reference maximum voltage; its getter defaults to 0.
     */
    private static final String SET_CANKAO_MAX_VOLTAGE = "set_cankao_max_voltage";

    /**
     * 设置参考最大电压设置参考最大电压,只保存
     *
     * @param context
     * @param voltage
     */
    public static boolean setMaxCankaoVoltage(Context context, float voltage) {
        // The value is stored as a float exactly as passed; no range check against the minimum is
        // made here.
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        editor.putFloat(SET_CANKAO_MAX_VOLTAGE, voltage);
        return editor.commit();
    }

    public static float getMaxCankaoVoltage(Context context) {
        SharedPreferences preferences = getPrefer(context);
        // Defaults to 0f when nothing has been saved.
        return preferences.getFloat(SET_CANKAO_MAX_VOLTAGE, 0f);
    }


    /**
     * Float key holding the reference minimum voltage; paired with SET_CANKAO_MAX_VOLTAGE but with
     * its own default.
     */
    private static final String SET_CANKAO_MIN_VOLTAGE = "set_cankao_min_voltage";

    public static boolean setMinCankaoVoltage(Context context, float voltage) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        editor.putFloat(SET_CANKAO_MIN_VOLTAGE, voltage);
        return editor.commit();
    }

    public static float getMinCankaoVoltage(Context context) {
        SharedPreferences preferences = getPrefer(context);
        // Defaults to -1000f, so a pair never saved reads as min -1000 and max 0.
        return preferences.getFloat(SET_CANKAO_MIN_VOLTAGE, -1000f);
    }

    /**
     * 记录sd卡路径
     *
     * @param context
     * @param path
     */

    public static boolean setExternalStoragePathPreferences(Context context, String path) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // Editor.putString with a null value removes the key, so saving null makes the getter
        // return "" again.
        editor.putString(App_Data_Storage_Path, path);
        return editor.commit();
    }

    public static String getExternalStoragePathPreferences(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getString(App_Data_Storage_Path, "");
    }

    /*记录app是否设置权限退出程序
     *只记录这一次操作，直接设置 Preferences
     * */
    public static boolean setExitConfigPreferences(Context context, boolean value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // Boolean stored under ExitConfig; getExitConfigPreferences returns false until this is
        // written.
        editor.putBoolean(ExitConfig, value);
        return editor.commit();
    }

    public static boolean getExitConfigPreferences(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getBoolean(ExitConfig, false);
    }

    public static boolean setTrain_CrewSavePreferences(Context context, String value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // Stored as an opaque string; no parsing or validation happens here.
        editor.putString(Train_Crew, value);
        return editor.commit();
    }

    public static String getTrain_CrewSavePreferences(Context context) {
        SharedPreferences share = getPrefer(context);
        // Returns "" before any value has been saved.
        return share.getString(Train_Crew, "");
    }

    /**
     * MODE_PRIVATE limits the file to this app's user id. Every accessor calls this, so all of
     * them share one SharedPreferences instance for the name SHARED_PATH.
     */
    public static SharedPreferences getPrefer(Context context) {
        return context.getSharedPreferences(SHARED_PATH, Context.MODE_PRIVATE);
    }

    /**
     * 恢复Service返回标记
     *
     * @param context
     * @param recovery
     * @return
     */
    public static boolean setRecoveryServicePreferences(Context context, boolean recovery) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // Written under User_Exit_App; getRecoveryServicePreferences returns false until this
        // stores true.
        editor.putBoolean(User_Exit_App, recovery);
        return editor.commit();
    }

    public static boolean getRecoveryServicePreferences(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getBoolean(User_Exit_App, false);
    }

    public static boolean setUnitPreferences(Context context, int value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // Stored as an int; getUnitPreferences returns 0 when nothing has been saved, so 0 is the
        // unit used by default.
        editor.putInt(Setting_Unit_Key, value);
        return editor.commit();
    }

    public static int getUnitPreferences(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getInt(Setting_Unit_Key, 0);
    }

    public static boolean setSerial_Config_SavePreferences(Context context, String value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // Stored as an opaque string under Serial_Config_Save.
        editor.putString(Serial_Config_Save, value);
        return editor.commit();
    }

    public static String getSerial_Config_SavePreferences(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getString(Serial_Config_Save, "");
    }


    //语言设置
    public static boolean setLanguagePreferences(Context context, String value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // Stored under Setting_Lanage_Key.
        editor.putString(Setting_Lanage_Key, value);
        return editor.commit();
    }

    public static String getLanguagePreferences(Context context) {
        SharedPreferences share = getPrefer(context);
        CommCache.getProduct(context);
        // Returns "" when no language has been chosen.
        return share.getString(Setting_Lanage_Key, "");
    }

    public static boolean setSerPreferences(Context context, String value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // The login serial saved here is also the first lookup argument of StringUtils.getVersion,
        // so changing it changes which vehicle rows that query matches.
        editor.putString(Setting_Login_Ser, value);
        return editor.commit();
    }

    public static String getSerPreferences(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getString(Setting_Login_Ser, "");
    }

    public static boolean setAccountPreferences(Context context, String value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // Account name stored as given; the getter returns "" before it is set.
        editor.putString(Setting_Login_Account, value);
        return editor.commit();
    }

    public static String getAccountPreferences(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getString(Setting_Login_Account, "");
    }

    //用户登录的类型
    public static boolean setAccountType(Context context, int value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // Stored as an int; getAccountType returns 0 when no login type has been recorded.
        editor.putInt(ACCOUNT_TYPE, value);
        return editor.commit();
    }

    public static int getAccountType(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getInt(ACCOUNT_TYPE, 0);
    }

    /**
     * The password is not kept: this file is readable in clear from backups and rooted devices. A
     * password that an earlier version kept here is removed.
     */
    public static boolean setPassPreferences(Context context, String value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        editor.remove(Setting_Login_Pass);
        return editor.commit();
    }

    /**
     * Empty string unless an earlier version kept a password here (setPassPreferences removes it).
     */
    public static String getPassPreferences(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getString(Setting_Login_Pass, "");
    }

    /**
     * 记录程序安装后是否进行提示android11
     *
     * @param context
     * @return
     */

    public static boolean getAndroid11_Tip(Context context) {
        SharedPreferences share = getPrefer(context);
        // Defaults to true, so on a fresh install the tip is pending until
        // setAndroid11_Tip(context, false) has been stored.
        return share.getBoolean(ANDORID11_TIP, true);
    }

    public static boolean setAndroid11_Tip(Context context, boolean value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        editor.putBoolean(ANDORID11_TIP, value);
        return editor.commit();
    }

    /**
     * appstore_mcuid_key 应用商店，mcuid 是保存USB设备的唯一标识
     *
     * @return
     */
    public static String getMcuidPreferences(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getString(appstore_mcuid_key, "");
    }

    public static boolean setMcuidPreferences(Context context, String ser) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // The identifier is stored as given and read back by getMcuidPreferences, which returns ""
        // before it is set.
        editor.putString(appstore_mcuid_key, ser);
        return editor.commit();
    }

    /**
     * 项目名称
     */
    public static String getProductName(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getString(PRODUCT_NAME, "");
    }

    public static boolean setProductName(Context context, String ser) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // Stored under PRODUCT_NAME; getProductName returns "" until this runs.
        editor.putString(PRODUCT_NAME, ser);
        return editor.commit();
    }


    public static boolean setAddressPreferences(Context context, String value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // Address text from the settings screen, stored as given under setting_address.
        editor.putString(setting_address, value);
        return editor.commit();
    }

    public static String getAddressPreferences(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getString(setting_address, "");
    }


    public static boolean setNamePreferences(Context context, String value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // Stored under setting_name; getNamePreferences returns "" until this runs.
        editor.putString(setting_name, value);
        return editor.commit();
    }

    public static String getNamePreferences(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getString(setting_name, "");
    }
    public static boolean setBasecVersion(Context context, String value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // Stored under BasecVersion; its getter returns "" rather than "0", unlike
        // getFirmwareVersion.
        editor.putString(BasecVersion, value);
        return editor.commit();
    }

    public static String getBasecVersion(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getString(BasecVersion, "");
    }

    public static String getUserEmailPreferences(Context context) {
        SharedPreferences share = getPrefer(context);
        // The email is written by saveUserEmailPreferences, the only setter here that is not named
        // set.
        return share.getString(USER_EMAIL, "");
    }

    //跳过此版本
    public static boolean setSkipUpdateVersion(Context context, String value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // The skipped version string is stored as given; getSkipUpdateVersion returns "" when none
        // has been skipped.
        editor.putString(setting_app_skipupdate, value);
        return editor.commit();
    }

    public static String getSkipUpdateVersion(Context context) {
        SharedPreferences share = getPrefer(context);
        return share.getString(setting_app_skipupdate, "");
    }

    /**
     * 保存登陆的邮箱
     *
     * @param context
     * @param value
     * @return
     */

    public static boolean saveUserEmailPreferences(Context context, String value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(USER_EMAIL, value);
        return editor.commit();
    }

    /**
     * 获取数据流波形之前设置的颜色
     *
     * @param context
     * @return
     */

    public static Map<Integer, Integer> getWaveformColorPreferences(Context context) {
        // These are color resource ids from R.color, not ARGB values; index i of the map defaults
        // to colorArray[i].
        int[] colorArray = new int[]{R.color.c_view22, R.color.c_view23,
                R.color.c_view24};

        SharedPreferences share = getPrefer(context);

        String value = share.getString(DataStream_Waveform_Key, "");
        Map<Integer, Integer> map;
        // With nothing saved the three defaults are returned, {0: c_view22, 1: c_view23, 2:
        // c_view24}, and they are not written back to the store.
        if (TextUtils.isEmpty(value)) {
            map = new HashMap<>();
            for (int i = 0; i < 3; i++) {
                map.put(i, colorArray[i]);
            }
        } else {
            LogUtil.dt("设定的颜色码", value);
            // Uses the same builder settings as setWaveformColorPreferences so that saved JSON is
            // read with matching rules.
            Gson gson = new GsonBuilder()
                    .enableComplexMapKeySerialization()
                    .create();
            // The TypeToken keeps the generic types; without it Gson would build a map with String
            // keys and Double values instead of Integer ones.
            map = gson.fromJson(value,
                    new TypeToken<Map<Integer, Integer>>() {
                    }.getType());

            // Missing entries are filled from index map.size() up to 2, so the fill completes the
            // map only when the saved keys run 0 to n-1. Example: saved {"0":a,"1":b} has size 2,
            // so the loop adds key 2 with c_view24.
            if (map.size() != 3) {
                for (int i = map.size(); i < 3; i++) {
                    map.put(i, colorArray[i]);
                }
            }

        }
        return map;
    }

    /**
     * 设置波形颜色
     *
     * @param context
     * @param map
     * @return
     */
    public static boolean setWaveformColorPreferences(Context context, Map<Integer, Integer> map) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // Same builder settings as the reader; Integer keys are written as JSON object keys, for
        // example {"0":a,"1":b,"2":c}.
        Gson gson = new GsonBuilder()
                .enableComplexMapKeySerialization()
                .create();
        String json = gson.toJson(map);
        editor.putString(DataStream_Waveform_Key, json);
        // The whole map replaces the earlier JSON, so a map with fewer than three entries is
        // completed with defaults when it is read back.
        return editor.commit();
    }

    /**
     * app_update检查app更新，
     *
     * @param context
     * @return 会保存时间，
     */
    private static final String app_update = "app_update";

    public static int getAppUpdateChek(Context context) {
        SharedPreferences share = getPrefer(context);
        // Holds the int that UpdateHelper writes when either update-dialog button is pressed,
        // whole seconds since the epoch; 0 means nothing has been written.
        return share.getInt(app_update, 0);
    }

    public static boolean setAppUpdateChek(Context context, int value) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        editor.putInt(app_update, value);
        return editor.commit();
    }

    public static int getVCILinkType(Context context) {
        SharedPreferences share = getPrefer(context);
        // Returns 4 when no link type has been saved.
        return share.getInt(VCI_LINK_TYPE, 4);
    }

    public static boolean setVCILinkType(Context context, Integer linkType) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // linkType is unboxed for putInt, so a null argument throws NullPointerException.
        editor.putInt(VCI_LINK_TYPE, linkType);
        return editor.commit();
    }

    public static boolean setVCISerialNumber(Context context, String serialNumber) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        // Stored as given; the getter substitutes the unknown string only while the key is absent.
        editor.putString(VCI_SERIAL_NUMBER, serialNumber);
        return editor.commit();
    }

    public static String getVCISerialNumber(Context context) {
        SharedPreferences share = getPrefer(context);
        // The default is looked up from R.string.unknown on each call, so it follows the current
        // locale, while a saved serial number is returned as is.
        return share.getString(VCI_SERIAL_NUMBER, context.getResources().getString(R.string.unknown));
    }

    public static boolean setVCIFirmwareVersion(Context context, String firmwareVersion) {
        SharedPreferences share = getPrefer(context);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(VCI_FIRMWARE_VERSION, firmwareVersion);
        return editor.commit();
    }

    public static String getVCIFirmwareVersion(Context context) {
        SharedPreferences share = getPrefer(context);
        // Same rule as getVCISerialNumber: the localized unknown string only while nothing has
        // been saved.
        return share.getString(VCI_FIRMWARE_VERSION, context.getResources().getString(R.string.unknown));
    }

}
