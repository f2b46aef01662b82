package com.SoldeLor.nl100.entity;

/**
 * One row of the system info page: a name and its value.
 */
public class VCIInformation {
    public String leftName;
    public String rightValue;
}
