/*
 * Handles the remove-device button. It tries to unbond the matching Bluetooth device, marks the
 * device unpaired in storage for the current program and stops its background reading. If
 * unbonding does not succeed, which includes Bluetooth being off or no bonded device matching, it
 * also unpairs the program's devices of that measurement type and opens ManageDevicesActivity.
 */
package app.device.ui

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.view.View
import kotlin.text.Regex
import org.kp.consumer.remotepatientmonitoring.activity.ManageDevicesActivity
import org.kp.consumer.remotepatientmonitoring.activity.ManageDevicesDetailActivity
import org.kp.consumer.remotepatientmonitoring.util.RPMBluetoothUtil

class RemoveDeviceClickListener(private val activity: ManageDevicesDetailActivity):
    View.OnClickListener {
    override fun onClick(view: View?) {
        val manufacturerDeviceName = activity.userViewModel.getDeviceByPeripheralID(activity.peripheralID).deviceName
        var unpairSuccessFul = false
        if (activity.isBluetoothEnabled()) {
            val bluetoothDevice: BluetoothDevice? = activity.bluetoothAdapter?.bondedDevices?.
                find{ it.name?.let { name -> Regex(manufacturerDeviceName).matches(name) } ?: false }
            unpairSuccessFul = if (bluetoothDevice != null) {
                activity.unpairDevice(bluetoothDevice)
            } else {
                false
            }
        }
        // This update runs whether or not unbonding worked.
        activity.userViewModel.updateDevicePairingStatus(manufacturerDeviceName,false,activity.programID.toString())
        // the first two measurement types read over Bluetooth, the third through OneTouch
        when (activity.deviceMeasurementType.ordinal) {
            0 -> {
                RPMBluetoothUtil.toggleBluetoothBackgroundReading(activity.backgroundBluetoothListener, false, activity.peripheralID)
            }
            1 -> {
                RPMBluetoothUtil.toggleBluetoothBackgroundReading(activity.backgroundBluetoothListener, false, activity.peripheralID)
            }
            2 -> {
                RPMBluetoothUtil.toggleOneTouchBackgroundReading(false)
            }
            else -> {
            }
        }
        if(!unpairSuccessFul){
            activity.unpairProgramDevices(activity.deviceMeasurementType)
            val intent = Intent(activity, ManageDevicesActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
