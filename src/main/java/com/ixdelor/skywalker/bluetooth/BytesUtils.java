package com.ixdelor.skywalker.bluetooth;

/**
 * Converts between byte arrays and hex text, as used for scan adverts, logs and the hex commands.
 */
public class BytesUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex with no separators, for example {0x0A, (byte) 0xFF} gives "0AFF"; a null
     * array gives "", since a broadcast may come without data.
     */
    public static String BytesToString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            builder.append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * Two hex digits per byte, either case, for example "AA0F000CBB" gives five bytes; an odd
     * length or a non-hex digit throws IllegalArgumentException.
     */
    public static byte[] StringToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
