package com.SoldeLor.nl100.command.utils;

/**
 * Helpers for OBD-II replies.
 */
public class ObdUtil {

    /**
     * Hex digits to bits, four per digit, most significant bit first: "03" gives "00000011".
     * Returns null for a null, empty or non-hex string.
     */
    public static String hexString2binaryString(String hexString) {
        if (hexString == null || hexString.length() == 0) {
            return null;
        }
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < hexString.length(); i++) {
            int digit = Character.digit(hexString.charAt(i), 16);
            if (digit < 0) {
                return null;
            }
            String b = Integer.toBinaryString(digit);
            bits.append("0000".substring(b.length())).append(b);
        }
        return bits.toString();
    }
}
