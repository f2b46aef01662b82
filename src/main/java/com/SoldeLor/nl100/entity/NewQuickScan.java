package com.SoldeLor.nl100.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One system of a quick scan: status 0 not found, 1 scanned, 2 scanning.
 */
public class NewQuickScan implements Serializable {
    public String sysName;
    public String value;
    public int sysId;
    public int status;
    public int itemStatus;
    public List<DtcCode> dtcs;

    public int getDtcCount() {
        return dtcs == null ? 0 : dtcs.size();
    }

    @Override
    public String toString() {
        return sysName + " " + value + " " + getDtcCount();
    }
}
