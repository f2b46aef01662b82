/*
 * Plain holder for one live-data row: its text cells, their float forms, and flags for a number, a
 * wave and a meter.
 */
package com.SoldeLor.nl100.entity;

/**
 * One live-data row as shown.
 */
public class DataStreamUI {
    public String name;
    public String value;
    public String unit;
    public String min;
    public String max;
    public float valueNumber;
    public float minNumber;
    public float maxNumber;
    public boolean isHavaValueNumber;
    public boolean isHaveWave;
    public boolean isHaveMeter;
}
