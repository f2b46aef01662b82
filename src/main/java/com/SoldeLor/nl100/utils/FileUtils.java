/*
 * File helpers for the app: unpacking a bundled database from a raw resource, deleting and listing
 * files, saving screenshots and bitmaps to the image folder, and reading UTF-16 text files whose
 * first line is a version tag. initDatabase runs checkDataBase and then, only if needed,
 * copyDataBase on a background thread, and reports the outcome through Callback. The image methods
 * share the save-image folder from AppFilePath and create it on demand. isVersion builds on
 * readTxtFile to compare the version line.
 */
package com.SoldeLor.nl100.utils;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.SoldeLor.nl100.config.AppFilePath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件操作类
 */
public class FileUtils {

    /**
     * Computed once when the class initialises. It ends in a slash, so database names are appended
     * directly.
     */
    private static String DATABASE_PATH = ResUtil.getFilePath() + "/databases/";
    private static final String FILESFFIX_IMAGE = ".png";
    private static final String FILESFFIX_VIDEO = ".mp4";

    /**
     * The callback runs on the new worker thread, not on the caller's thread. It gets true when
     * the database already opens, otherwise the result of the copy.
     */
    public static void initDatabase(final String dbName, final int res, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!checkDataBase(dbName)) {
                    boolean success = copyDataBase(res, dbName);
                    callback.onResult(success);
                } else {
                    callback.onResult(true);
                }
            }
        }).start();
    }

    /**
     * A database counts as present only if it opens read-only. A missing or unreadable file throws
     * SQLiteException, which leaves the handle null and triggers a copy. The handle is closed at
     * once; only its non-null state is used.
     */
    private static boolean checkDataBase(String dbName) {
        SQLiteDatabase mainDataBase = null;

        try {
            mainDataBase = SQLiteDatabase.openDatabase(DATABASE_PATH + dbName, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        if (mainDataBase != null) {
            mainDataBase.close();
        }

        return mainDataBase != null;
    }

    /**
     * Streams the raw resource to the database path in 8192-byte chunks, overwriting any existing
     * file. It returns false if reading or writing throws. mkdir creates only the last directory
     * level, so the parent of DATABASE_PATH must already exist.
     */
    private static boolean copyDataBase(int res, String dbName) {
        String databaseName = DATABASE_PATH + dbName;
        File dir = new File(DATABASE_PATH);

        if (!dir.exists()) {
            dir.mkdir();
        }

        FileOutputStream osdb = null;

        try {
            osdb = new FileOutputStream(databaseName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        InputStream isdb = ResUtil.getResources().openRawResource(res);
        byte[] buffer = new byte[8192];
        int count = 0;

        try {
            // read returns -1 at end of stream, which the > 0 test turns into loop exit.
            while ((count = isdb.read(buffer)) > 0) {
                osdb.write(buffer, 0, count);
                osdb.flush();
            }
        } catch (Exception e) {
            try {
                isdb.close();
                if (osdb != null) osdb.close();
            } catch (Exception ignored) {
            }
            return false;
        }

        try {
            isdb.close();
            osdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * 删除某文件，或者文件夹
     */
    public static void DeleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();

            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }

            for (File item : childFiles) {
                DeleteFile(item);
            }

            file.delete();
        }
    }

    /**
     * 获取文件后缀名
     *
     * @param fileName
     * @return 文件后缀名
     */
    public static String getFileType(String fileName) {
        // Takes the text after the last dot: "a.tar.gz" gives "gz", "name." gives "" and "name"
        // gives null.
        int position = fileName.lastIndexOf(".");

        if (position == -1) {
            return null;
        } else {
            return fileName.substring(position + 1);
        }
    }

    /**
     * 删除文件
     *
     * @param filePath 文件全路径
     * @return
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);

        // Returns false for directories and missing paths, otherwise the result of delete.
        if (file.isFile() && file.exists()) {
            return file.delete();
        }

        return false;
    }

    /**
     * 获取车型图片路径
     *
     * @return
     */
    public static List<String> getAllCarPath() {
        // Collects every entry exactly two levels below the scan folder, with no filter on type.
        // Vehicle entries that are plain files list as null and are skipped.
        List<String> paths = new ArrayList<>();
        File[] vehicleDirs = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN)).listFiles();

        for (int i = 0; i < vehicleDirs.length; i++) {
            LogUtil.v("MAC1=" + vehicleDirs[i]);

            File[] vehicleFiles = new File(vehicleDirs[i] + "/").listFiles();

            if (vehicleFiles != null) {
                for (int k = 0; k < vehicleFiles.length; k++) {
                    LogUtil.v("MAC2=" + vehicleFiles[k]);

                    String fileName = vehicleFiles[k] + "";
                    LogUtil.i("GetImagePath " + fileName);
                    paths.add(fileName);
                }
            }
        }

        return paths;
    }

    public static ArrayList<String> getNativeImagePath() {
        return scanFile(FILESFFIX_IMAGE, AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SAVEIMAGE));
    }

    public static ArrayList<String> getNativeVideoPath() {
        return scanFile(FILESFFIX_VIDEO, AppFilePath.getPath(AppFilePath.PATH_RECORD));
    }

    /**
     * Scans one directory level only, and the suffix match is case-sensitive, so ".PNG" is not
     * found for ".png". A missing or empty directory gives an empty list. The returned paths join
     * the folder and file name with the platform separator.
     */
    private static ArrayList<String> scanFile(String suffix, String path) {
        ArrayList<String> paths = new ArrayList<>();
        File file = new File(path);
        String[] filelist = file.list();

        if (filelist == null || filelist.length == 0) {
            return paths;
        }

        for (String f : filelist) {
            if (f.endsWith(suffix)) {
                paths.add(path + File.separator + f);
                LogUtil.d("文件路径：" + f);
            }
        }

        return paths;
    }

    /**
     * 保存图片
     */
    public static boolean saveImage(View view, Context context) {
        File imagePath = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SAVEIMAGE));
        if (!imagePath.exists()) {
            if (!imagePath.mkdirs())
                return false;
        }
        String path = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SAVEIMAGE) + File.separator
                + TextPinyinUtil.getSystemTime() + ".png";
        view = view.getRootView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap myBitmap = view.getDrawingCache();
        if (null != myBitmap) {
            try {
                FileOutputStream output = new FileOutputStream(path);
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);

                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                Uri uri = Uri.fromFile(new File(path));
                intent.setData(uri);
                context.sendBroadcast(intent);

                LogUtil.d("保存的图片==" + path);
                output.close();
                view.setDrawingCacheEnabled(false);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // Runs after both success and failure, so the cached bitmap is recycled whenever
                // one was produced.
                myBitmap.recycle();
            }
        }
        return false;
    }

    /**
     * 保存图片
     */
    public static String getImage(View view) {
        File imagePath = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SAVEIMAGE));
        if (!imagePath.exists()) {
            if (!imagePath.mkdirs())
                return "";
        }
        String path = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SAVEIMAGE) + File.separator
                + TextPinyinUtil.getSystemTime() + ".png";
        view = view.getRootView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap myBitmap = view.getDrawingCache();
        if (null != myBitmap) {
            try {
                FileOutputStream output = new FileOutputStream(path);
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                LogUtil.d("保存的图片==" + path);
                output.close();
                view.setDrawingCacheEnabled(false);
                return path;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            } finally {
                myBitmap.recycle();
            }
        }
        return "";
    }

    /**
     * 取出txt文件内容
     *
     * @param txtpath  文件路径
     * @param rowcount 行数
     * @return
     */
    public static String readTxtFile(String txtpath, int rowcount) {
        StringBuilder sb = new StringBuilder();
        File file = new File(txtpath);

        if (file.exists()) {
            try {
                InputStream instream = new FileInputStream(file);
                InputStreamReader inputreader = new InputStreamReader(instream, "UTF-16");
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;
                int count = 1;
                String version = "";

                while ((line = buffreader.readLine()) != null) {
                    if (count == 1) {
                        version = line;
                    } else {
                        sb.append(line);
                        sb.append("\n");
                    }

                    count++;
                }

                instream.close();

                if (rowcount == 1) {
                    sb = new StringBuilder(version);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * 判断文件是否存在
     *
     * @param uri 文件路径
     * @return
     */
    public static boolean fileIsExists(String uri) {
        // Exceptions from building or probing the File, such as a null path, are reported as
        // false.
        try {
            File f = new File(uri);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 判断文件首行是否为 "V" + 版本号
     *
     * @param uri 文件路径
     * @return
     */
    public static boolean isVersion(String uri, String version) {
        boolean exists;

        exists = new File(uri).exists();
        if (!exists) {
            return false;
        } else {
            boolean matches = false;
            try {
                matches = readTxtFile(uri, 1).equals("V" + version);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return matches;
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named IMG_<millis>.jpg in the save-image folder. The
     * returned absolute path stays "" if compress returns false or an IOException occurs.
     */
    public static String saveBitmap(Bitmap bitmap) {
        String path = "";
        String savePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SAVEIMAGE);
        //判断文件存在否
        File filePic;
        try {

            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdir();
            }
            filePic = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SAVEIMAGE) + "/IMG_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(filePic);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                path = filePic.getAbsolutePath();
            }
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtil.dt("dong", "saveBitmap: " + path);
        return path;
    }

    /**
     * Result hook for initDatabase; called once per call from the worker thread.
     */
    public interface Callback {
        void onResult(boolean result);
    }
}
