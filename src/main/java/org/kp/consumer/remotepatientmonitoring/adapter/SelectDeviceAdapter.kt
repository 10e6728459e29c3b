/*
 * Fills a RecyclerView with one row per measurement type, showing the first device of that type's
 * first available source and its pairing state. onBindViewHolder reads the device's manufacturer
 * and model and looks up a peripheral by id to get the type name. It then decides whether the row
 * is paired from the per-program flag in RPMState combined with isUnpairedForType, which checks
 * the bonded Bluetooth devices against deviceList. The row then shows a synced label, a paired
 * label or no label, and every row that is not synced reports clicks to the listener with its
 * position and paired flag.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.recyclerview.widget.RecyclerView
import com.belnovel.mobile.Peripheral
import com.belnovel.mobile.ble.BluetoothPeripheral
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity
import org.kp.consumer.remotepatientmonitoring.entity.MeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.SelectDeviceListener
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

class SelectDeviceAdapter(
    val context: Context,
    private val measurementList: List<MeasurementType> = ArrayList(),
    private val deviceList: List<DeviceEntity> = ArrayList(),
    private val listener: SelectDeviceListener
) :
    RecyclerView.Adapter<ViewHolderSelectDevice>() {
    /**
     * Log tag used when a row of an unknown program type is bound.
     */
    private val tag = SelectDeviceAdapter::class.java.simpleName

    /**
     * Rotation from 360 to 0 degrees, built once in init and given its timing on each bind.
     */
    private val spinAnimation: RotateAnimation

    /**
     * One row per measurement type; deviceList only feeds the paired check and adds no rows.
     */
    override fun getItemCount(): Int {
        return measurementList.size
    }

    // True when a device entry of the given measurement type has no bonded
    // Bluetooth device whose name matches the entry's name pattern.
    private fun isUnpairedForType(
        devices: List<DeviceEntity>,
        type: MeasurementType
    ): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        for (e in devices) {
            val bondedDevices = adapter?.bondedDevices ?: continue
            // The entry's deviceName is used as a regex that must match the whole bonded name. An
            // empty bonded set or no match falls to the else branch, and only entries whose
            // measurementName equals type.name can make the result true.
            if (bondedDevices.isNotEmpty() && bondedDevices.any
                    { r -> r.name?.let { e.deviceName.toRegex().matches(it) } == true }
            ) {
                continue
            } else {
                if (type.name == e.measurementName) return true
            }
        }
        return false
    }

    override fun onBindViewHolder(holder: ViewHolderSelectDevice, position: Int) {
        val measurementType = measurementList[position]
        val source = measurementType.available_sources.firstOrNull()
        val device = source?.devices?.firstOrNull()
        // A missing device or id looks up id 0; when no peripheral is found, the label falls back
        // to the glucose meter name.
        val peripheral = BluetoothPeripheral.getPeripheralForID(device?.peripheral_id ?: 0)
        val deviceName = peripheral?.peripheralType ?:
                Peripheral.PeripheralType.GlucoseMeter.getName()
        val manufacturer = "${device?.manufacturer} $deviceName"
        val model = device?.model ?: ""
        holder.deviceName.text = manufacturer
        holder.deviceName.contentDescription = manufacturer
        holder.deviceInfo.text = model
        holder.deviceInfo.contentDescription = model
        spinAnimation.duration = 900
        spinAnimation.repeatCount = Animation.INFINITE
        spinAnimation.interpolator = LinearInterpolator()

        // Reset on each bind so a recycled row drops its old description and pairing label; only
        // the branches below show the label again.
        holder.image.contentDescription = null
        holder.pairing.visibility = View.GONE

        val programType = ProgramMeasurementType.getType(measurementType.name)

        var isPaired = false

        // Synced needs a non-blank last upload time, so both null and "  " give false.
        val hasUpload = !measurementType.last_uploaded_at.isNullOrBlank()

        // Unknown types are only logged and leave isPaired false, so the row shows as unpaired but
        // stays clickable.
        when (programType) {
            ProgramMeasurementType.HYPERTENSION -> isPaired = (RPMState.isHypertensionPaired() &&
                    !isUnpairedForType(deviceList, measurementType))
            ProgramMeasurementType.WEIGHT -> isPaired = (RPMState.isWeightPaired() &&
                    !isUnpairedForType(deviceList, measurementType))
            ProgramMeasurementType.DIABETES -> isPaired = (RPMState.isDiabetesPaired() &&
                    !isUnpairedForType(deviceList, measurementType))
            // Oximeter rows count as paired without checking the stored state or the bonded
            // devices.
            ProgramMeasurementType.SP02 -> isPaired = true
            else -> KPLog.d(
                tag, "onBindViewHolder -> Encountered Unknown " +
                        "programMeasurementType: ${measurementType.name}"
            )
        }

        val isOximeterActive = (hasUpload && isPaired)
        // The synced branch clears click listeners, so a recycled row keeps none from an
        // earlier binding.
        if (isOximeterActive) {
            holder.container.setOnClickListener(null)
            holder.image.setOnClickListener(null)
            holder.pairing.visibility = View.VISIBLE
            holder.pairing.text = context.getText(R.string.synced_value)
            holder.image.visibility = View.GONE
        } else {
            // The paired label appears only when no peripheral was found or the peripheral
            // requires pairing. A paired peripheral whose requiresPairing() is false gets no label
            // but the same click handling.
            if (isPaired && !(peripheral != null && !peripheral.requiresPairing())) {
                holder.pairing.visibility = View.VISIBLE
                holder.pairing.text = context.getText(R.string.paired)
                holder.container.setOnClickListener {
                    // position is captured at bind time, so the listener receives the position
                    // this row was bound at.
                    listener.onClick(position, isPaired)
                }
                holder.image.setOnClickListener {
                    listener.onClick(position, isPaired)
                }
            } else {
                holder.container.setOnClickListener {
                    listener.onClick(position, isPaired)
                }
                holder.image.setOnClickListener {
                    listener.onClick(position, isPaired)
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolderSelectDevice {
        val rowItem = LayoutInflater.from(context)
            .inflate(R.layout.select_more_device_list, parent, false)
        return ViewHolderSelectDevice(rowItem)
    }

    init {
        // Pivot values of 0.5 relative to self put the centre of rotation in the middle of the
        // view.
        spinAnimation = RotateAnimation(
            360f, 0f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
    }
}
