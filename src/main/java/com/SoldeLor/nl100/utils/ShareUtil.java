/*
 * Offers a saved report to other apps through the system chooser, as a content URI with read
 * access granted. Nothing opens when the file is missing.
 */
package com.SoldeLor.nl100.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands a saved report to another app through the system share sheet.
 */
public class ShareUtil {
    public static void shareReport(Activity activity, String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        // FileProvider maps the file to a content URI under this authority. It throws
        // IllegalArgumentException if the file lies outside the provider's configured paths.
        Uri uri = FileProvider.getUriForFile(activity, "com.hanzhi.das.n100.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, file.getName()));
    }
}
