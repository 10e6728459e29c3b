package com.fenvevik.devicesync.model

import com.fasterxml.jackson.core.type.TypeReference
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType
import com.fenvevik.devicesync.util.BleUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class PairedDevicesTest {

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun pairingTakesTheOobKeyFromTheAdvertisementAndStoresTheMeter() {
        val advertisement = bytes(0x02, 0x01, 0x06, 0x05, 0xFF, 0x34, 0x12, 0xAA, 0xBB, 0x00, 0x00)
        val device = OneTouchDeviceBuilder().setName("Meter").setType(OneTouchDeviceType.VERIO_REFLECT)
                .setSerialNumber("K4711").setModelNumber("M1").setAddress("00:11:22:33:44:55")
                .setManufacturerName("Maker").setAdvertisementData(advertisement).build()

        assertArrayEquals(bytes(0xAA, 0xBB), BleUtil.getOobKey(device.scanData))

        val mapper = OneTouchBaseDeviceManager.OBJECT_MAPPER
        val stored: List<OneTouchDevice> = mapper.readValue(mapper.writeValueAsString(listOf(device)),
                object : TypeReference<List<OneTouchDevice>>() {})
        assertEquals(listOf(device), stored)
        stored[0].let {
            assertEquals("00:11:22:33:44:55", it.identifier)
            assertEquals(OneTouchDeviceType.VERIO_REFLECT, it.type)
            assertEquals("Maker", it.manufacturer)
        }
    }
}
