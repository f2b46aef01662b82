package com.SoldeLor.nl100.entity;

import java.io.Serializable;

/**
 * One row of the trouble-code list.
 */
public class ReadDTC implements Serializable {
    public boolean bFlagFreezeDTC;
    public String dtcName;
    public String dtcDescribe;
    public String dtcStatus;
}
