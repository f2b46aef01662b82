/*
 * Uploads every file under the diagnosis log folder, including subfolders, as one multipart
 * feedback request, then deletes them once the server accepts it. upload first checks the time
 * stored in PreferencesUtil and does nothing while less than 24 hours have passed since the last
 * accepted upload. collect then fills the file list. The HTTP callback stores the new time and
 * deletes the sent files only on a server code of 200. On failure it only logs, so the files and
 * the old time stay and a later call tries again.
 */
package com.SoldeLor.nl100.utils;

import android.content.Context;

import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.net.HttpCallBack;
import com.SoldeLor.nl100.net.HttpClient;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.net.response.BaseResponse;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Sends the diagnosis logs (Diagnosis/Log) to the server at most once a day, through the feedback
 * upload, and deletes the files that were sent.
 */
public class LogUploadUtil {
    /**
     * 24 hours in milliseconds, 24 * 3600 * 1000 = 86,400,000; the L keeps the product a long.
     */
    private static final long DAY_MS = 24L * 3600 * 1000;

    public static void upload(final Context context) {
        final long now = System.currentTimeMillis();
        // The stored time changes only after a code of 200, so failed uploads start no new wait.
        // For example, a last success at hour 0 makes a call at hour 23 return and one at hour 24
        // go on.
        if (now - PreferencesUtil.getLogUploadTime(context) < DAY_MS) {
            return;
        }
        final List<File> files = new ArrayList<>();
        collect(new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_LOG)), files);
        // An empty or missing log folder sends nothing and leaves the stored time unchanged.
        if (files.isEmpty()) {
            return;
        }
        HashMap<String, RequestBody> params = new HashMap<>();
        params.put("problemDescription", RequestBody.create(MediaType.parse("text/plain"), "log upload"));
        params.put("serialNumber", RequestBody.create(MediaType.parse("text/plain"), PreferencesUtil.getSerPreferences(context)));
        params.put("clientVersion", RequestBody.create(MediaType.parse("text/plain"), CommUtils.getVersionName(context)));
        params.put("operatingSystem", RequestBody.create(MediaType.parse("text/plain"), "Android"));
        List<MultipartBody.Part> parts = new ArrayList<>();
        for (File file : files) {
            // Every file goes under the same field name fileArray[], with any commas in its name
            // turned into hyphens.
            parts.add(MultipartBody.Part.createFormData("fileArray[]", file.getName().replaceAll(",", "-"),
                    RequestBody.create(MediaType.parse("multipart/form-data"), file)));
        }
        HttpClient client = new HttpClient.Builder().setUrl(SdkConstants.URL_FEEDBACK).create();
        client.requestUpload(params, parts);
        client.setHttpListener(new HttpCallBack() {
            @Override
            public void onSuccess(String json) {
                // now was taken before the request, so the next wait counts from when this upload
                // began. files is the list built above, so logs written in the meantime are kept.
                if (new Gson().fromJson(json, BaseResponse.class).getCode() == 200) {
                    PreferencesUtil.setLogUploadTime(context, now);
                    for (File file : files) {
                        file.delete();
                    }
                }
            }

            @Override
            public void onFailure(String msg) {
                LogUtil.dt("LogUploadUtil", "upload failed: " + msg);
            }
        });
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        // listFiles gives null for a missing folder or a plain file, which adds nothing.
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                collect(f, out);
            } else {
                out.add(f);
            }
        }
    }
}
