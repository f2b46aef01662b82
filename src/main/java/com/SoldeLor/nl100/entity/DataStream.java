package com.SoldeLor.nl100.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One live-data frame: contents holds 5 cells per item (name, value, unit, min, max) for the
 * currentItems items from topItem on, out of allItems.
 */
public class DataStream extends Entity {
    public int allItems;
    public int currentItems;
    public int topItem;
    public String[] contents;
    public boolean bHaveButton;
    public boolean bHaveMaxMin;
    public List<DsButton> listButton;

    public static class DsButton implements Serializable {
        public String strContent;
        public boolean bStatus;
    }
}
