/*
 * Provides static helpers that turn meter bytes into numbers and hex text and back, and pull the
 * pairing key out of an advertisement. None of them keep state between calls.
 */
package com.fenvevik.devicesync.util;

import com.fenvevik.devicesync.scan.AdvertisementMatcher;

/**
 * Byte helpers for meter payloads, which carry multi-byte fields least significant byte first.
 */
public class BleUtil {

    /**
     * Packs the bytes, the last one most significant, as an unsigned value.
     */
    public static int packBytesReversed(byte[] bytes) {
        // The int cast keeps only the low 4 bytes, so a 4-byte value with its top bit set comes
        // out negative.
        return (int) packBytes(bytes, true);
    }

    /**
     * Packs the bytes as an unsigned value; with reversed the last byte is the most significant.
     */
    public static long packBytes(byte[] bytes, boolean reversed) {
        long value = 0;
        for (int i = 0; i < bytes.length; i++) {
            byte b = reversed ? bytes[bytes.length - 1 - i] : bytes[i];
            // Shifts the value left one byte and adds the next byte as unsigned. For example,
            // {0x01, 0x02} gives 0x0201 = 513 when reversed and 0x0102 = 258 otherwise; an empty
            // array gives 0.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static byte[] fromHexString(String hex) {
        // Reads two characters per byte, in upper or lower case. "ff" gives -1 as a byte, and a
        // non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] reverseBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Formatter reads a negative byte as unsigned, so -1 prints as FF.
                sb.append(String.format("%02X", b));
            }
        }
        return sb.toString();
    }

    /**
     * The out-of-band pairing key is the manufacturer-specific data of the advertisement.
     */
    public static byte[] getOobKey(byte[] scanData) {
        AdvertisementMatcher.AdvertisementData data = new AdvertisementMatcher.AdvertisementData();
        data.parse(scanData);
        return data.manufacturerData;
    }
}
