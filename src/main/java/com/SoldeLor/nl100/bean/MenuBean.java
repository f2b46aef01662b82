package com.SoldeLor.nl100.bean;

/**
 * One home menu entry: its title, its icon selector and its page type (MainActivity.TYPE_*).
 */
public class MenuBean {
    private int name;
    private int img;
    private int type;

    public MenuBean(int name, int img, int type) {
        this.name = name;
        this.img = img;
        this.type = type;
    }

    public int getName() {
        return name;
    }

    public int getImg() {
        return img;
    }

    public int getType() {
        return type;
    }
}
