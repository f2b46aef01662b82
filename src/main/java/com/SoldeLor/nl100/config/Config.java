package com.SoldeLor.nl100.config;

/**
 * Build and link settings read all over the app.
 */
public class Config {
    /**
     * VCI link: 0 classic Bluetooth, 1 Wi-Fi, 3 BLE through the app's GATT code, 4 BLE through
     * the BLE service (the default). Loaded from PreferencesUtil.getVCILinkType at start.
     */
    public static int LINK_TYPE = 4;
    /** Software channel: 1 release, 2 beta, 3 private beta. */
    public static int VERSION_TYPE = 1;
    /** Folder of this product under AppFilePath.rootPath. */
    public static String V_VEHICLE_NAME = "NL100";
    /** Product type sent to the diagnosis engine. */
    public static int PRODUCT_TYPE = 1;

    /**
     * Name of the VCI firmware file (assets/link/ or Diagnosis/Menu/), chosen by the link.
     */
    public static String getLinkName() {
        return LINK_TYPE == 1 ? "link_wifi.bin" : "link_ble.bin";
    }

    public static int getProductType() {
        return PRODUCT_TYPE;
    }
}
