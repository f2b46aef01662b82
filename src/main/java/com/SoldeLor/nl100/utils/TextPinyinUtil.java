package com.SoldeLor.nl100.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text helpers for file names.
 */
public class TextPinyinUtil {

    /** Current time as text fit for a file name, e.g. 20240131_235959. */
    public static String getSystemTime() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
