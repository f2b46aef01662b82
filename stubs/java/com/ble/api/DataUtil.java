/*
 * Stand-in for the vendor BLE SDK's DataUtil (the SDK is not served by any registry).
 * Only the member the app calls: byte array to hex text.
 */
package com.ble.api;

public class DataUtil {

    /**
     * Upper-case hex, one space between bytes and none at the end: {0xAA, 0x55} gives "AA 55".
     */
    public static String byteArrayToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }
}
