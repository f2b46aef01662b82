package com.SoldeLor.nl100.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps in file names and database rows (milliseconds since the epoch) and their display.
 */
public class TimestampUtil {
    public static final String TIME_FORMAT_ONE = "yyyy-MM-dd HH:mm:ss";

    public static String getNowTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** Formats the leading digits of text (e.g. "1700000000000.html"); other text is returned as is. */
    public static String ChangeTimestampToDate(String text, String format) {
        String digits = text == null ? "" : text.replaceAll("^(\\d+).*$", "$1");
        if (digits.isEmpty() || !digits.matches("\\d+")) {
            return text;
        }
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(Long.parseLong(digits)));
    }
}
