package com.SoldeLor.nl100.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small cached values of the signed-in product: the home menu config, the product name, the unit
 * and the public apps bound to a serial.
 */
public class CommCache {
    private static final String FILE = "comm_cache";
    /**
     * Home menu when no other config is stored: diagnosis, oil reset, OBD, tools, me
     * (MainActivity.TYPE_*).
     */
    public static final String DEFAULT_CONFIG = "{\"config\":[5,1,14,8,6]}";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Menu config JSON {"config":[types]}. */
    public static String getConfig(Context context) {
        return prefs(context).getString("config", DEFAULT_CONFIG);
    }

    public static void saveConfig(Context context, String config) {
        prefs(context).edit().putString("config", config).apply();
    }

    public static String getProduct(Context context) {
        return prefs(context).getString("product", "");
    }

    public static void saveProduct(Context context, String product) {
        prefs(context).edit().putString("product", product).apply();
    }

    /** 0 imperial, 1 metric. */
    public static int getUnitType(Context context) {
        return prefs(context).getInt("unit_type", 1);
    }

    public static void saveUnitType(Context context, int unitType) {
        prefs(context).edit().putInt("unit_type", unitType).apply();
    }

    public static void savePublicBindMember(Context context, String serial, String codes) {
        prefs(context).edit().putString("bind_member_" + serial, codes).apply();
    }

    public static String getPublicBindMember(Context context, String serial) {
        return prefs(context).getString("bind_member_" + serial, "");
    }

    public static void saveVehicleInfo(Context context, String info) {
        prefs(context).edit().putString("vehicle_info", info).apply();
    }

    /** Trouble-code look-up engine: 0 Google, else Baidu. */
    public static int getQueryType(Context context) {
        return prefs(context).getInt("query_type", 0);
    }
}
