package com.SoldeLor.nl100.bean;

/**
 * A tile of a tool grid: title and icon.
 */
public class CommonBean {
    public String title;
    public int iconRes;

    public CommonBean(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }
}
