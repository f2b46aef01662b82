package com.SoldeLor.nl100.bean;

import java.util.List;

/**
 * Home menu config {"config":[types]}: one menu page per MainActivity.TYPE_* value.
 */
public class ConfigBean {
    private List<Integer> config;

    public List<Integer> getConfig() {
        return config;
    }
}
