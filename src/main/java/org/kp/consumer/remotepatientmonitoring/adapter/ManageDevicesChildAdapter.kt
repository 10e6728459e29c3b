/*
 * Lists the devices of one program, one tappable row each, labelled as manufacturer, peripheral
 * type and model. The type is looked up from the device's peripheral ID, and tapping a row hands
 * this adapter and the row position to DeviceDetailClickListener.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.click.DeviceDetailClickListener
import com.belnovel.mobile.Peripheral
import com.belnovel.mobile.ble.BluetoothPeripheral
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.entity.Device

class ManageDevicesChildAdapter(
    val programID: Int,
    val deviceList: List<Device>,
    val context: Context?
) : RecyclerView.Adapter<ManageDevicesChildAdapter.MangeDeviceViewHolder>() {
    val TAG = "ManageDevicesChildAdapter"

    override fun getItemCount(): Int {
        return deviceList.size
    }

    override fun onBindViewHolder(holder: MangeDeviceViewHolder, position: Int) {
        val device = deviceList[position]
        // Returns null for a peripheral ID it does not know, which the next line handles.
        val peripheral = BluetoothPeripheral.getPeripheralForID(device.peripheral_id)
        // An unknown peripheral falls back to the glucose-meter type name, so a device with
        // manufacturer "Acme" and model "X1" still reads "Acme", that name, "X1".
        val peripheralType = if (peripheral != null) peripheral.peripheralType
            else Peripheral.PeripheralType.GlucoseMeter.getName()
        val deviceName = device.manufacturer + " " + peripheralType + " " + device.model
        holder.deviceName.text = deviceName
        holder.deviceName.contentDescription = deviceName
        // All three views are made visible on every bind, so a recycled row is always fully shown.
        holder.deviceName.visibility = View.VISIBLE
        holder.arrow.visibility = View.VISIBLE
        holder.divider.visibility = View.VISIBLE
        // The position is captured at bind time, so the listener refers to the row as it was when
        // bound.
        holder.deviceName.setOnClickListener(DeviceDetailClickListener(this, position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MangeDeviceViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_manage_device_child, parent, false)
        return MangeDeviceViewHolder(view)
    }

    class MangeDeviceViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val deviceName: TextView = view.findViewById(R.id.device_name_manage_device)
        val arrow: ImageView = view.findViewById(R.id.right_arrow)
        val divider: View = view.findViewById(R.id.view)
    }
}
