package com.SoldeLor.nl100.entity;

import java.io.Serializable;

/**
 * A trouble code found by the quick scan.
 */
public class DtcCode implements Serializable {
    public String Key_dtcid;
    public String Key_dtcdesc;
    public String Key_str_status;
}
