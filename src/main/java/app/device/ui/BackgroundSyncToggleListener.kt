/*
 * Reacts to the background sync switch on the device detail screen by logging the change,
 * recording an analytics event, saving the flag for the activity's measurement type and turning
 * background reading on or off. The branch comes from the ordinal of deviceMeasurementType, so the
 * order of that enum's constants decides which flag is written.
 */
package app.device.ui

import android.widget.CompoundButton
import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.ManageDevicesDetailActivity
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMBluetoothUtil
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

class BackgroundSyncToggleListener(private val activity: ManageDevicesDetailActivity) : CompoundButton.OnCheckedChangeListener {
    /**
     * Runs on every change of the switch, including changes made by setChecked in code. An ordinal
     * outside 0 to 3 matches no branch, so only the first log line is written.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        KPLog.d(this.activity.TAG, "Background sync -> " + this.activity.deviceMeasurementType + " = " + isChecked)
        // Measurement types in declaration order: hypertension, weight, diabetes, SpO2
        when (this.activity.deviceMeasurementType.ordinal) {
            0 -> {
                KPLog.d(this.activity.TAG, "Turning $isChecked Background sync for HYPERTENSION")
                // The analytics string gets the new state and then its opposite, so switching off
                // passes "false" then "true".
                KPAnalytics.recordEvent(activity.getString(R.string.analytics_passive_reading_toggled, isChecked.toString(), (!isChecked).toString()))
                RPMState.setHypertensionBackground(isChecked)
                // Background Bluetooth reading is tied to this screen's peripheralID and reports
                // through the activity's backgroundBluetoothListener.
                RPMBluetoothUtil.toggleBluetoothBackgroundReading(this.activity.backgroundBluetoothListener, isChecked, this.activity.peripheralID)
            }
            1 -> {
                KPLog.d(this.activity.TAG, "Turning $isChecked Background sync for WEIGHT")
                KPAnalytics.recordEvent(activity.getString(R.string.analytics_passive_reading_toggled, isChecked.toString(), (!isChecked).toString()))
                RPMState.setWeightBackground(isChecked)
                RPMBluetoothUtil.toggleBluetoothBackgroundReading(this.activity.backgroundBluetoothListener, isChecked, this.activity.peripheralID)
            }
            2 -> {
                KPLog.d(this.activity.TAG, "Turning $isChecked Background sync for DIABETES")
                KPAnalytics.recordEvent(activity.getString(R.string.analytics_passive_reading_toggled, isChecked.toString(), (!isChecked).toString()))
                RPMState.setDiabetesBackground(isChecked)
                // The diabetes branch uses the separate OneTouch toggle, which takes only the flag
                // and no listener or peripheral ID.
                RPMBluetoothUtil.toggleOneTouchBackgroundReading(isChecked)
            }
            3 -> {
                KPLog.d(this.activity.TAG, "Turning $isChecked Background sync for SP02")
                KPAnalytics.recordEvent(activity.getString(R.string.analytics_passive_reading_toggled, isChecked.toString(), (!isChecked).toString()))
                RPMState.setSpO2Background(isChecked)
                RPMBluetoothUtil.toggleBluetoothBackgroundReading(this.activity.backgroundBluetoothListener, isChecked, this.activity.peripheralID)
            }
        }
    }
}
