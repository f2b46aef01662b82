package com.SoldeLor.nl100.utils;

/**
 * Text from the server and the menu files passes through here before it is parsed or shown. The
 * texts already arrive in the chosen language, so they are handed on as they are.
 */
public class LangUtils {
    public static String getlangUI(String text) {
        return text;
    }
}
