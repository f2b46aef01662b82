package com.SoldeLor.nl100.entity;

/**
 * Trouble codes as a table: contents holds col cells per row (code, description[, status]).
 */
public class DTCQuery extends Entity {
    public String title;
    public String[] contents;
    public int col;
    public boolean freezeFlag;
}
