/*
 * Lists the current program's measurement types so the user can pair a device or take a reading
 * for each. onCreate resolves the program, loads the paired devices and builds the adapter. A row
 * tap reaches onClick, which needs Bluetooth on and starts pairing or reading instructions with
 * request code 100. onActivityResult rebuilds the adapter from freshly loaded paired devices.
 * onResume requests location permissions, records in preferences whether they were asked, and
 * redraws the list. The Bluetooth dialog's turn-on action retries by tapping the first row.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.adapter.SelectDeviceAdapter
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity
import org.kp.consumer.remotepatientmonitoring.entity.MeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMPermissionsUtil
import org.kp.consumer.remotepatientmonitoring.util.SelectDeviceListener
import org.kp.consumer.remotepatientmonitoring.util.WeightPriorityMeasurementTypeComparator
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

class SelectDeviceActivity : BaseActivity(), SelectDeviceListener {

    /**
     * Null until onCreate, and replaced rather than updated whenever the paired devices are
     * reloaded.
     */
    private var adapter: SelectDeviceAdapter? = null
    private var programId = 0
    private var currentProgram: Program? = Program()
    /**
     * Sorted by WeightPriorityMeasurementTypeComparator. The adapter gets this same list, so the
     * positions passed to onClick index into it directly.
     */
    private var measurementTypes: List<MeasurementType> = arrayListOf()
    private var pairedDevices: List<DeviceEntity> = arrayListOf()
    private val logTag = "SelectDeviceActivity"

    private val userViewModel by lazy { Injection.createUserViewModel(this) }

    private val prefs by lazy { PreferenceHelper.customPrefs(RPMApplication.appContext, "RPM_PREF") }

    /**
     * Runs on the main dispatcher, so the dialog and view lookups happen on the UI thread. It
     * waits two seconds after enableBluetooth, then clicks the row at position 0, whichever row
     * was tapped before. If that row is not laid out, the view holder is null and nothing is
     * clicked.
     */
    private val turnOnBluetoothListener = DialogInterface.OnClickListener { dialogInterface, _ ->
        GlobalScope.launch(Dispatchers.Main) {
            enableBluetooth()
            delay(2000)
            dialogInterface.dismiss()
            val viewHolder = findViewById<RecyclerView>(R.id.available_devices).findViewHolderForAdapterPosition(0)
            viewHolder?.itemView?.performClick()
        }
    }

    fun displayNoBluetoothDialog() {
        // Shows no dialog once the activity is finishing, since a dialog cannot attach to a
        // closing window. setCancelable(false) leaves the two buttons as the only way to close it.
        if (!isFinishing) {
            val builder = AlertDialog.Builder(this)
                .setMessage(getString(R.string.bluetooth_is_off))
                .setPositiveButton(getString(R.string.turn_on), turnOnBluetoothListener)
                .setNegativeButton(getString(R.string.cancel), dialogCancel)
                .setCancelable(false)
            builder.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both reading and pairing start with request code 100; a successful return reloads the
        // paired devices and rebuilds the adapter.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // Paired state is re-read from the view model, not taken from the result intent.
            pairedDevices = userViewModel.getDevices().filter { it.paired }
            adapter = SelectDeviceAdapter(this, measurementTypes, pairedDevices, this)
            findViewById<RecyclerView>(R.id.available_devices)!!.adapter = adapter
        }
    }

    override fun onClick(position: Int, isPaired: Boolean) {
        if (!isBluetoothEnabled()) {
            displayNoBluetoothDialog()
        } else {
            // Null when the type has no source or its first source has no devices; the pairing
            // screen then receives a null extra.
            val peripheralId =
                measurementTypes[position].available_sources.firstOrNull()?.devices?.firstOrNull()?.peripheral_id
            val measurementType = measurementTypes[position].name

            // Paired types go straight to reading instructions. Unpaired ones go to pairing, with
            // the peripheral, program and type as extras.
            if (isPaired) {
                val intent = Intent(baseContext, ReadingInstructionActivity::class.java)
                intent.putExtra("KEY_MEASUREMENT_TYPE", measurementType)
                startActivityForResult(intent, 100)
            } else {
                val intent = Intent(this, PairingInstructionActivity::class.java).apply {
                    putExtra("device_peripheral_id", peripheralId)
                    putExtra("program_id", programId)
                    putExtra("isFromSingleProgram", false)
                    putExtra("KEY_MEASUREMENT_TYPE", measurementType)
                }
                startActivityForResult(intent, 100)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_device)

        activateToolbarDrawableWithButton(getString(R.string.cancel))

        // -1 marks a missing extra, so any negative id falls back to RPMState.currentProgramID.
        programId = intent.getIntExtra("program_id", -1)
        if (programId < 0) {
            programId = RPMState.currentProgramID
        }

        val allPrograms = userViewModel.getPatientConsent()
        currentProgram = allPrograms?.find { it.id == programId }
        val devices = userViewModel.getDevices()
        pairedDevices = devices.filter { it.paired }

        KPLog.d(logTag, "Current Program : $currentProgram")
        // The non-null assertion throws if no consented program matches programId or if its
        // measurement types are null.
        measurementTypes = currentProgram?.measurement_types!!.sortedWith(WeightPriorityMeasurementTypeComparator)

        findViewById<RecyclerView>(R.id.available_devices)!!.visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.available_devices)!!.layoutManager = LinearLayoutManager(this)
        adapter = SelectDeviceAdapter(this, measurementTypes, pairedDevices, this)
        findViewById<RecyclerView>(R.id.available_devices)!!.adapter = adapter

        initSlideMenuWithUserAndProgram()

        // Bluetooth is checked once when the screen opens as well as on every row tap.
        if (!isBluetoothEnabled()) {
            displayNoBluetoothDialog()
        }
    }

    override fun onRightButtonClick(whichButton: RightButton) {
        // The cancel button goes back to the program welcome screen
        openWelcomeToProgram(false)
    }

    override fun onResume() {
        KPLog.d(logTag, "onResume")
        // The stored asked flags are passed into requestPermissions and then overwritten with what
        // it returns, so each resume knows whether the request was already made.
        val hasAlreadyAskedForLocationPermissions = prefs.getBoolean("KEY_PERMISSION_LOCATION_HAS_BEEN_ASKED", false)
        // From Android 10 (Q), background location is tracked separately and the call returns a
        // pair: first for location, second for background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val hasAlreadyAskedForBackgroundLocationPermission = prefs.getBoolean("KEY_PERMISSION_BACKGROUND_HAS_BEEN_ASKED", false)
            RPMPermissionsUtil.requestPermissions(this, hasAlreadyAskedForLocationPermissions, hasAlreadyAskedForBackgroundLocationPermission).let {
                PreferenceHelper.set(prefs, "KEY_PERMISSION_LOCATION_HAS_BEEN_ASKED", it.first)
                PreferenceHelper.set(prefs, "KEY_PERMISSION_BACKGROUND_HAS_BEEN_ASKED", it.second)
            }
        } else {
            PreferenceHelper.set(prefs, "KEY_PERMISSION_LOCATION_HAS_BEEN_ASKED", RPMPermissionsUtil.requestPermissions(this, hasAlreadyAskedForLocationPermissions))
        }
        super.onResume()
        // Redraws every row each time the screen resumes.
        adapter?.notifyDataSetChanged()
    }
}
