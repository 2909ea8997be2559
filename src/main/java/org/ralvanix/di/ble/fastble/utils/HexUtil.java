/*
 * Turns bytes into lower-case hex text, two characters per byte, using a digit table.
 */
package org.ralvanix.di.ble.fastble.utils;

/**
 * Bytes to hex text.
 */
public class HexUtil {

    private static final char[] DIGITS_LOWER = "0123456789abcdef".toCharArray();

    /**
     * Lower-case hex without separators, e.g. {0x00, 0x01, 0xE0} gives "0001e0"; null gives "".
     */
    public static String formatHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask after the shift drops the sign bits, so a negative byte such as 0xE0 (-32)
            // gives indices 14 and 0, which is "e0".
            sb.append(DIGITS_LOWER[(b >> 4) & 0x0F]).append(DIGITS_LOWER[b & 0x0F]);
        }
        return sb.toString();
    }
}
