package com.fenvevik.devicesync.model

import com.fasterxml.jackson.core.type.TypeReference
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType
import org.junit.Assert.assertEquals
import org.junit.Test

class PairedDevicesTest {

    @Test
    fun pairedMeterIsStoredAndReadBack() {
        val device = OneTouchDevice("Meter", "Maker", "M1", "K4711", "00:11:22:33:44:55",
                OneTouchDeviceType.VERIO_REFLECT, ByteArray(3))

        // The manager keeps its paired meters as this JSON in shared preferences.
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
