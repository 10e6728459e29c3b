/*
 * Builds one row per program on the manage-devices screen, listing the devices that count as
 * present for each of its measurement types and deciding whether the add-new-device link is live.
 * On each bind, the program's measurement types are sorted, and every device offered by their
 * sources goes into one pool. That pool is then filtered down to devices whose peripheral ID
 * matches a paired registered record of the same type. For types that need pairing, the registered
 * name must also match a device bonded to the phone. The resulting list feeds a nested
 * ManageDevicesChildAdapter, and any type still lacking a device is passed to the pairing click
 * listener.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.click.ProgramPairingClickListener
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.Device
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.util.RPMBluetoothUtil
import org.kp.consumer.remotepatientmonitoring.util.WeightPriorityMeasurementTypeComparator

/**
 * A null programList gives zero rows; registeredDevices is read again on every bind, so changes to
 * it show only after a rebind.
 */
class ManageDevicesAdapter(val programList: List<Program>?, private val registeredDevices: List<DeviceEntity>, val context: Context?) : RecyclerView.Adapter<ManageDevicesAdapter.MangeDeviceViewHolder>() {

    override fun getItemCount(): Int {
        return programList?.size ?: 0
    }

    override fun onBindViewHolder(holder: MangeDeviceViewHolder, position: Int) {
        // The default Program() is used only when programList is null, and getItemCount then
        // reports no rows.
        val program: Program = programList?.get(position) ?: Program()
        holder.programName.text = program.program_name
        holder.programName.contentDescription = program.program_name
        // The comparator's order sets the order in which types are walked, and so the order of
        // devices in the child list.
        val list = program.measurement_types.sortedWith(WeightPriorityMeasurementTypeComparator)
        // Get Device from BluetoothAdapter
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Pool of every device from every source of every type, used only as a lookup by
        // peripheral_id; the same device may appear more than once.
        val listDevice: MutableList<Device> = ArrayList()
        list.map { measurementType ->
            measurementType.available_sources.map {
                listDevice.addAll(it.devices)
            }
        }
        // Can hold duplicates when several registered records or pool entries share a peripheral
        // ID.
        val listDFS : MutableList<Device> = ArrayList()
        list.map { measureType ->
            val listofPeripheralIds = RPMBluetoothUtil.getListofPeripheralIds(measureType)
            // A type with exactly one peripheral ID that can be read without pairing needs only
            // the record's paired flag and type name, with no check of the phone's bonded devices.
            if (listofPeripheralIds.size == 1 && RPMBluetoothUtil.canBeReadWithoutPairing(listofPeripheralIds)) {
                registeredDevices.filter {
                    it.paired && it.measurementName == measureType.name
                }.map { deviceEntity ->
                    listDFS.addAll(listDevice.filter { it.peripheral_id == deviceEntity.peripheralID })
                }
            } else {
                // Here the record's deviceName is used as a regex searched within each bonded
                // device's name, so "BP" matches "BP-1234"; if there is no default Bluetooth
                // adapter, every such record is excluded.
                registeredDevices.filter { deviceEntity ->
                    deviceEntity.paired &&
                        deviceEntity.measurementName == measureType.name &&
                        mBluetoothAdapter?.bondedDevices?.any {
                            // A bonded device with no name never matches.
                            it.name?.let { name -> Regex(deviceEntity.deviceName).containsMatchIn(name) } ?: false
                        } ?: false
                }.map { deviceEntity ->
                    listDFS.addAll(listDevice.filter { it.peripheral_id == deviceEntity.peripheralID })
                }
            }
        }
        // Keyed by measurement type name; a later type with the same name overwrites the earlier
        // entry.
        val addDeviceResourcesMap: MutableMap<String, Set<Int>> = mutableMapOf()
        // A type's peripheral IDs go into the map only when no listed device lies within them, so
        // only types without a present device can be entered.
        list.map { measureType ->
            val peripheralIds = RPMBluetoothUtil.findPeripheralIDsByMeasurementType(list, measureType.name)
            // For example, with IDs {5, 7} and a present device whose peripheral_id is 7, the type
            // is left out.
            if (listDFS.none { device -> peripheralIds.any { it == device.peripheral_id } }) {
                addDeviceResourcesMap[measureType.name] = peripheralIds
            }
        }
        // With a null context, the text and description are set to null.
        holder.addNewDeviceManageDevice.text = context?.getString(R.string.add_new_device)
        holder.addNewDeviceManageDevice.contentDescription = context?.getString(R.string.add_new_device)
        // Greys out the link only when every measurement type already has a device.
        if (addDeviceResourcesMap.isEmpty()) {
            // Colours are resolved from RPMApplication.appContext, not from the nullable
            // constructor context.
            holder.addNewDeviceManageDevice.setTextColor(ContextCompat.getColor(RPMApplication.appContext, R.color.silver_chalice))
            holder.addNewDeviceManageDevice.setOnClickListener(null)
        } else {
            holder.addNewDeviceManageDevice.setTextColor(ContextCompat.getColor(RPMApplication.appContext, R.color.kp_blue2))
            // The listener is set only here and cleared otherwise, so a greyed link stays inert.
            holder.addNewDeviceManageDevice.setOnClickListener(ProgramPairingClickListener(this, position, program, addDeviceResourcesMap))
        }
        // A fresh layout manager and child adapter are set on each bind, so a recycled row never
        // keeps another program's devices.
        holder.childRecyclerView.layoutManager = LinearLayoutManager(holder.childRecyclerView.context)
        holder.childRecyclerView.adapter = ManageDevicesChildAdapter(program.id, listDFS, holder.childRecyclerView.context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MangeDeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_manage_device, parent, false)
        return MangeDeviceViewHolder(view)
    }

    /**
     * The three views are looked up once per inflated row and reused across binds.
     */
    class MangeDeviceViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val programName: TextView = view.findViewById(R.id.program_name_manage_device)
        val childRecyclerView: RecyclerView = view.findViewById(R.id.devices_child_rv)
        val addNewDeviceManageDevice: TextView = view.findViewById(R.id.add_new_device_manage_device)
    }
}
