package com.SoldeLor.nl100.entity;

/**
 * A list to choose from; debugFlag 1 allows one choice only.
 */
public class MultiSelect extends Entity {
    public String title;
    public int debugFlag;
    public int items;
    public String[] contents;
}
