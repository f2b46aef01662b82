/*
 * Keeps the vehicle software on the device in order. checkBaseData makes sure menu files exist
 * before the store opens, and when they are missing it downloads and unpacks the Basic packs on a
 * worker thread. Menu files are read as JSON through getJson and readRoot, and getSofts and
 * getSpacialFile2 turn them into lists, while getAllAppFile and getAllAppLogFile list folders on
 * disk instead. A software counts as installed when a Data_<language>.bin file sits in its folder
 * under the SCAN path, a test shared by isNeedForce, addEncryptFile and getAllAppFile. Downloaded
 * bytes go through copy and unZipAppFile.
 */
package com.SoldeLor.nl100.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.activity.BaseActivity;
import com.SoldeLor.nl100.activity.StoreActivity;
import com.SoldeLor.nl100.bean.RootBean;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.db.bean.Vehicle;
import com.SoldeLor.nl100.db.service.VehicleService;
import com.SoldeLor.nl100.entity.AppData;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.net.response.SoftResponse;
import com.google.gson.Gson;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Files of the installed vehicle software: base data (menu files and logos), software packs
 * (.7z archives unpacked under the vehicle folder), their lists and menu files.
 */
public class AppFileUtil {
    /**
     * Log tag of every LogUtil.dt call in this class.
     */
    private static final String TAG = "AppFileUtil";

    /**
     * Opens the store once the base data (the menu files) is there. When it is missing, the basic
     * pack of the server's "Basic" category is downloaded and unpacked first.
     */
    public static void checkBaseData(final Activity activity) {
        // A null activity returns at once, so no download starts without a screen to report back
        // to.
        if (activity == null) {
            return;
        }
        // When at least one root_*.json menu file exists the store opens straight away, with no
        // dialog and no network call.
        if (hasBaseData()) {
            activity.startActivity(new Intent(activity, StoreActivity.class));
            return;
        }
        // Only a BaseActivity has the progress dialog; other activities get the download without
        // one.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showDialog();
        }
        // Network and unpacking work runs off the UI thread, and the dialog is shown before the
        // thread starts so it is up for the whole run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = downloadBaseData();
                // Dismissing the dialog, the toast and the navigation touch views, so they are
                // posted back to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).dismissDialog();
                        }
                        // A failed download only adds a toast; the store still opens on the next
                        // line.
                        if (!ok) {
                            ToastUtil.showToast(activity, R.string.download_failed);
                        }
                        activity.startActivity(new Intent(activity, StoreActivity.class));
                    }
                });
            }
        }).start();
    }

    private static boolean hasBaseData() {
        // Only the menu folder itself is scanned, one level deep; listFiles gives null when the
        // folder is missing, which counts as no base data.
        File[] files = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU)).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith("root_") && f.getName().endsWith(".json")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean downloadBaseData() {
        // The same language tag goes into the query and into the lang header.
        String lang = AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE);
        OkHttpClient client = new OkHttpClient();
        try {
            // Asks the app list for this device's serial number, the build's software state and
            // the language; a malformed URL makes HttpUrl.get throw, which the outer catch turns
            // into false.
            HttpUrl url = HttpUrl.get(SdkConstants.URL_APP_LIST).newBuilder()
                    .addQueryParameter("serialNumber", PreferencesUtil.getSerPreferences(FlApplication.sInstance))
                    .addQueryParameter("softState", Config.VERSION_TYPE + "")
                    .addQueryParameter("languageCode", lang)
                    .build();
            Request.Builder request = new Request.Builder().url(url).header("lang", lang);
            // The token header is sent only when a non-empty token is held.
            if (!TextUtils.isEmpty(FlApplication.sToken)) {
                request.header("token", FlApplication.sToken);
            }
            SoftResponse response;
            // try-with-resources closes the response once its body is read as a string; the text
            // goes through LangUtils.getlangUI before Gson parses it.
            try (Response r = client.newCall(request.build()).execute()) {
                response = new Gson().fromJson(LangUtils.getlangUI(r.body().string()), SoftResponse.class);
            }
            // A null reply, any code other than 200 or a missing data list ends the run with false
            // before any file is written.
            if (response == null || response.getCode() != 200 || response.getData() == null) {
                return false;
            }
            for (SoftResponse.DataBean dataBean : response.getData()) {
                // Only categories whose English name contains "Basic" are fetched; contains is
                // case-sensitive, so a category named "basic" is skipped.
                if (dataBean.getClassic_en() == null || !dataBean.getClassic_en().contains("Basic")) {
                    continue;
                }
                for (SoftResponse.DataBean.SoftwareBean soft : dataBean.getSoftware()) {
                    // Example: software code AB with language EN gives AB_Language_EN.7z in the
                    // download folder.
                    File archive = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_DOWNLOAD), soft.getSoftwareCode() + "_Language_" + soft.getLanguageCode() + ".7z");
                    // Makes the download folder when needed so FileOutputStream can create the
                    // archive in it.
                    archive.getParentFile().mkdirs();
                    // The pack URL is the file root followed by the entry's language path; a
                    // non-2xx status stops the whole run at this pack, and packs unpacked before
                    // it stay in place.
                    try (Response r = client.newCall(new Request.Builder().url(SdkConstants.ROOT_URL_FILE + soft.getLanguagePath()).build()).execute()) {
                        if (!r.isSuccessful()) {
                            return false;
                        }
                        try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(archive)) {
                            copy(in, out);
                        }
                    }
                    // Packs unpack into the root folder; the archive is deleted whether or not
                    // unpacking worked, and a failed unpack ends the run with false.
                    boolean unpacked = unZipAppFile(archive.getAbsolutePath(), AppFilePath.getPath(AppFilePath.ROOT_HUMZOR));
                    archive.delete();
                    if (!unpacked) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, from the network or from the disk, is logged and reported as failure.
            LogUtil.dt(TAG, "base data: " + e);
            return false;
        }
        // Even when every pack succeeded, the result is true only if a root_*.json menu file now
        // exists; with no Basic category the loop writes nothing and this gives false.
        return hasBaseData();
    }

    /**
     * All software entries of a menu file, over all its groups; empty when the file is missing or
     * unreadable.
     */
    public static List<RootBean.MenuBean.SoftwareBean> getSofts(String jsonPath) {
        List<RootBean.MenuBean.SoftwareBean> list = new ArrayList<>();
        RootBean rootBean = readRoot(jsonPath);
        if (rootBean != null && rootBean.getMenu() != null) {
            for (RootBean.MenuBean menuBean : rootBean.getMenu()) {
                // Groups whose software list is null add nothing instead of failing the whole
                // list.
                if (menuBean.getSoftware() != null) {
                    list.addAll(menuBean.getSoftware());
                }
            }
        }
        return list;
    }

    /**
     * A software is put first in the store when it must be installed again: its folder is there
     * but the data file of the current language is not.
     */
    public static boolean isNeedForce(String code) {
        File dir = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN), code);
        // Example: for code X and language EN this is true when X is a folder under SCAN but
        // X/Data_EN.bin is not there; a missing folder gives false, so software never installed is
        // not forced.
        return dir.isDirectory() && !new File(dir, "Data_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".bin").exists();
    }

    /**
     * Unpacks a .7z archive into destDir, keeping the folder tree of the archive.
     */
    public static boolean unZipAppFile(String archivePath, String destDir) {
        // try-with-resources closes the archive; an IOException, such as a corrupt archive, is
        // logged and gives false, possibly after some entries were already written.
        try (SevenZFile sevenZFile = SevenZFile.builder().setFile(new File(archivePath)).get()) {
            SevenZArchiveEntry entry;
            while ((entry = sevenZFile.getNextEntry()) != null) {
                // Entry names keep their folder part, so files land under destDir in the same tree
                // as in the archive.
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made first because a file entry may come before its folder
                // entry, or with no folder entry at all.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    // SevenZFile.read reads only from the current entry, so this loop copies
                    // exactly one entry and stops when read returns -1 at its end.
                    while ((len = sevenZFile.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
            }
            // True only after every entry has been written.
            return true;
        } catch (IOException e) {
            LogUtil.dt(TAG, "unzip " + archivePath + ": " + e);
            return false;
        }
    }

    /**
     * Last step of an installation. No encryption scheme is known, so nothing is encrypted: the
     * step confirms that the unpacked software holds its data file for the current language.
     */
    public static boolean addEncryptFile(SoftResponse.DataBean.SoftwareBean softwareBean) {
        if (softwareBean == null) {
            return false;
        }
        // Builds <SCAN>/<software code>/Data_<language>.bin.
        File data = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN) + File.separator + softwareBean.getSoftwareCode(),
                "Data_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".bin");
        // isFile is false for a missing file and also for a folder of that name.
        return data.isFile();
    }

    /**
     * Text of a file, or "" when it cannot be read.
     */
    public static String getJson(String path) {
        // Reads the whole file into memory and decodes it as UTF-8; readRoot treats the empty
        // result of an unreadable file as no data.
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Installed software: one item per folder under Diagnosis/SCAN (the special-function folder
     * aside), named as stored by the store. With installedOnly, folders without the data file of
     * the current language are left out.
     */
    public static List<AppData> getAllAppFile(boolean installedOnly) {
        List<AppData> list = new ArrayList<>();
        // listFiles gives null when the SCAN folder is missing, and the method then returns an
        // empty list.
        File[] dirs = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN)).listFiles();
        if (dirs == null) {
            return list;
        }
        // All entries share one parent, so sorting by path sorts the folders by name.
        Arrays.sort(dirs);
        // Only the last name of the special-function path is compared, so that folder is skipped
        // by name wherever it sits.
        String specFunc = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_PRO)).getName();
        for (File dir : dirs) {
            if (!dir.isDirectory() || dir.getName().equals(specFunc)) {
                continue;
            }
            // Same data-file test as isNeedForce, here applied only when installedOnly is set.
            if (installedOnly && !new File(dir, "Data_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".bin").exists()) {
                continue;
            }
            AppData appData = new AppData();
            appData.appName = dir.getName();
            appData.appDir = dir.getName();
            appData.appPath = dir.getAbsolutePath();
            // The display name comes from the vehicle database and falls back to the folder name.
            appData.appVehicleName = getDisplayName(dir.getName());
            // The logo is expected as <folder name>.pngl inside the folder itself.
            appData.appImagePath = dir.getAbsolutePath() + File.separator + dir.getName() + ".pngl";
            list.add(appData);
        }
        return list;
    }

    /**
     * Installed special functions of a menu file: the entries of its "Specfunc" group whose data
     * is installed. appName is the folder under Diagnosis/SCAN.
     */
    public static List<AppData> getSpacialFile2(String jsonPath) {
        List<AppData> list = new ArrayList<>();
        RootBean rootBean = readRoot(jsonPath);
        // A missing, empty or unparsable menu file gives an empty list.
        if (rootBean == null || rootBean.getMenu() == null) {
            return list;
        }
        for (RootBean.MenuBean menuBean : rootBean.getMenu()) {
            String classic = menuBean.getClassic();
            // The group is matched either as Specfunc in any case or by its Chinese label exactly.
            if (classic == null || !(classic.equalsIgnoreCase("Specfunc") || classic.equals("特殊功能"))) {
                continue;
            }
            for (RootBean.MenuBean.SoftwareBean software : menuBean.getSoftware()) {
                // Entries whose diagnosis data AppFilePath.ExistDiagDatabase does not find are
                // left out.
                if (!AppFilePath.ExistDiagDatabase(software, "")) {
                    continue;
                }
                AppData appData = new AppData();
                // Example: a diag dir of SCAN/X/Y gives appName X/Y, and appDir keeps only the
                // last name, Y.
                appData.appName = software.getDiagDir().replaceFirst("^SCAN/", "");
                appData.appDir = new File(software.getDiagDir()).getName();
                // appPath joins the diagnosis folder with the full diag dir, SCAN prefix included.
                appData.appPath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_DIAGNOSIS) + File.separator + software.getDiagDir();
                appData.appVehicleName = LangUtils.getlangUI(software.getName());
                appData.appImagePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + software.getLogoPath();
                list.add(appData);
            }
        }
        return list;
    }

    /**
     * Vehicles that have diagnosis logs: one item per folder under Diagnosis/Log.
     */
    public static List<AppData> getAllAppLogFile() {
        List<AppData> list = new ArrayList<>();
        // listFiles gives null when the log folder is missing, and the method then returns an
        // empty list.
        File[] dirs = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_LOG)).listFiles();
        if (dirs == null) {
            return list;
        }
        Arrays.sort(dirs);
        for (File dir : dirs) {
            if (!dir.isDirectory()) {
                continue;
            }
            AppData appData = new AppData();
            appData.appName = dir.getName();
            appData.appDir = dir.getName();
            appData.appPath = dir.getAbsolutePath();
            appData.appVehicleName = dir.getName();
            // The logo is looked up in the SCAN folder under the same name as the log folder.
            appData.appImagePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN) + File.separator + dir.getName() + File.separator + dir.getName() + ".pngl";
            list.add(appData);
        }
        return list;
    }

    /**
     * Deletes a file or a folder with all it holds.
     */
    public static void delFile(String path) {
        FileUtils.DeleteFile(new File(path));
    }

    private static String getDisplayName(String code) {
        // Looks up vehicles by serial number, folder code and current language; only the first
        // match is used.
        List<Vehicle> vehicles = VehicleService.instance().queryVehicleToFileNameAndLanguage(
                PreferencesUtil.getSerPreferences(FlApplication.sInstance), code, AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE));
        if (!vehicles.isEmpty()) {
            Vehicle v = vehicles.get(0);
            // Records in CN take the Chinese name and all others the English one; a null or empty
            // name falls back to the code.
            String name = "CN".equals(v.getLanguage()) ? v.getCnname() : v.getEnname();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return code;
    }

    private static RootBean readRoot(String jsonPath) {
        String json = getJson(jsonPath);
        // An empty text, from a missing or unreadable file, gives null without parsing.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(LangUtils.getlangUI(json), RootBean.class);
        } catch (Exception e) {
            // JSON that fails to parse is logged with its path and gives null.
            LogUtil.dt(TAG, "json=" + jsonPath + " " + e.getMessage());
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        // Copies in 8 KB chunks until read returns -1; both streams stay open for the caller to
        // close.
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }
}
