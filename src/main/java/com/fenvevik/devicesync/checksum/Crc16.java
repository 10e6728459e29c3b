/*
 * Computes a 16-bit CRC over a byte array, feeding each byte most significant bit first, and
 * returns it as two bytes with the low byte first. checksumMatches recomputes the CRC and compares
 * it byte by byte with the one given.
 */
package com.fenvevik.devicesync.checksum;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Crc16 {

    /**
     * Writing the int little-endian puts its low byte at index 0, so a CRC of 0x1234 yields {0x34,
     * 0x12}.
     */
    private byte[] toCrcBytes(int crc) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(crc);

        byte[] crcBytes = { buffer.array()[0], buffer.array()[1] };

        return crcBytes;
    }

    public boolean checksumMatches(byte[] data, byte[] checksum) {
        byte[] result = computeChecksum(data);
        if (result.length != checksum.length) {
            return false;
        }

        for (int i = 0; i < result.length; i++) {
            if (result[i] != checksum[i]) {
                return false;
            }
        }

        return true;
    }

    // CRC-16 with polynomial 0x1021 and initial value 0xFFFF, MSB first.
    public byte[] computeChecksum(byte[] data) {
        int crc = 0xFFFF;

        for (byte b : data) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7-i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= 0x1021;
                }
            }
        }

        // The left shifts let bits climb past bit 15, so only the low 16 bits are kept.
        crc &= 0xFFFF;

        return toCrcBytes(crc);
    }
}
