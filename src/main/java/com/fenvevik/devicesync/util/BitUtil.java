/*
 * Provides static mask helpers; none of them shift bits, so callers compare against masked values.
 */
package com.fenvevik.devicesync.util;

/**
 * Bit helpers for the frame header byte: the high two bits give the packet type, the low six bits
 * the sequence or frame count.
 */
public class BitUtil {

    public static int toUnsigned(byte value) {
        // Java bytes are signed; the mask gives a value from 0 to 255, so -59 becomes 197.
        return value & 0xFF;
    }

    public static byte getLow6Bits(byte value) {
        return (byte) (value & 0b00111111);
    }

    public static byte getHigh2Bits(byte value) {
        // The bits stay in place, so results are 0x00, 0x40, 0x80 or 0xC0 cast to byte, not 0 to
        // 3.
        return (byte) (value & 0b11000000);
    }
}
