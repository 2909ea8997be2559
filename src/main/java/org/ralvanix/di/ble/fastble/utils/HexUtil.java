package org.ralvanix.di.ble.fastble.utils;

/**
 * Bytes to hex text and back.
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
            sb.append(DIGITS_LOWER[(b >> 4) & 0x0F]).append(DIGITS_LOWER[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * "0101" gives {0x01, 0x01}; case and surrounding spaces are ignored. An odd length keeps a
     * leading zero: "101" gives {0x01, 0x01}.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        String hex = hexString.trim();
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
