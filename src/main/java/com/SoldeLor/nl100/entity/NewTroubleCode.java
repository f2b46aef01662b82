package com.SoldeLor.nl100.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Trouble codes in the new format, one Item per code, as the engine sends them.
 */
public class NewTroubleCode extends DiagnoseEntity {
    public String strtitle;
    public List<Item> item_List;

    public static class Item implements Serializable {
        public String Key_dtcid;
        public String Key_dtcdesc;
        public String Key_str_status;
        public boolean Key_net;
        public boolean Key_help;
        public String Key_helpMsg;
        public int Key_flag_Freeze;
    }
}
