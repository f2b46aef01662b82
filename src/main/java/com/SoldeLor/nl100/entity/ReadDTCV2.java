package com.SoldeLor.nl100.entity;

/**
 * One row of the trouble-code list in the new format.
 */
public class ReadDTCV2 extends ReadDTC {
    public boolean bNet;
    public boolean bHelp;
    public String strHelpNote;
}
