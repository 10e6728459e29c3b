/*
 * Finds a supported BluetoothPeripheral by ID in a list fetched once per instance, returning a new
 * default BluetoothPeripheral when none matches.
 */
package org.kp.consumer.remotepatientmonitoring.util

import com.belnovel.mobile.ble.BluetoothPeripheral

class CurrentStateUtil {
    private val supportedPeripherals: List<BluetoothPeripheral> = BluetoothPeripheral.getSupportedPeripherals()

    fun getCurrentDevice(peripheralId: Int) =
            supportedPeripherals.find { it.peripheralID == peripheralId } ?: BluetoothPeripheral()

}
