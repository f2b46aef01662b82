package com.SoldeLor.nl100.utils;

import android.content.Context;

import com.SoldeLor.nl100.entity.MenuWare;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The path of diagnosis screens opened so far (menu titles and the screen titles below them),
 * and the menu rows already entered under each path.
 */
public class MenuListPath {
    private static final MenuListPath INSTANCE = new MenuListPath();
    private final List<String> path = new ArrayList<>();
    private final Set<String> clicked = new HashSet<>();
    private String clickName;

    public static MenuListPath getInstance() {
        return INSTANCE;
    }

    /** Adds a title, unless it is already the last one (a screen shown again). */
    public void addMenu(Context context, String title) {
        if (path.isEmpty() || !path.get(path.size() - 1).equals(title)) {
            path.add(title);
        }
    }

    public void addMenu(Context context, String title, String[] contents) {
        addMenu(context, title);
    }

    public void removeLastMenu() {
        if (!path.isEmpty()) {
            path.remove(path.size() - 1);
        }
    }

    public void removeMenuPathData() {
        path.clear();
        clicked.clear();
        clickName = null;
    }

    public String getMenuPath() {
        return android.text.TextUtils.join(" > ", path);
    }

    public void setMenuClcikName(String name) {
        clickName = name;
    }

    public void addClickMenu(MenuWare menu) {
        clicked.add(menu.title + "\n" + menu.menuUIName);
    }

    public boolean isClickMenu(MenuWare menu) {
        return clicked.contains(menu.title + "\n" + menu.menuUIName);
    }
}
