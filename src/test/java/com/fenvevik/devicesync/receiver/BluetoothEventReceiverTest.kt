/*
 * Robolectric test that BluetoothEventReceiver maps device broadcasts to listener calls: ACL
 * connected becomes connected, a bond-state change on a bonded device becomes bonded, and ACL
 * disconnected becomes scan stopped. Each call is recorded as text with the device address, so
 * order and device are checked together.
 */
package com.fenvevik.devicesync.receiver

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.fenvevik.devicesync.listener.DeviceEventListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BluetoothEventReceiverTest {

    @Test
    fun meterConnectingOrBondingReachesTheManager() {
        val meter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // Set before the broadcasts; the intents below carry the device but no bond-state extra.
        shadowOf(meter).setBondState(BluetoothDevice.BOND_BONDED)
        val events = mutableListOf<String>()
        val receiver = BluetoothEventReceiver()
        receiver.setCallback(object : DeviceEventListener {
            override fun onDeviceFound(device: BluetoothDevice) { events += "found ${device.address}" }
            override fun onDeviceConnected(device: BluetoothDevice) { events += "connected ${device.address}" }
            override fun onDeviceBonded(device: BluetoothDevice) { events += "bonded ${device.address}" }
            override fun onScanStopped() { events += "stopped" }
        })

        // Delivered straight to onReceive in this order, with no broadcast registration involved.
        for (action in listOf(BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_BOND_STATE_CHANGED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            receiver.onReceive(ApplicationProvider.getApplicationContext(),
                    Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, meter))
        }

        // None of these actions calls onDeviceFound.
        assertEquals(listOf("connected 00:11:22:33:44:55", "bonded 00:11:22:33:44:55", "stopped"), events)
    }
}
