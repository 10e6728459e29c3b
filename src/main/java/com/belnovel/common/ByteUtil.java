/*
 * Static helpers that convert between bytes and their unsigned or hexadecimal forms; the logger's
 * byte-array overload prints through bytesToString.
 */
package com.belnovel.common;

/**
 * Byte helpers of the SDK.
 */
public final class ByteUtil {
    public static int byteToInt(byte b) {
        // Masking drops sign extension, so byte -1 gives 255.
        return b & 0xFF;
    }

    /** Hex of the bytes, two digits each; "null" for null. */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        // Each two hex digits make one byte, e.g. "0AFF" gives {10, -1}; an odd trailing digit is
        // ignored and a null string throws.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** Copies src into the start of dst. */
    public static void setByteArray(byte[] dst, byte[] src) {
        System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
    }
}
