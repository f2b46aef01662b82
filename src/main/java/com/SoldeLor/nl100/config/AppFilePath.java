/*
 * Lays out the app's folders on disk from one root string and checks whether diagnosis data for a
 * vehicle series is installed. getPath resolves a type constant recursively: each folder type
 * appends a fixed name to its parent's path until the chain reaches ROOT_PATH, which returns the
 * shared static rootPath, while ROOT_LANGUAGE returns a language code used in file names.
 * GetJsonPathByFuncID joins both into a catalogue JSON path, and the ExistDiagDatabase overloads
 * parse that JSON with Gson and walk its menus and software entries, stopping at the first entry
 * whose folder, language data file and name all qualify.
 */
package com.SoldeLor.nl100.config;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.bean.RootBean;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.utils.AppFileUtil;
import com.SoldeLor.nl100.utils.AppLanguageUtils;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.ResUtil;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

public class AppFilePath {
    /**
     * Not a folder: getPath returns a language code for this type, not a path.
     */
    public static final int ROOT_LANGUAGE = 0;
    public static final int ROOT_PATH = 1; //根目录
    public static final int ROOT_HUMZOR = 2; //车型数据根目录

    public static final int PATH_HUMZOR_COVERAGE = 3; //诊断图片以及覆盖更新的库存根目录
    public static final int PATH_HUMZOR_DIAGNOSIS = 4; //诊断库存根目录
    public static final int PATH_HUMZOR_SCAN = 5; //诊断库存扫描口连接根目录
    public static final int PATH_HUMZOR_SCAN_MENU = 6; //诊断库存扫描口连接根目录Menu配置文件路径
    public static final int PATH_HUMZOR_SCAN_MENU_LOGO = 7; //诊断库存扫描口连接根目录MenuLOGO存放目录
    public static final int PATH_HUMZOR_SCAN_PRO = 8; //诊断库存专业功能目录
    public static final int PATH_HUMZOR_USERDATA = 9; //用户数据根目录
    public static final int PATH_HUMZOR_USERDATA_REPORT = 10; //诊断报告根目录
    public static final int PATH_HUMZOR_USERDATA_REPORT_DTC = 11; //诊断报告读码保存目录
    public static final int PATH_HUMZOR_USERDATA_REPORT_VEHICLE = 12; //诊断报告基本信息保存目录
    public static final int PATH_HUMZOR_USERDATA_REPORT_QUICKSCAN = 13; //诊断报告快速扫描保存目录
    public static final int PATH_HUMZOR_USERDATA_REPORT_DATASTREAM = 14; //诊断报告数据流保存目录
    public static final int PATH_HUMZOR_USERDATA_REPORT_ECUINFO = 15; //诊断报告扫描控制单元保存目录
    public static final int PATH_HUMZOR_USERDATA_REPORT_MIL = 16; //诊断报告故障警示灯保存目录
    public static final int PATH_HUMZOR_USERDATA_REPORT_IM = 17; //诊断报告就绪性状态保存目录
    public static final int PATH_HUMZOR_USERDATA_TEST_TRACK = 18; //测试轨迹保存根目录
    public static final int PATH_HUMZOR_USERDATA_DATAPLAYBACK = 19; //数据流回放目录
    public static final int PATH_RECORD = 20; //录播存放目录
    public static final int PATH_HUMZOR_USER_INFORMATION = 21; //用户信息存放目录
    public static final int PATH_HUMZOR_SAVEIMAGE = 22; //存放截屏分享时保存的截屏目录
    public static final int PATH_HUMZOR_LOG = 23; //存放日志的目录
    public static final int PATH_HUMZOR_DOWNLOAD = 24; //下载目录
    public static final int PATH_HUMZOR_FEEDBACK = 25; //存放反馈的目录
    public static final int PATH_HUMZOR_UPDATE = 26; //存放软件更新的目录
    public static final int PATH_HUMZOR_COMMON = 27; //存放为多个version共用的资源的目录
    /**
     * Despite its REPORT name, this resolves directly under ROOT_HUMZOR, not under the report
     * folder.
     */
    public static final int PATH_HUMZOR_USERDATA_REPORT_BATTERY = 28; //电池检测,


    /**
     * Shared, mutable base of every folder path; while it is empty, ROOT_HUMZOR resolves to "/"
     * followed by the vehicle name, so set it before building paths that should sit under a real
     * root.
     */
    public static String rootPath = "";

    /**
     * 获取文件路径
     *
     * @param type 路径类型
     * @return 路径
     */
    public static String getPath(int type) {
        // Unknown types fall through the default branch and return "", so getPath(99) yields an
        // empty string rather than failing.
        String path = "";
        switch (type) {
            case ROOT_HUMZOR:
                // Every folder chain ends here. With rootPath R and vehicle name V,
                // PATH_HUMZOR_SCAN_PRO resolves SCAN_PRO -> SCAN -> DIAGNOSIS -> ROOT_HUMZOR,
                // giving R/V/Diagnosis/SCAN/SpecFunc.
                path = getPath(ROOT_PATH) + "/" + Config.V_VEHICLE_NAME;
                break;

            case PATH_HUMZOR_COVERAGE:
                path = getPath(ROOT_HUMZOR) + "/Coverage";
                break;

            case PATH_HUMZOR_COMMON:
                path = getPath(ROOT_HUMZOR) + "/COMMON";
                break;

            case PATH_HUMZOR_DIAGNOSIS:
                path = getPath(ROOT_HUMZOR) + "/Diagnosis";
                break;
            case PATH_HUMZOR_LOG:
                // Logs sit under Diagnosis, beside the SCAN and Menu folders, not under UserData.
                path = getPath(PATH_HUMZOR_DIAGNOSIS) + "/Log";
                break;
            case PATH_HUMZOR_SCAN:
                path = getPath(PATH_HUMZOR_DIAGNOSIS) + "/SCAN";
                break;

            case PATH_HUMZOR_SCAN_MENU:
                // Menu is a sibling of SCAN under Diagnosis, not a child of SCAN as the constant
                // names suggest.
                path = getPath(PATH_HUMZOR_DIAGNOSIS) + "/Menu";
                break;

            case PATH_HUMZOR_SCAN_MENU_LOGO:
                path = getPath(PATH_HUMZOR_SCAN_MENU) + "/LOGO";
                break;

            case PATH_HUMZOR_SCAN_PRO:
                path = getPath(PATH_HUMZOR_SCAN) + "/SpecFunc";
                break;
            case PATH_HUMZOR_DOWNLOAD:
                path = getPath(ROOT_HUMZOR) + "/DOWNLOADFILE";
                break;
            case PATH_HUMZOR_UPDATE:
                path = getPath(ROOT_HUMZOR) + "/Update";
                break;
            case PATH_HUMZOR_USERDATA:
                // UserData is the parent of the track, playback, record, personal, screenshot,
                // feedback and report folders; report subfolders add one more level, e.g.
                // R/V/UserData/Report/DTCInfo.
                path = getPath(ROOT_HUMZOR) + "/UserData";
                break;
            case PATH_HUMZOR_USERDATA_TEST_TRACK:
                path = getPath(PATH_HUMZOR_USERDATA) + "/TestTrack";
                break;
            case PATH_HUMZOR_USERDATA_DATAPLAYBACK:
                path = getPath(PATH_HUMZOR_USERDATA) + "/DataPlayBack";
                break;
            case PATH_RECORD:
                path = getPath(PATH_HUMZOR_USERDATA) + "/Record";
                break;
            case PATH_HUMZOR_USER_INFORMATION:
                path = getPath(PATH_HUMZOR_USERDATA) + "/Personal";
                break;
            case PATH_HUMZOR_SAVEIMAGE:
                path = getPath(PATH_HUMZOR_USERDATA) + "/ScreenShot";
                break;
            case PATH_HUMZOR_FEEDBACK:
                path = getPath(PATH_HUMZOR_USERDATA) + "/FeedBack";
                break;
            case PATH_HUMZOR_USERDATA_REPORT:
                path = getPath(PATH_HUMZOR_USERDATA) + "/Report";
                break;
            case PATH_HUMZOR_USERDATA_REPORT_DTC:
                path = getPath(PATH_HUMZOR_USERDATA_REPORT) + "/DTCInfo";
                break;
            case PATH_HUMZOR_USERDATA_REPORT_BATTERY:
                path = getPath(ROOT_HUMZOR) + "/Battery";
                break;
            case PATH_HUMZOR_USERDATA_REPORT_VEHICLE:
                path = getPath(PATH_HUMZOR_USERDATA_REPORT) + "/Vehicle";
                break;
            case PATH_HUMZOR_USERDATA_REPORT_QUICKSCAN:
                path = getPath(PATH_HUMZOR_USERDATA_REPORT) + "/QuickScan";
                break;
            case PATH_HUMZOR_USERDATA_REPORT_DATASTREAM:
                path = getPath(PATH_HUMZOR_USERDATA_REPORT) + "/DataStream";
                break;
            case PATH_HUMZOR_USERDATA_REPORT_ECUINFO:
                path = getPath(PATH_HUMZOR_USERDATA_REPORT) + "/ObdEcuInfo";
                break;
            case PATH_HUMZOR_USERDATA_REPORT_MIL:
                path = getPath(PATH_HUMZOR_USERDATA_REPORT) + "/MILStatus";
                break;
            case PATH_HUMZOR_USERDATA_REPORT_IM:
                path = getPath(PATH_HUMZOR_USERDATA_REPORT) + "/IM";
                break;
            case ROOT_LANGUAGE:
                // A stored preference takes priority. Only an empty preference falls back to the
                // app's language tag of the device locale.
                String languagePreferences = PreferencesUtil.getLanguagePreferences(FlApplication.sInstance);
                String languageCode = languagePreferences;
                if (TextUtils.isEmpty(languageCode)) {
                    languageCode = AppLanguageUtils.getTag(ResUtil.getResources()
                            .getConfiguration().locale);
                }
                // The TW check reads the stored preference, not the locale fallback: a stored
                // value containing TW yields "CN", while a fallback tag is used as returned.
                if(languagePreferences.contains("TW")){
                    languageCode = "CN";
                }
                // The code becomes part of file names such as root_<code>.json and
                // Data_<code>.bin, so a changed language selects different files.
                path = languageCode;
                break;
            case ROOT_PATH:
                path = rootPath;
                break;
            default:
                break;
        }
        return path;
    }

    /**
     * 通过功能ID获取指定国家语言的Json目录文件,(程序集一体化)
     *
     * @param funcID 功能ID
     * @return 目录文件所在路径
     */
    public static String GetJsonPathByFuncID(int funcID) {
        // Only IDs 12 and 5 are mapped: 12 gives Diagnosis/root_AllService_<code>.json, 5 gives
        // Diagnosis/root_<code>.json, and any other ID returns an empty string.
        String strProjectJson = new String();
        switch (funcID) {
            case 12:
                strProjectJson = getPath(PATH_HUMZOR_DIAGNOSIS) + File.separator + "root_AllService_" + getPath(ROOT_LANGUAGE) + ".json";
                break;
            case 5:
                strProjectJson = getPath(PATH_HUMZOR_DIAGNOSIS) + File.separator + "root_" + getPath(ROOT_LANGUAGE) + ".json";
                break;
            default:
                break;
        }
        return strProjectJson;
    }

    /**
     * 判断是否有该车系的覆盖更新包
     */
    public static boolean ExistDiagDatabase(String projectJson, String diagID, Context context) {
        boolean result = false;
        //读取项目目录json文件
        String rootJson = AppFileUtil.getJson(projectJson);
        // An empty result from reading the catalogue counts as not installed and shows no dialog.
        if (TextUtils.isEmpty(rootJson)) {
            return false;
        }
        //解析项目目录json文件对象
        RootBean rootBean = null;
        String err = "";
        try {
            // Gson maps the catalogue onto RootBean; any exception is logged and kept in err,
            // leaving rootBean null.
            Gson gson = new Gson();
            rootBean = gson.fromJson(rootJson,RootBean.class);
        } catch (Exception e) {
            LogUtil.dt("AppFilePath", "json=" + projectJson + "\r\nError=" + e.getMessage());
            // err stays empty if Gson returns null without throwing, so the dialog may then show
            // only the path.
            err = e.getMessage();
        }
        if (rootBean == null) {
            //显示错误信息
            if (context != null) {
                // The dialog appears only when a context is passed; its OK button just dismisses
                // it, and the method still returns false.
                final CustomDialog customInfoDialog = new CustomDialog(context);
                customInfoDialog.show();
                customInfoDialog.setHintText("json=" + projectJson + "\r\n" +
                        "Error=" + err);
                customInfoDialog.setCenterButton(R.string.dialog_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customInfoDialog.cancel();
                    }
                });
            }
            return false;
        } else {
            //语言部分
            List<RootBean.MenuBean> menuList = rootBean.getMenu();
            // Menus are searched in catalogue order and the loop stops at the first match; an
            // empty menu list leaves result false.
            for (RootBean.MenuBean menuBean : menuList) {
                //MENU部分
                result = ExistDiagDatabase(menuBean, diagID);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Same search as the context overload, but a parse failure is reported by toast instead of a
     * dialog.
     */
    public static boolean ExistDiagDatabase(String projectJson, String diagID) {
        boolean result = false;
        //读取项目目录json文件
        String rootJson = AppFileUtil.getJson(projectJson);
        if (TextUtils.isEmpty(rootJson)) {
            return false;
        }
        //解析项目目录json文件对象
        RootBean rootBean = null;

        try {
            Gson gson = new Gson();
            rootBean = gson.fromJson(rootJson,RootBean.class);
        } catch (Exception e) {
            // The toast needs the application instance; the log below is written whether or not it
            // exists.
            if(FlApplication.sInstance!=null)
                    ToastUtil.showToast(FlApplication.sInstance, "json=" + projectJson + "\r\n" +
                            "Error=" + e.getMessage());
             LogUtil.dt("AppFilePath", "json=" + projectJson + "\r\n" +
                    "Error=" + e.getMessage());
        }
        if (rootBean == null) {
            return false;
        } else {
            //语言部分
            List<RootBean.MenuBean> menuList = rootBean.getMenu();
            for (RootBean.MenuBean menuBean : menuList) {
                //MENU部分
                result = ExistDiagDatabase(menuBean, diagID);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same search again, but a parse failure is swallowed: no toast, no log, just false.
     */
    public static boolean ExistDiagDatabase2(String projectJson, String diagID) {
        boolean result = false;
        //读取项目目录json文件
        String rootJson = AppFileUtil.getJson(projectJson);
        if (TextUtils.isEmpty(rootJson)) {
            return false;
        }
        //解析项目目录json文件对象
        RootBean rootBean = null;
        try {
            Gson gson = new Gson();
            rootBean = gson.fromJson(rootJson,RootBean.class);
        } catch (Exception e) {
        }
        if (rootBean == null) {
            return false;
        } else {
            //语言部分
            List<RootBean.MenuBean> menuList = rootBean.getMenu();
            for (RootBean.MenuBean menuBean : menuList) {
                //MENU部分
                result = ExistDiagDatabase(menuBean, diagID);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    //判断MENU下是否包含了覆盖包。
    public static boolean ExistDiagDatabase(RootBean.MenuBean menuBean,
                                            String diagID) {
        // True as soon as any software entry of this menu qualifies; false for an empty software
        // list.
        boolean result = false;
        List<RootBean.MenuBean.SoftwareBean> softList = menuBean
                .getSoftware();
        for (RootBean.MenuBean.SoftwareBean softwareBean : softList) {
            result = ExistDiagDatabase(softwareBean, diagID);
            if (result) {
                break;
            }
        }
        return result;
    }

    public static boolean ExistDiagDatabase(RootBean.MenuBean.SoftwareBean softwareBean,
                                            String diagID) {
        // Three checks in order: a non-empty diagnosis folder name, that folder existing under
        // Diagnosis, and its Data_<code>.bin file for the current language.
        boolean result = false;
        //判断软件类型
        //诊断库存软件
        if (TextUtils.isEmpty(softwareBean.getDiagDir())) {
            return false;
        } else {
            // The folder is resolved relative to the Diagnosis folder, so it depends on rootPath
            // and the vehicle name.
            File databaseFile = new File(getPath(PATH_HUMZOR_DIAGNOSIS) + File.separator + softwareBean.getDiagDir());
            if (databaseFile.exists()) {
                //判断库存是否存在
                //判断库存是否存在Data语言文件
                File dataFile = new File(databaseFile, "Data_" + getPath(ROOT_LANGUAGE) + ".bin");
                if (dataFile.exists()) {
                    // A blank diagID accepts any entry with data; otherwise the trimmed ID must
                    // appear in the entry name, ignoring case. Example: " abc " matches a name
                    // "ABC_Series".
                    if (TextUtils.isEmpty(diagID.trim())) {
                        result = true;
                    } else {
                        if (softwareBean.getName().toLowerCase().contains(diagID.trim().toLowerCase()))
                            result = true;
                    }
                }
            }
        }
        return result;
    }
}
