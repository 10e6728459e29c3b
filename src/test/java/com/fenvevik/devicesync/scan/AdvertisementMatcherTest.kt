package com.fenvevik.devicesync.scan

import com.fenvevik.devicesync.enumeration.OneTouchDeviceType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.UUID

class AdvertisementMatcherTest {

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun scanReadsFlagsManufacturerDataServicesAndMeterTypeFromSerial() {
        val service = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff")
        val uuidBytes = bytes(0xFF, 0xEE, 0xDD, 0xCC, 0xBB, 0xAA, 0x99, 0x88, 0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00)
        val advertisement = bytes(0x02, 0x01, 0x06, 0x05, 0xFF, 0x34, 0x12, 0xAA, 0xBB, 0x11, 0x07) + uuidBytes + bytes(0x00, 0x00)

        val data = AdvertisementMatcher.AdvertisementData().apply { parse(advertisement) }

        assertArrayEquals(bytes(0x06), AdvertisementMatcher.AdvertisementData.getFlags(data))
        assertArrayEquals(bytes(0xAA, 0xBB), data.manufacturerData)
        assertEquals(listOf(service), data.serviceUuids)
        assertEquals(OneTouchDeviceType.VERIO_REFLECT, OneTouchDeviceType.fromCharType("K4711".first()))
        assertEquals(OneTouchDeviceType.UNKNOWN, OneTouchDeviceType.fromCharType('?'))
    }
}
