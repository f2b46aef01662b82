package com.SoldeLor.nl100.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Appends text to files of the user data folders.
 */
public class HandleDataUtil {

    /** Appends text to dir/name, making the folder when needed; false when it cannot be written. */
    public static boolean saveStrToFile(String dir, String name, String text) {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, name), true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LogUtil.d("HandleDataUtil", "save failed: " + e);
            return false;
        }
    }
}
