/*
 * Runs the pairing screen for one measurement type read from the launch intent: it shows that
 * device's instructions, and the pairing button starts a scan that reports back through this
 * activity's callbacks. isPairing and isUserCancelled are shared state: the button click and the
 * callbacks set isPairing, back press sets isUserCancelled, and each failure and success callback
 * checks isUserCancelled before acting. Dialog buttons route through DialogButtonListener
 * instances built with codes 0 to 3. The Bluetooth state receiver lives between onStart and onStop
 * and resets or resumes the flow as the adapter changes. Request code 100 links the screens
 * launched from here to onActivityResult.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.fenvevik.devicesync.enumeration.OneTouchError
import com.fenvevik.devicesync.model.OneTouchDevice
import com.belnovel.mobile.Peripheral
import com.belnovel.mobile.ble.BluetoothError
import com.belnovel.mobile.ble.BluetoothPeripheral
import com.belnovel.mobile.ble.BluetoothPeripheralController
import com.belnovel.mobile.ble.BluetoothPeripheralControllerListener
import com.belnovel.mobile.record.Diabetes
import com.belnovel.mobile.record.Record

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.adapter.PairingInstructionAdapter
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.util.CurrentStateUtil
import org.kp.consumer.remotepatientmonitoring.util.GlideUtil
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMBluetoothUtil
import org.kp.consumer.remotepatientmonitoring.util.RPMPermissionsUtil
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import org.kp.consumer.remotepatientmonitoring.util.ble.RPMBluetoothManager
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

import app.device.ui.BluetoothErrorDialogRunnable
import app.device.ui.PairingStatusObserver
import app.device.ui.TryAgainDialogRunnable

/**
 * Drives device pairing for one measurement type: Belnovel callbacks cover blood pressure and
 * weight, and DiabetesListener callbacks cover the OneTouch meter. A successful pairing is
 * recorded locally and then reported to the server.
 */
class PairingInstructionActivity : BaseActivity(), BluetoothPeripheralControllerListener,
        RPMBluetoothManager.DiabetesListener {
    /**
     * Opened on first use through PreferencesInitializer; holds the permission-asked flags and the
     * last paired peripheral id and name.
     */
    private val preferences: SharedPreferences by lazy(PreferencesInitializer)
    val userViewModel: UserViewModel by lazy { Injection.createUserViewModel(this) }
    /**
     * Read by the Bluetooth-off branch of onFail to choose between prompting and retrying; both
     * enable listeners set it back to false after requesting Bluetooth.
     */
    var shouldTurnOnBT = false
    private lateinit var bluetoothStateReceiver: BroadcastReceiver
    private val rotateAnimation = RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
    /**
     * Peripheral id from the device_peripheral_id extra, 0 when absent; used for the controller
     * pairing call and for the device name lookup.
     */
    private var peripheralId: Int = 0
    var bluetoothManager = RPMBluetoothManager
    /**
     * True from the button click until success, error or reset; blocks a second scan on repeated
     * clicks and makes back press cancel the scan.
     */
    var isPairing = false
    /**
     * Set only by back press during pairing; once it is true, the failure and success callbacks
     * return without touching the UI or RPMState.
     */
    private var isUserCancelled = false
    lateinit var measurementType: ProgramMeasurementType
    var TAG = "MultiplePairingInstruction"
    var currentProgram: Program? = Program()
    /**
     * Program id from the program_id extra, -1 when absent; DialogButtonListener passes it on to
     * device selection.
     */
    var programIDToPair = 0

    /**
     * The codes choose the DialogButtonListener branch: 1 for Later after pairing, 0 for Cancel in
     * every dialog, 2 for location settings and 3 for Yes to take a reading.
     */
    private val skipReadingListener = DialogButtonListener(1, this)
    override val dialogCancel: DialogInterface.OnClickListener = DialogButtonListener(0, this)
    private val locationSettingsListener = DialogButtonListener(2, this)
    private val yesReadingListener = DialogButtonListener(3, this)
    /**
     * Turn on button of the Bluetooth-off dialogs. It acts only while Bluetooth is still off: it
     * dismisses the dialog, requests enabling and clears shouldTurnOnBT.
     */
    private val enableBluetoothListener =
            DialogInterface.OnClickListener { dialog, _ ->
                GlobalScope.launch(Dispatchers.Main) {
                    if (!isBluetoothEnabled()) {
                        dialog.dismiss()
                        enableBluetooth()
                        shouldTurnOnBT = false
                    }
                }
            }

    /**
     * Try again button of displayDialog. After an enable request it waits 1500 ms before
     * dismissing, then clicks the pairing button so the normal click checks run again.
     */
    val retryEnableBluetoothListener =
            DialogInterface.OnClickListener { dialog, _ ->
                GlobalScope.launch(Dispatchers.Main) {
                    if (!isBluetoothEnabled()) {
                        enableBluetooth()
                        shouldTurnOnBT = false
                        delay(1500)
                    }
                    dialog.dismiss()
                    findViewById<ConstraintLayout>(R.id.pairing_button).performClick()
                }
            }

    // Cancel listener of the base activity, used by the cancel button listener
    val baseDialogCancel: DialogInterface.OnClickListener
        get() = super.dialogCancel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pairing_instruction)
        activateToolbarWithButtonWithoutCancel()
        // Whatever requestPermissions returns is stored under the same asked keys for later
        // launches; on Q and later a second flag tracks background location.
        val locationAsked = preferences.getBoolean("KEY_PERMISSION_LOCATION_HAS_BEEN_ASKED", false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val backgroundAsked = preferences.getBoolean("KEY_PERMISSION_BACKGROUND_HAS_BEEN_ASKED", false)
            val (locationResult, backgroundResult) = RPMPermissionsUtil.requestPermissions(this, locationAsked, backgroundAsked)
            PreferenceHelper.set(preferences, "KEY_PERMISSION_LOCATION_HAS_BEEN_ASKED", locationResult)
            PreferenceHelper.set(preferences, "KEY_PERMISSION_BACKGROUND_HAS_BEEN_ASKED", backgroundResult)
        } else {
            PreferenceHelper.set(preferences, "KEY_PERMISSION_LOCATION_HAS_BEEN_ASKED", RPMPermissionsUtil.requestPermissions(this, locationAsked))
        }

        peripheralId = intent.getIntExtra("device_peripheral_id", 0)
        // A missing extra is passed to getType as an empty name. Any type other than the three
        // handled here gets an empty instruction list and no device picture.
        measurementType = ProgramMeasurementType.getType(intent.getStringExtra("KEY_MEASUREMENT_TYPE") ?: "")
        RPMState.setCurrentMeasurementType(measurementType)
        programIDToPair = intent.getIntExtra("program_id", -1)
        // Picks the consented program with the requested id; with no match, currentProgram is null
        // and later uses of currentProgram?.id.toString() produce the text "null".
        val program = userViewModel.getPatientConsent()?.firstOrNull { it.id == programIDToPair }
        currentProgram = program
        val pairingInstructionsList: List<String> = when (measurementType) {
            ProgramMeasurementType.HYPERTENSION -> {
                listOf(getString(R.string.omron_bp_cuff_pairing_instructions_one),
                        getString(R.string.omron_bp_cuff_pairing_instructions_two),
                        getString(R.string.omron_bp_cuff_pairing_instructions_three))
            }
            ProgramMeasurementType.WEIGHT -> {
                listOf(getString(R.string.omron_scale_pairing_instructions_one),
                        getString(R.string.omron_scale_pairing_instructions_two),
                        getString(R.string.omron_scale_pairing_instructions_three),
                        getString(R.string.omron_scale_pairing_instructions_four))
            }
            ProgramMeasurementType.DIABETES -> {
                listOf(getString(R.string.verio_felx_pairing_instructions_one),
                        getString(R.string.verio_felx_pairing_instructions_two),
                        getString(R.string.verio_felx_pairing_instructions_three))
            }
            else -> {
                KPLog.d("PairingInstructionActivity: onCreate", "${RPMState.programType} is not covered")
                listOf()
            }
        }

        findViewById<RecyclerView>(R.id.pairing_instructions_rv).apply {
            layoutManager = LinearLayoutManager(this@PairingInstructionActivity)
            adapter = PairingInstructionAdapter(pairingInstructionsList, this@PairingInstructionActivity)
        }
        val availableSources = currentProgram?.measurement_types
        // The display name is built from the matched source's manufacturer and model, joined by a
        // space.
        val currentDevice = RPMBluetoothUtil.findAvailableSourceByPeripheralId(availableSources, peripheralId)
        val name = currentDevice.manufacturer + " " + currentDevice.model

        // Diabetes loads its picture without fallback or error images; the other two types go
        // through showDeviceInfo.
        when (measurementType) {
            ProgramMeasurementType.HYPERTENSION -> showDeviceInfo(name, R.drawable.omron_hem9200t, peripheralId)
            ProgramMeasurementType.WEIGHT -> showDeviceInfo(name, R.drawable.omron_hn290t, peripheralId)
            ProgramMeasurementType.DIABETES -> {
                Glide.with(this)
                        .load(R.drawable.onetouchflex)
                        .placeholder(GlideUtil.getProgressPlaceholder())
                        .into(findViewById(R.id.device_image))
                if (TextUtils.isEmpty(name)) {
                    findViewById<TextView>(R.id.device_name_textview).text =
                            RPMState.deviceName
                    findViewById<ImageView>(R.id.device_image).contentDescription =
                            RPMState.deviceName
                } else {
                    findViewById<TextView>(R.id.device_name_textview).text = name
                    findViewById<ImageView>(R.id.device_image).contentDescription =
                            name
                }
            }
            else -> {}
        }

        rotateAnimation.duration = 900
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.interpolator = LinearInterpolator()

        findViewById<View>(R.id.pairing_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isBluetoothEnabled()) {
                    // A click during a running scan is ignored; PairingButtonStateUpdater also
                    // disables the button.
                    if (!isPairing) {
                        val pairing = getString(R.string.searching)
                        isPairing = true
                        runOnUiThread(PairingButtonStateUpdater(this@PairingInstructionActivity, isPairing, pairing))
                        pairPeripheralDevice()
                    }
                } else {
                    // With Bluetooth off a click only prompts; pairing then needs a new click,
                    // such as the one retryEnableBluetoothListener performs.
                    displayNoBluetoothDialog()
                }
            }
        })
        if (!isBluetoothEnabled()) {
            displayNoBluetoothDialog()
        }

        // Runs on every create: if Bluetooth is on and this type is already paired, the screen
        // goes straight to reading instructions under request code 100.
        navigateToReadingIfPaired()
    }

    /**
     * Also called when the adapter reports STATE_ON, so turning Bluetooth back on can skip pairing
     * for a type that is already paired.
     */
    fun navigateToReadingIfPaired() {
        if (isBluetoothEnabled()) {
            if (isCurrentMeasurementTypePaired(measurementType.typeName)) {
                val intent = Intent(baseContext, ReadingInstructionActivity::class.java)
                intent.putExtra("KEY_MEASUREMENT_TYPE", measurementType.typeName)
                startActivityForResult(intent, 100)
            }
        }
    }

    /**
     * Called once the pairing is recorded. It shows a prompt that can't be cancelled: Yes opens
     * the reading instructions (code 3) and Later goes to code 1. Nothing is shown when
     * shouldDisplayReadingInstruction is false.
     */
    fun navigateAfterPairing() {
        KPLog.d(TAG, "Navigating -> which measurement type ->$measurementType")
        if (shouldDisplayReadingInstruction) {
            KPLog.d(TAG, "Navigating to ReadingInstructionActivity -> $measurementType Measurement Type ")
            if (!isFinishing) {
                runOnUiThread {
                    AlertDialog.Builder(this)
                            .setTitle(getString(R.string.successfully_paired))
                            .setMessage(getString(R.string.would_you_like_to_take_reading))
                            .setPositiveButton(getString(R.string.yes), yesReadingListener)
                            .setNegativeButton(getString(R.string.later), skipReadingListener)
                            .setCancelable(false)
                            .show()
                }
            }
        }
    }

    /**
     * Not cancellable, so the user must pick Turn on or Cancel; Cancel frees the pairing button
     * through code 0.
     */
    fun displayNoBluetoothDialog() {
        if (!isFinishing) {
            AlertDialog.Builder(this)
                    .setMessage(getString(R.string.bluetooth_is_off))
                    .setPositiveButton(getString(R.string.turn_on), enableBluetoothListener)
                    .setNegativeButton(getString(R.string.cancel), dialogCancel)
                    .setCancelable(false)
                    .show()
        }
    }

    /**
     * Launched on the main dispatcher so it can be called from any thread; isFinishing is checked
     * before the launch, not at show time.
     */
    fun displayDialog(message: String) {
        if (!isFinishing) {
            GlobalScope.launch(Dispatchers.Main) {
                AlertDialog.Builder(this@PairingInstructionActivity)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.try_again), retryEnableBluetoothListener)
                        .setNegativeButton(getString(R.string.cancel), dialogCancel)
                        .setCancelable(false)
                        .show()
            }
        }
    }

    /**
     * Sets isPairing before posting, so the flag changes at once while the view update waits for
     * the UI thread.
     */
    fun changePairingButtonUIState(text: String, pairing: Boolean) {
        isPairing = pairing
        runOnUiThread(PairingButtonStateUpdater(this, isPairing, text))
    }

    /**
     * Location must be on before any scan starts; otherwise a dialog offers the location settings
     * (code 2) or Cancel (code 0).
     */
    fun pairPeripheralDevice() {
        if (RPMUtilFunctions.isLocationOn()) {
            KPLog.d(TAG, "Location Turned ON")
            when (measurementType) {
                ProgramMeasurementType.DIABETES -> {
                    KPLog.d(TAG, "pairPeripheralDevice -> DIABETES")
                    // Results for this scan arrive through the DiabetesListener methods of this
                    // activity.
                    bluetoothManager.scanAndPairDiabetes(listener = this)
                }
                ProgramMeasurementType.HYPERTENSION, ProgramMeasurementType.WEIGHT -> {
                    KPLog.d(TAG, "pairPeripheralDevice -> HYPERTENSION")
                    // Blood pressure and weight pair by the peripheral id taken from the launch
                    // intent.
                    bluetoothManager.pairBluetoothDevice(this, peripheralId)
                }
                else -> {}
            }
        } else {
            KPLog.d(TAG, "Location Turned OFF")
            if (!isFinishing) {
                runOnUiThread {
                    AlertDialog.Builder(this)
                            .setMessage(getString(R.string.bluetooth_location_message))
                            .setPositiveButton(getString(R.string.settings), locationSettingsListener)
                            .setNegativeButton(getString(R.string.cancel), dialogCancel)
                            .setCancelable(false)
                            .show()
                }
            }
        }
    }

    /**
     * The only place that re-enables the button; it clears isPairing at once and posts the view
     * reset to the UI thread.
     */
    fun resetPairingButton() {
        isPairing = false
        runOnUiThread {
            findViewById<ConstraintLayout>(R.id.pairing_button).setBackgroundColor(getColor(R.color.colorPrimary))
            findViewById<ConstraintLayout>(R.id.pairing_button).isEnabled = true
            findViewById<ImageView>(R.id.pairing_button_icon).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.pairing_button_icon).clearAnimation()
            findViewById<TextView>(R.id.pairing_button_text).text = getString(R.string.begin_pairing_button_text)
        }
    }

    /**
     * Uses imageId for the placeholder fallback and error images alike. The device is named by
     * deviceName, or by CurrentStateUtil's device for id when deviceName is null or empty.
     */
    fun showDeviceInfo(deviceName: String?, imageId: Int, id: Int) {
        val util = CurrentStateUtil()
        val currentDevice = util.getCurrentDevice(id)
        Glide.with(this)
                .load(imageId)
                .placeholder(GlideUtil.getProgressPlaceholder())
                .fallback(imageId)
                .error(imageId)
                .into(findViewById(R.id.device_image))
        if (TextUtils.isEmpty(deviceName)) {
            findViewById<TextView>(R.id.device_name_textview).text = currentDevice.name
            findViewById<ImageView>(R.id.device_image).contentDescription = currentDevice.name
        } else {
            findViewById<TextView>(R.id.device_name_textview).text = deviceName
            findViewById<ImageView>(R.id.device_image).contentDescription = deviceName
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every reading screen launched from here uses code 100. RESULT_OK returns this activity's
        // own launch intent as the result and closes the screen; other results keep the screen
        // open.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(resultCode, intent)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // The cancel is flagged before the manager stops, so callbacks fired during or after
        // cancelProcess are ignored.
        if (isPairing) {
            isUserCancelled = true
            bluetoothManager.cancelProcess()
        }
        super.onBackPressed()
    }

    /**
     * Ignored when the activity is finishing, the user cancelled, Bluetooth is off (the state
     * receiver prompts then) or shouldDisplayReadingInstruction is false. A Bluetooth-off error
     * prompts when shouldTurnOnBT is set and otherwise retries pairing at once. Any other error
     * frees the button and shows the error dialog.
     */
    override fun onFail(belnovelBluetoothPeripheralController: BluetoothPeripheralController?, belnovelBluetoothPeripheral: BluetoothPeripheral?, bluetoothError: BluetoothError?) {
        KPLog.d(TAG, "Hypertension - Failed" + bluetoothError?.name)
        if (!isFinishing && !isUserCancelled) {
            if (isBluetoothEnabled()) {
                if (shouldDisplayReadingInstruction) {
                    when (bluetoothError) {
                        BluetoothError.BluetoothTurnedOff -> if (shouldTurnOnBT) {
                            if (!isFinishing) {
                                AlertDialog.Builder(this)
                                        .setMessage(getString(R.string.bluetooth_is_off))
                                        .setPositiveButton(getString(R.string.turn_on), enableBluetoothListener)
                                        .setNegativeButton(getString(R.string.cancel), dialogCancel)
                                        .setCancelable(false)
                                        .show()
                            }
                        } else {
                            pairPeripheralDevice()
                        }
                        else -> {
                            resetPairingButton()
                            runOnUiThread(BluetoothErrorDialogRunnable(this))
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the paired peripheral and marks its type as paired and in background in RPMState. It
     * then stores the device and reports it from a main-thread coroutine. Both return paths give
     * false.
     */
    override fun onSuccess(belnovelBluetoothPeripheralController: BluetoothPeripheralController?, peripheral: BluetoothPeripheral?, list: List<Record>?): Boolean {
        if (isUserCancelled) return false
        val pairing = getString(R.string.device_paired)
        changePairingButtonUIState(pairing, false)
        KPAnalytics.recordEvent(this.getString(R.string.analytics_device_paired, peripheral?.name))

        // Only controller pairings write these keys; the diabetes onSuccess does not.
        PreferenceHelper.set(preferences, "PERIHERAL_ID", peripheral?.peripheralID)
        PreferenceHelper.set(preferences, "PERIHERAL_NAME", peripheral?.name)
        // The peripheral type string is compared with each PeripheralType name. Any other type
        // sets no flag but is still stored and reported.
        when (peripheral?.getPeripheralType()) {
            Peripheral.PeripheralType.BloodPressure.getName() -> {
                KPLog.d(TAG, "Hypertension - Success")
                RPMState.setHypertensionPaired(true)
                RPMState.setHypertensionBackground(true)
            }
            Peripheral.PeripheralType.WeightScale.getName() -> {
                KPLog.d(TAG, "Weight - Success")
                RPMState.setWeightPaired(true)
                RPMState.setWeightBackground(true)
            }
            else -> {}
        }

        GlobalScope.launch(Dispatchers.Main)
        {
            // Arguments in order: id 0, an empty string, true, the broadcasting name or "", the
            // peripheral id or 0, the type name mapped from the peripheral type, and the program
            // id as text.
            val newDevice = DeviceEntity(0, "", true, peripheral?.broadcastingName
                    ?: "", peripheral?.peripheralID ?: 0, ProgramMeasurementType.getTypeFromPeripheralType(peripheral?.getPeripheralType()
                    ?: "").typeName, currentProgram?.id.toString())
            loadPairingStatus(newDevice)
        }
        return false
    }

    /**
     * Saves the device locally, then reports the pairing to the server only when the program's
     * measurement type with the same name has a null or blank source. For example, a source of ""
     * sends the request and observes it with PairingStatusObserver, while a source that is already
     * set skips the request and calls navigateAfterPairing.
     */
    internal fun loadPairingStatus(newDevice: DeviceEntity) {
        userViewModel.insertDevice(newDevice, currentProgram?.id.toString())
        val sourceName = currentProgram?.measurement_types?.firstOrNull { it.name == newDevice.measurementName }?.source
        if (sourceName.isNullOrBlank()) {
            KPLog.d(TAG, "loadPairingStatus -> Current Status : ${currentProgram?.current_status?.status_id}, Connecting measurementType: ${newDevice.measurementName}")

            val availableSources = currentProgram?.measurement_types
            // The source is found by peripheral id, so diabetes devices, which are stored with id
            // 0, are looked up with 0.
            val innerSourceName = RPMBluetoothUtil.findSourceNameByPeripheralId(availableSources, newDevice.peripheralID)

            val params = JsonObject()
            params.addProperty("measurement_type_name", newDevice.measurementName)
            params.addProperty("source_name", innerSourceName)

            KPLog.d(TAG, "API Params -> measurement_type_name" + (newDevice.measurementName))
            KPLog.d(TAG, "API Params -> source_name $innerSourceName")
            KPLog.d(TAG, "API Params -> Program ID" + (RPMState.currentProgramID))

            // The program id for the request comes from RPMState.currentProgramID, not from
            // currentProgram; the observer is tied to this activity's lifecycle.
            userViewModel.loadBelnovelPairingStatus(userViewModel.getUser(), RPMState.currentProgramID, params).observe(this@PairingInstructionActivity, PairingStatusObserver(this@PairingInstructionActivity, newDevice))
        } else {
            KPLog.d(TAG, "Not changing status. Program status is ${currentProgram?.current_status?.status_id}, and ${newDevice.measurementName} already connected")
            navigateAfterPairing()
        }
    }

    /**
     * Keeps the button disabled with the spinner and switches the label to the pairing text;
     * onDeviceDiscovered does the same for diabetes.
     */
    override fun onPeripheralDiscovered(belnovelBluetoothPeripheralController: BluetoothPeripheralController?, belnovelBluetoothPeripheral: BluetoothPeripheral?) {
        val pairing = getString(R.string.device_pairing)
        changePairingButtonUIState(pairing, true)
    }

    /**
     * Only logs; connecting does not change the button.
     */
    override fun onConnected(oneTouchDevice: OneTouchDevice) {
        KPLog.d(TAG, "Diabetes - onConnected $oneTouchDevice")
    }

    override fun onDeviceDiscovered(oneTouchDevice: OneTouchDevice) {
        KPLog.d(TAG, "Diabetes - onDeviceDiscovered $oneTouchDevice")
        val pairing = getString(R.string.device_pairing)
        changePairingButtonUIState(pairing, true)
    }

    /**
     * Skipped when the activity is finishing, the user cancelled or Bluetooth is off. After the
     * button is reset, a timeout shows the connection failure text and any other error shows the
     * communication error text.
     */
    override fun onError(oneTouchDevice: OneTouchDevice?, error: OneTouchError) {
        KPLog.d(TAG, "Diabetes - onError ${error.name}")
        if (!isFinishing && !isUserCancelled) {
            if (isBluetoothEnabled()) {
                val errorMessage =
                        if (error == OneTouchError.OPERATION_TIMED_OUT) {
                            getString(R.string.connection_failure)
                        } else {
                            getString(R.string.bluetooth_communication_error)
                        }
                resetPairingButton()
                runOnUiThread(TryAgainDialogRunnable(this, errorMessage))
            }
        }
    }

    /**
     * Only logs, like onScanComplete; the end of a diabetes pairing is taken from onSuccess.
     */
    override fun onResults(oneTouchDevice: OneTouchDevice, resultList: List<Diabetes>?, oneTouchError: OneTouchError?) {
        KPLog.d(TAG, "Diabetes - onResults -> Device : $oneTouchDevice Size: ${resultList?.size} Error: ${oneTouchError?.name}")
    }

    /**
     * Sets the diabetes flags directly, while the controller path sets flags by peripheral type;
     * no peripheral keys are written to preferences here.
     */
    override fun onSuccess(oneTouchDevice: OneTouchDevice) {
        KPLog.d(TAG, "Diabetes - onSuccess $oneTouchDevice")
        if (isUserCancelled) return
        RPMState.setDiabetesPaired(true)
        RPMState.setDiabetesBackground(true)
        val pairing = getString(R.string.device_paired)
        changePairingButtonUIState(pairing, false)
        KPAnalytics.recordEvent(this.getString(R.string.analytics_device_paired, oneTouchDevice.name))

        GlobalScope.launch(Dispatchers.Main)
        {
            // OneTouch devices have no Belnovel peripheral id, so 0 is stored.
            val newDevice = DeviceEntity(0, "", true, oneTouchDevice.name ?: "", 0,
                    ProgramMeasurementType.DIABETES.typeName, currentProgram?.id.toString())
            loadPairingStatus(newDevice)
        }
    }

    override fun onScanComplete(oneTouchDevices: List<OneTouchDevice>?, oneTouchError: OneTouchError?) {
        KPLog.d(TAG, "Diabetes - onScanComplete - Size : ${oneTouchDevices?.size}")
    }

    override fun onStart() {
        super.onStart()
        // A new receiver is created in each onStart and unregistered in onStop, so Bluetooth
        // changes are handled only while the screen is started.
        bluetoothStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action ?: ""
                when (action) {
                    BluetoothAdapter.ACTION_STATE_CHANGED -> {
                        // A missing state extra yields ERROR and matches no branch, as does the
                        // turning-on state.
                        val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                        when (state) {
                            // Stops any scan as Bluetooth goes down and frees the button;
                            // STATE_OFF then prompts to turn Bluetooth back on.
                            BluetoothAdapter.STATE_TURNING_OFF -> {
                                resetPairingButton()
                                bluetoothManager.cancelProcess()
                            }
                            BluetoothAdapter.STATE_OFF -> displayNoBluetoothDialog()
                            BluetoothAdapter.STATE_ON -> {
                                navigateToReadingIfPaired()
                            }
                        }
                    }
                }
            }
        }
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(bluetoothStateReceiver, filter)
    }

    override fun onStop() {
        super.onStop()
        // Must match the registration in onStart; bluetoothStateReceiver is lateinit and is
        // assigned only there.
        unregisterReceiver(bluetoothStateReceiver)
    }
}
