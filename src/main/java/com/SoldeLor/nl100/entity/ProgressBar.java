package com.SoldeLor.nl100.entity;

/**
 * Progress of an engine step, in percent.
 */
public class ProgressBar extends Entity {
    public String title;
    public String prompt;
    public int percent;
}
