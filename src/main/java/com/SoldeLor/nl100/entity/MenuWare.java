package com.SoldeLor.nl100.entity;

import java.util.Arrays;

/**
 * One menu level, or one row of it (menuUIName).
 */
public class MenuWare extends Entity {
    public String title;
    public String[] contents;
    public int menuNumbers;
    public String menuUIName;
    /** toString() of the first menu of the session. */
    public static String menuFlag;
    public static boolean isFirstMenu;

    @Override
    public String toString() {
        return "MenuWare{" + title + ", " + Arrays.toString(contents) + "}";
    }
}
