package com.SoldeLor.nl100.bean;

/**
 * One row of an I/M readiness list: status 0 not supported, 1 complete, 2 incomplete, -1 a
 * section title.
 */
public class ImBean {
    private String name;
    private int status;

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }
}
