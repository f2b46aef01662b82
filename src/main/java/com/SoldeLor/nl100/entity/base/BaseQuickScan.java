/*
 * Carries a quick scan's progress as two count strings, its state code and the per-system list;
 * toString prints them as done/total, for example "3/12, type 1".
 */
package com.SoldeLor.nl100.entity.base;

import com.SoldeLor.nl100.entity.Entity;
import com.SoldeLor.nl100.entity.NewQuickScan;

import java.util.List;

/**
 * A quick-scan state: Key_scanType 0 done, 1 scanning, 2 paused.
 */
public class BaseQuickScan extends Entity {
    public String Key_sysCount;
    public String Key_scanOverCount;
    public int Key_scanType;
    public List<NewQuickScan> datas;

    @Override
    public String toString() {
        return "BaseQuickScan{" + Key_scanOverCount + "/" + Key_sysCount + ", type " + Key_scanType + ", " + datas + "}";
    }
}
