package com.SoldeLor.nl100.wifi;

/**
 * Wi-Fi settings of the VCI's network.
 */
public class WifiController {
    /** Security of a Wi-Fi network. */
    public enum WifiCipherType {
        WIFICIPHER_NOPASS, WIFICIPHER_WEP, WIFICIPHER_WPA
    }
}
