package com.fenvevik.devicesync.checksum

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class Crc16Test {
    private val crc = Crc16()
    private val check = "123456789".toByteArray()

    @Test
    fun computesCcittChecksumLowByteFirst() {
        // CRC-16 (poly 0x1021, init 0xFFFF) of "123456789" is 0x29B1
        assertArrayEquals(byteArrayOf(0xB1.toByte(), 0x29), crc.computeChecksum(check))
    }

    @Test
    fun matchesOnlyTheRightChecksum() {
        assertTrue(crc.checksumMatches(check, byteArrayOf(0xB1.toByte(), 0x29)))
        assertFalse(crc.checksumMatches(check, byteArrayOf(0x29, 0xB1.toByte())))
        assertFalse(crc.checksumMatches(check, byteArrayOf(0xB1.toByte())))
    }
}
