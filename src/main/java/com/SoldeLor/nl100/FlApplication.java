package com.SoldeLor.nl100;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.SoldeLor.nl100.activity.MenuActivity;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.net.response.UserInfoResponse;
import com.SoldeLor.nl100.utils.AppLanguageUtils;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.ResUtil;
import com.SoldeLor.nl100.utils.UpdateHelper;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: the open screens, the sign-in token and the start-up values that the screens
 * read (link type, storage root, language).
 */
public class FlApplication extends Application {
    public static FlApplication sInstance;
    /** Token of the signed-in account; empty until sign-in. */
    public static String sToken = "";
    /** Kind of diagnosis being started (0 normal, 3 and 5 special entries). */
    public static int Dia_Type = 0;
    public static boolean isProtocolChecked = false;
    /** Quick-scan list position: [0] 1 when saved, [1] offset, [2] position. */
    public static int[] newQuickScannScrollLocation = new int[3];

    private final List<Activity> activities = new ArrayList<>();
    private UserInfoResponse.DataBean userInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        ResUtil.init(this);
        Config.LINK_TYPE = PreferencesUtil.getVCILinkType(this);
        String root = PreferencesUtil.getExternalStoragePathPreferences(this);
        if (TextUtils.isEmpty(root)) {
            File dir = getExternalFilesDir(null);
            root = (dir != null ? dir : getFilesDir()).getAbsolutePath();
            PreferencesUtil.setExternalStoragePathPreferences(this, root);
        }
        AppFilePath.rootPath = root;
        FileDownloader.setup(this);
        UpdateHelper.init(this);
        setLanguage();
    }

    /**
     * Puts the stored language into the application's resources, so that text taken from the
     * application context follows the app's language as the screens do.
     */
    public void setLanguage() {
        String lang = PreferencesUtil.getLanguagePreferences(this);
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(AppLanguageUtils.getLocale(lang));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAllActivity() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /** Finishes the diagnosis screens (DiagnoseInter) except the menu. */
    public void finishDiagnoseActivities() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity instanceof DiagnoseInter && !(activity instanceof MenuActivity)) {
                activity.finish();
                activities.remove(activity);
            }
        }
    }

    public void setUserInfo(UserInfoResponse.DataBean userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfoResponse.DataBean getUserInfo() {
        return userInfo;
    }
}
