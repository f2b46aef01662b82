package com.SoldeLor.nl100.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks a picture before it is uploaded.
 */
public class PictureUtil {
    private static final int MAX_SIDE = 1280;

    /**
     * Decodes srcPath at most MAX_SIDE px on its longer side and writes it as JPEG into destDir.
     * Returns the new file's path, or "" when the picture cannot be read or written.
     */
    public static String compressBitmapToFile(String srcPath, String destDir) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int side = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (side / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            return "";
        }
        File dir = new File(destDir);
        dir.mkdirs();
        String name = new File(srcPath).getName();
        int dot = name.lastIndexOf('.');
        File out = new File(dir, (dot > 0 ? name.substring(0, dot) : name) + "_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (IOException e) {
            return "";
        } finally {
            bitmap.recycle();
        }
        return out.getAbsolutePath();
    }
}
