/*
 * Shows the detail screen for one paired monitoring peripheral in a program. onCreate resolves the
 * device and its measurement type from the intent's program and peripheral IDs, fills in the
 * image, title, model and last-sync text, and wires up the remove button and background-sync
 * switch. Unpairing goes through unpairDevice or unpairProgramDevices, which clear the per-type
 * paired flag in RPMState; for the diabetes type they also reset the Bluetooth manager and
 * background reading. onStart registers a Bluetooth state receiver that onStop unregisters, and
 * the other methods read deviceMeasurementType, so they rely on onCreate having run first.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.TypedValue
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat

import com.bumptech.glide.Glide
import com.belnovel.mobile.Session
import com.belnovel.mobile.ble.BluetoothPeripheral

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import app.device.ui.BackgroundSyncToggleListener
import app.device.ui.RemoveDeviceClickListener

import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.Device
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.util.CurrentStateUtil
import org.kp.consumer.remotepatientmonitoring.util.GlideUtil
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMBluetoothUtil
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import org.kp.consumer.remotepatientmonitoring.util.ble.RPMBluetoothManager
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

class ManageDevicesDetailActivity : BaseActivity() {
    /**
     * Assigned once in onCreate from findAvailableSourceByPeripheralId; reading it before then
     * throws.
     */
    private lateinit var device: Device
    /**
     * Set in onCreate and used to choose the branch in unpairDevice, the image and title setup,
     * the sync-time source and the background switch state.
     */
    internal lateinit var deviceMeasurementType: ProgramMeasurementType
    /**
     * Read from the "PERIHERAL_ID" extra, falling back to 0 when the extra is absent; used to look
     * up both the Device and the CurrentStateUtil record.
     */
    internal var peripheralID = 0
    /**
     * Falls back to RPMState.currentProgramID when the intent has no "program_id" extra.
     */
    internal var programID = 0

    /**
     * A new receiver is created in every onStart and unregistered in onStop, so each start and
     * stop pair handles exactly one registration.
     */
    private lateinit var bluetoothStateReceiver : BroadcastReceiver
    internal var TAG = "ManageDevicesDetailActivity"
    /**
     * Lazy, so the view model is built on its first use in onCreate.
     */
    internal val userViewModel: UserViewModel by lazy {
        Injection.createUserViewModel(this)
    }
    // Setup SharedPreferences
    private val sharedPref by lazy {
        // Opens the "RPM_PREF" store on first access, using the application context rather than
        // this activity.
        PreferenceHelper.customPrefs(RPMApplication.appContext, "RPM_PREF")
    }

    // Turns Bluetooth on from the "Bluetooth is off" dialog
    private val enableBluetoothListener = DialogInterface.OnClickListener { dialogInterface, _ ->
        GlobalScope.launch(Dispatchers.Main) {
            // Runs on the main dispatcher, so the dialog is dismissed only after enableBluetooth
            // has been called.
            enableBluetooth()
            dialogInterface.dismiss()
        }
    }

    /**
     * Removes the system bond by reflection, clears the paired flag for the current type, records
     * an analytics event and leaves the screen through super.onBackPressed. It returns true on
     * success. It returns false for unsupported types, or when any step throws, in which case the
     * catch block sets the paired flag back to true.
     */
    internal fun unpairDevice(device: BluetoothDevice): Boolean {
        when (deviceMeasurementType) {
            ProgramMeasurementType.HYPERTENSION -> {
                try {
                    KPLog.d(TAG, "Removing HYPERTENSION Device from bonding")
                    KPAnalytics.recordEvent(getString(R.string.analytics_device_unpaired, device.name))
                    // The flag is cleared before removeBond, so the catch block's reset to true
                    // undoes the change if the bond removal throws.
                    RPMState.setHypertensionPaired(false)
                    // removeBond is not public API on BluetoothDevice, so it is looked up by name;
                    // a missing method or a failed invocation lands in the catch block.
                    device.javaClass.getMethod("removeBond").invoke(device)
                    super.onBackPressed()
                } catch (e: Exception) {
                    RPMState.setHypertensionPaired(true)
                    KPLog.e(TAG, "Removing bond HYPERTENSION has been failed. ${e.message}")
                    return false
                }
            }
            ProgramMeasurementType.WEIGHT -> {
                try {
                    KPLog.d(TAG, "Removing WEIGHT Device from bonding")
                    KPAnalytics.recordEvent(getString(R.string.analytics_device_unpaired, device.name))
                    RPMState.setWeightPaired(false)
                    device.javaClass.getMethod("removeBond").invoke(device)
                    super.onBackPressed()
                } catch (e: Exception) {
                    RPMState.setWeightPaired(true)
                    KPLog.e(TAG, "Removing bond WEIGHT has been failed. ${e.message}")
                    return false
                }
            }
            ProgramMeasurementType.DIABETES -> {
                try {
                    KPLog.d(TAG, "Removing DIABETES Device from bonding")
                    // Here the bond is removed before anything else, so a failing removeBond skips
                    // the analytics event and the flag change; the catch block still sets the flag
                    // to true.
                    device.javaClass.getMethod("removeBond").invoke(device)
                    KPAnalytics.recordEvent(getString(R.string.analytics_device_unpaired, device.name))
                    RPMState.setDiabetesPaired(false)
                    RPMBluetoothManager.unPairDiabetes()
                    // Diabetes unpairing also resets the Bluetooth manager's diabetes state and
                    // turns off background reading, in addition to clearing the flag.
                    RPMBluetoothUtil.toggleOneTouchBackgroundReading(false)
                    super.onBackPressed()
                } catch (e: Exception) {
                    RPMState.setDiabetesPaired(true)
                    KPLog.e(TAG, "Removing bond DIABETES has been failed. ${e.message}")
                    return false
                }
            }
            else -> {
                // Covers SP02 and any other type: no bond is touched and the caller gets false.
                KPLog.d(TAG, "encountered unknown path")
                return false
            }
        }
        return true
    }

    /**
     * Clears only the stored paired state for the given type; it never touches the Bluetooth bond,
     * and it starts no activity itself despite the log text. SP02 and other types are ignored.
     */
    internal fun unpairProgramDevices(type: ProgramMeasurementType) {
        when (type) {
            ProgramMeasurementType.HYPERTENSION -> {
                KPLog.d(TAG, "Navigating to ManageDevicesActivity for HYPERTENSION")
                RPMState.setHypertensionPaired(false)
            }
            ProgramMeasurementType.WEIGHT -> {
                KPLog.d(TAG, "Navigating to ManageDevicesActivity for WEIGHT")
                RPMState.setWeightPaired(false)
            }
            ProgramMeasurementType.DIABETES -> {
                KPLog.d(TAG, "Navigating to ManageDevicesActivity for DIABETES")
                RPMState.setDiabetesPaired(false)
                RPMBluetoothManager.unPairDiabetes()
                RPMBluetoothUtil.toggleOneTouchBackgroundReading(false)
            }
            else -> {
            }
        }
    }

    fun displayNoBluetoothDialog() {
        // The dialog is not cancelable, so it can only be closed through the Turn on button, which
        // runs enableBluetoothListener.
        AlertDialog.Builder(this).setMessage(getString(R.string.bluetooth_is_off))
                .setPositiveButton(getString(R.string.turn_on), enableBluetoothListener)
                .setCancelable(false)
                .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KPLog.d(TAG, "onCreate is called")
        setContentView(R.layout.activity_manage_devices_detail)
        programID = intent.getIntExtra("program_id", RPMState.currentProgramID)
        peripheralID = intent.getIntExtra("PERIHERAL_ID", 0)

        val userData = userViewModel.getPatientConsent()
        // This is null when there is no consent data or no program matches programID; null
        // measurement_types are then passed to the lookups below.
        val program = userData?.firstOrNull { it.id == programID }

        // update the peripheral
        device = RPMBluetoothUtil.findAvailableSourceByPeripheralId(program?.measurement_types, peripheralID)
        // The measurement type comes from the same measurement_types list and peripheral ID as
        // device, so the two stay consistent.
        deviceMeasurementType = RPMBluetoothUtil.findMeasurementTypeByPeripheralId(program?.measurement_types, peripheralID)
        val currentPeripheral = BluetoothPeripheral.getPeripheralForID(device.peripheral_id)
        // The remove button is hidden only when the peripheral is known and reports that it needs
        // no pairing. If getPeripheralForID returns null, the comparison with false fails and the
        // button stays visible.
        if(currentPeripheral?.requiresPairing() == false) findViewById<Button>(R.id.remove_device).isVisible = false
        else findViewById<Button>(R.id.remove_device).isVisible = true

        //re-styling the custom action bar

        initToolbar()
        findViewById<TextView>(R.id.toolbar_title_text).isVisible = true
        findViewById<TextView>(R.id.toolbar_title_text).text = getString(R.string.manage_devices)


        //hiding and showing the respective tool bar elements
        findViewById<ImageView>(R.id.custom_back_button).isVisible = false
        findViewById<TextView>(R.id.custom_cancel_button).isVisible = false
        // Spanish titles auto-size between 13 and 14 sp in 1 sp steps so that the longer text fits
        // the toolbar.
        if(Locale.getDefault().language == "es"){
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(R.id.toolbar_title_text), 13, 14, 1, TypedValue.COMPLEX_UNIT_SP)
        }

        findViewById<Button>(R.id.cancel).isVisible = false
        // Each supported type loads a remote image with its own bundled fallback. Diabetes loads a
        // bundled drawable and takes its text from the Device itself rather than from
        // CurrentStateUtil.
        when{
            deviceMeasurementType == ProgramMeasurementType.HYPERTENSION -> {
                val currentDevice = CurrentStateUtil().getCurrentDevice(peripheralID)
                Glide.with(this)
                        .load(currentDevice.imageUrl)
                        .placeholder(GlideUtil.getProgressPlaceholder())
                        .fallback(R.drawable.omron_hem9200t)
                        .error(R.drawable.omron_hem9200t)
                        .into(findViewById<ImageView>(R.id.device_image))
                findViewById<ImageView>(R.id.device_image).contentDescription = currentDevice.name
                // If the manufacturer or the peripheral type is null, the title keeps the text
                // from the layout.
                if (currentDevice.manufacturer != null && currentDevice.peripheralType != null)
                    findViewById<TextView>(R.id.peripheral_title).text = getString(R.string.manage_devices_device_list_detail, currentDevice.manufacturer, currentDevice.peripheralType)
                findViewById<TextView>(R.id.model_text).text = currentDevice.model
            }
            deviceMeasurementType == ProgramMeasurementType.WEIGHT -> {
                val currentDevice = CurrentStateUtil().getCurrentDevice(peripheralID)
                Glide.with(this)
                        .load(currentDevice.imageUrl)
                        .placeholder(GlideUtil.getProgressPlaceholder())
                        .fallback(R.drawable.omron_hn290t)
                        .error(R.drawable.omron_hn290t)
                        .into(findViewById<ImageView>(R.id.device_image))
                findViewById<ImageView>(R.id.device_image).contentDescription = currentDevice.name
                if (currentDevice.manufacturer != null && currentDevice.peripheralType != null)
                    findViewById<TextView>(R.id.peripheral_title).text = getString(R.string.manage_devices_device_list_detail, currentDevice.manufacturer, currentDevice.peripheralType)
                findViewById<TextView>(R.id.model_text).text = currentDevice.model

            }
            deviceMeasurementType == ProgramMeasurementType.DIABETES -> {
                Glide.with(this)
                        .load(R.drawable.onetouchflex)
                        .placeholder(GlideUtil.getProgressPlaceholder())
                        .into(findViewById<ImageView>(R.id.device_image))
                // For example, manufacturer "A" and model "B" give "A B"; a null field appears as
                // "null" through the string template.
                val deviceDescription = "${device.manufacturer} ${device.model}"
                findViewById<ImageView>(R.id.device_image).contentDescription = deviceDescription
                findViewById<TextView>(R.id.peripheral_title).text = deviceDescription
                findViewById<TextView>(R.id.model_text).text = device.model
            }
            deviceMeasurementType == ProgramMeasurementType.SP02 -> {
                val currentDevice = CurrentStateUtil().getCurrentDevice(peripheralID)
                Glide.with(this)
                        .load(currentDevice.imageUrl)
                        .placeholder(GlideUtil.getProgressPlaceholder())
                        .fallback(R.drawable.oxygen_saturation)
                        .error(R.drawable.oxygen_saturation)
                        .into(findViewById<ImageView>(R.id.device_image))
                findViewById<ImageView>(R.id.device_image).contentDescription = currentDevice.name
                if (currentDevice.manufacturer != null && currentDevice.peripheralType != null)
                    findViewById<TextView>(R.id.peripheral_title).text = getString(R.string.manage_devices_device_list_detail, currentDevice.manufacturer, currentDevice.peripheralType)
                findViewById<TextView>(R.id.model_text).text = currentDevice.model

            }
        }
        val selectedProgram = userViewModel.getByProgramId(programID)
        // Starts from the server's last_uploaded_at for the measurement type whose name matches
        // typeName.
        var lastSyncedAt = selectedProgram?.measurement_types?.firstOrNull { it.name == this.deviceMeasurementType.typeName }?.last_uploaded_at
        // A non-empty local sync time for the type overrides the server value. For example, if
        // lastWeightSyncTime is empty, the server timestamp is kept. Any other type is blanked.
        when {
            deviceMeasurementType == ProgramMeasurementType.HYPERTENSION -> {
                if (RPMState.lastHypertensionSyncTime.isNotEmpty()) {
                    lastSyncedAt = RPMState.lastHypertensionSyncTime
                }
            }
            deviceMeasurementType == ProgramMeasurementType.WEIGHT -> {
                if (RPMState.lastWeightSyncTime.isNotEmpty()) {
                    lastSyncedAt = RPMState.lastWeightSyncTime
                }
            }
            deviceMeasurementType == ProgramMeasurementType.DIABETES -> {
                if (RPMState.lastDiabetesSyncTime.isNotEmpty()) {
                    lastSyncedAt = RPMState.lastDiabetesSyncTime
                }
            }
            deviceMeasurementType == ProgramMeasurementType.SP02 -> {
                if (RPMState.lastSPO2SyncTime.isNotEmpty()) {
                    lastSyncedAt = RPMState.lastSPO2SyncTime
                }
            }
            else -> {
                lastSyncedAt = ""
            }
        }
        // A null or empty timestamp leaves the label blank instead of calling the formatter.
        val formattedDate = if (!lastSyncedAt.isNullOrEmpty()) {
            RPMUtilFunctions.getFormattedDateManageDevice(lastSyncedAt, this.baseContext)
        } else {
            ""
        }
        findViewById<TextView>(R.id.last_sync).text = formattedDate

        if (!lastSyncedAt.isNullOrEmpty()) {
            KPLog.d(TAG, "Last sync time : ${RPMUtilFunctions.getFormattedDateManageDevice(lastSyncedAt,  this.baseContext)}")
        }


        findViewById<Button>(R.id.remove_device).setOnClickListener(RemoveDeviceClickListener(this))
        // The switch mirrors the stored background flag for the type, and an unrecognized type
        // starts off.
        val isBackgroundSwitchOn = when (deviceMeasurementType) {
            ProgramMeasurementType.HYPERTENSION -> RPMState.isHypertensionBackground()
            ProgramMeasurementType.WEIGHT -> RPMState.isWeightBackground()
            ProgramMeasurementType.DIABETES -> RPMState.isDiabetesBackground()
            ProgramMeasurementType.SP02 -> RPMState.isSpO2Background()
            else -> {
                KPLog.w(TAG, "setupBackgroundSyncSwitchListener - Reached unknown path: $deviceMeasurementType")
                false
            }
        }
        // The checked state is set before the listener is attached, so this initial setChecked
        // does not trigger BackgroundSyncToggleListener.
        findViewById<Switch>(R.id.switch_background).setChecked(isBackgroundSwitchOn)

        findViewById<Switch>(R.id.switch_background)?.setOnCheckedChangeListener(BackgroundSyncToggleListener(this))

        // This handles Bluetooth being off at creation time; later changes arrive through the
        // receiver registered in onStart.
        if (!isBluetoothEnabled()) {
            displayNoBluetoothDialog()
        }
    }

    override fun onStart() {
        super.onStart()
        KPLog.d(TAG, "onStart is called")

        KPLog.d(TAG, "Starting session...")

        // The activity itself is registered as the session listener each time it starts.
        Session.getInstance().setSessionListener(this)

        bluetoothStateReceiver = object: BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent gives an empty action, which matches nothing and is ignored.
                val action = intent?.action ?: ""
                if(action == BluetoothAdapter.ACTION_STATE_CHANGED){
                    // A missing extra yields BluetoothAdapter.ERROR, which matches neither branch,
                    // so nothing changes.
                    val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR)
                    when(state){
                        // Turning Bluetooth off disables removal and shows the dialog again.
                        // Turning it on re-enables the button but does not close a dialog that is
                        // already showing. Transitional states such as turning on or turning off
                        // are ignored.
                        BluetoothAdapter.STATE_OFF -> {
                            findViewById<Button>(R.id.remove_device).isEnabled = false
                            displayNoBluetoothDialog()
                        }
                        BluetoothAdapter.STATE_ON -> {
                            findViewById<Button>(R.id.remove_device).isEnabled = true
                        }
                    }
                }
            }
        }
        registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun onStop() {
        super.onStop()
        // This mirrors the registerReceiver call in onStart; because the receiver is lateinit,
        // this line relies on onStart having assigned it.
        unregisterReceiver(bluetoothStateReceiver)
    }

}
