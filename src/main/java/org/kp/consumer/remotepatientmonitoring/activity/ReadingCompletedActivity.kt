/*
 * Runs one reading from the member's paired device and shows its progress, success or error.
 * Diabetes meters are read through the OneTouch manager, while blood pressure and weight devices
 * are read through the Bluetooth peripheral controller. onCreate takes the measurement type from
 * the intent and starts a read when Bluetooth is on. Each listener then reports back into shared
 * helpers that update the screen, sync times and program status. retryCounter, isRetrying and
 * cancelled are shared by the listeners, dialog buttons and Bluetooth receiver to run a diabetes
 * retry sequence that can turn the Bluetooth adapter off and on.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AlertDialog
import app.device.ui.ReadingCompletedDiabetesResetRunnable
import app.device.ui.ReadingCompletedSyncCoroutine
import app.device.ui.ReadingCompletedSyncErrorRunnable
import com.fenvevik.devicesync.enumeration.OneTouchDeviceManagerState
import com.fenvevik.devicesync.enumeration.OneTouchError
import com.fenvevik.devicesync.listener.OneTouchDeviceManagerListener
import com.fenvevik.devicesync.model.OneTouchDevice
import com.belnovel.mobile.Session
import com.belnovel.mobile.SessionListener
import com.belnovel.mobile.ble.BluetoothError
import com.belnovel.mobile.ble.BluetoothPeripheral
import com.belnovel.mobile.ble.BluetoothPeripheralController
import com.belnovel.mobile.ble.BluetoothPeripheralControllerListener
import com.belnovel.mobile.fenvevik.FenvevikReadListener
import com.belnovel.mobile.fenvevik.BelnovelFenveVik
import com.belnovel.mobile.record.Diabetes
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Weight
import java.util.Date
import kotlinx.android.synthetic.main.activity_reading_complete.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.util.Constants
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import org.kp.consumer.remotepatientmonitoring.util.ble.RPMBluetoothManager
import org.kp.consumer.remotepatientmonitoring.util.formatToYYYYMMDDTHHMMSS
import org.kp.consumer.remotepatientmonitoring.util.formatToYYYYMMDDTHHMMSSSSSZ
import org.kp.consumer.remotepatientmonitoring.util.getUtcDate
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.util.toLocalTimeinMillis
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

/**
 * Reading Complete Activity
 */

class ReadingCompletedActivity : BaseActivity() {

    /**
     * Counts failed diabetes reads. Success, "Try Again" and "Turn on" reset it to 0, and the
     * soft-retry button sets it to 3. For example, failures at 0 and 1 retry and step it to 2. At
     * 2 the reset prompt appears, and the soft retry jumps it to 3. Later failures step it to 4
     * and then 5, and at 5 the error is shown.
     */
    private var retryCounter = 0
    /**
     * True while a soft reset is switching Bluetooth off and on. It stops displayNoBluetoothDialog
     * from reacting to that deliberate off state, and it is cleared only when the manager reports
     * READY with retryCounter above 0.
     */
    private var isRetrying = false
    /**
     * Set by the toolbar Cancel button. Only the diabetes result listener checks it, so late
     * diabetes results are dropped after a cancel.
     */
    private var cancelled = false
    internal var alertDialog : AlertDialog? = null
    private val tag = "ReadingCompletedActivity"

    /**
     * The view model is created on first use through the userViewModel getter at the bottom of the
     * class.
     */
    private val userViewModelLazy = lazy { Injection.createUserViewModel(this) }
    /**
     * Lazy because applicationContext is not usable while fields initialise. The key written here
     * is the user guid followed by the program ID, and the value is the local time in
     * milliseconds.
     */
    private val sharedPref: SharedPreferences by lazy {
        PreferenceHelper.customPrefs(applicationContext, "RPM_PREF")
    }

    /**
     * Registered in onResume and removed in onPause, so state changes only drive the retry flow
     * while the screen is in the foreground.
     */
    private val oneTouchDeviceManagerListener = object : OneTouchDeviceManagerListener {

        override fun onDeviceConnected(device: OneTouchDevice?) {
            KPLog.d(
                tag,
                "onDeviceConnected -> $device"
            )
        }

        override fun onDeviceFound(device: OneTouchDevice?) {
            KPLog.d(
                tag,
                "onDeviceFound -> ${device?.name}"
            )
        }

        override fun onScanComplete(devices: MutableList<OneTouchDevice>?, error: OneTouchError?) {
            KPLog.d(
                tag,
                "onScanComplete -> $devices ${error?.name}"
            )
        }

        override fun onStateChanged(state: OneTouchDeviceManagerState?) {
            KPLog.d(tag, "onStateChanged -> ${state?.name}")
            // Once a reset has pushed the counter to at least the soft maximum, an adapter that
            // reports off is turned back on from the main dispatcher.
            if ( (retryCounter >= RETRY_COUNT_TO_READ_SOFT_MAX ) && state == OneTouchDeviceManagerState.BLUETOOTH_OFF ){
                GlobalScope.launch(Dispatchers.Main) {
                    enableBluetooth()
                }
            } else if ( retryCounter > 0 && state == OneTouchDeviceManagerState.READY ) {
                // Any READY state after at least one retry ends the reset phase and starts a fresh
                // read.
                isRetrying = false
                startReading()
            }
        }

    }

    private val bluetoothManager = RPMBluetoothManager

    /**
     * The retry count at which a failed diabetes read shows the Bluetooth reset prompt instead of
     * retrying. onStateChanged uses the same value to decide when to re-enable the adapter.
     */
    private var RETRY_COUNT_TO_READ_SOFT_MAX = 2
    /**
     * Once retryCounter reaches this value, a failed diabetes read shows the error screen instead
     * of retrying.
     */
    private var maxRetryCount = 5

    /**
     * Assigned in onCreate before anything reads it. The listeners, startReading, onResume and
     * onPause all depend on it, and any read before assignment throws.
     */
    private lateinit
    var measurementType: ProgramMeasurementType

    /**
     * Receives results for blood pressure and weight devices started by startReading.
     */
    private val readingBluetoothListener = object : BluetoothPeripheralControllerListener {

        override fun onPeripheralDiscovered(
            belnovelBluetoothPeripheralController: BluetoothPeripheralController,
            belnovelBluetoothPeripheral: BluetoothPeripheral
        ) {
            KPLog.d(
                tag,
                "${measurementType.typeName} - onPeripheralDiscovered()"
            )
        }


        // Shows success and updates program status on every success. The Boolean result mirrors
        // shouldDataBeRead, and the record list is only stored when that flag is set.
        override fun onSuccess(
            belnovelBluetoothPeripheralController: BluetoothPeripheralController,
            belnovelBluetoothPeripheral: BluetoothPeripheral,
            records: List<Record>
        ): Boolean {
            KPLog.d(
                tag,
                "${RPMState.currentProgramName} - onSuccess()"
            )
            showSyncComplete()
            updateSyncStatus()
            // Only blood pressure and weight sync times are saved here. The diabetes sync time is
            // saved in processDiabetesRecords.
            when (measurementType) {
                ProgramMeasurementType.HYPERTENSION ->
                    RPMState.setLastHypertensionSyncTime(formatToYYYYMMDDTHHMMSS(getUtcDate(Date())))
                ProgramMeasurementType.WEIGHT ->
                    RPMState.setLastWeightSyncTime(formatToYYYYMMDDTHHMMSS(getUtcDate(Date())))
                else -> {}
            }
            if (shouldDataBeRead) {
                // Stores the final record of the list. Its timestamp goes to the weight slot when
                // that record is a Weight, and to the hypertension slot otherwise.
                Constants.latestFromDevice = records.last()
                if (Constants.latestFromDevice is Weight) {
                    RPMState.setLastWeightReading(records.last().timestamp.toString())
                } else {
                    RPMState.setLastHypertensionReading(records.last().timestamp.toString())
                }

                return true
            }
            return false
        }

        override fun onFail(
            belnovelBluetoothPeripheralController: BluetoothPeripheralController,
            belnovelBluetoothPeripheral: BluetoothPeripheral,
            error: BluetoothError
        ) {
            KPLog.d(tag, "${RPMState.currentProgramName} - onFail()")
            // No retry here. failureReading shows the error only while the activity is alive and
            // Bluetooth is on.
            failureReading()

        }
    }

    private val readingOneTouchListener = object : FenvevikReadListener {
        override fun onResults(
            device: OneTouchDevice,
            records: List<Diabetes>?,
            error: OneTouchError?
        ) {

            // Results are ignored after Cancel or while finishing.
            if(!cancelled && !isFinishing){
                KPLog.d(tag, "First Time Sync ->onResults -> Record Count : ${records?.size}, Error: ${error?.name}, Records: $records")
                // Results are also ignored unless the manager is READY, so a callback arriving
                // during a Bluetooth reset is not processed.
                if(BelnovelFenveVik.getInstance(RPMApplication.appContext).nativeDeviceManager.managerState == OneTouchDeviceManagerState.READY) {
                    processDiabetesRecords(records, error)
                }
            }

        }
    }
    /**
     * Attached to the shared Session in onCreate. Failed submissions are only logged.
     */
    private val sessionListener = object : SessionListener {
        override fun didFailToSubmitRecord(record: Record, error: Error) {
            KPLog.d(
                tag,
                "RPM-Belnovel -> Failed to upload record: ID - ${record.recordID}, $error"
            )
        }

        override fun didSubmitRecord(record: Record) {
            // Uses the same guid-plus-program key as updateSyncStatus, so each submitted record
            // refreshes that stored time.
            PreferenceHelper.set(
                sharedPref,
                "${RPMState.currentUser.guid}${RPMState.currentProgramID}",
                Date().toLocalTimeinMillis()
            )
            KPLog.d(tag, "RPM-Belnovel -> Successfully submitted record: ID - ${record.recordID}")
            KPLog.d(
                tag,
                "Session->QueueRecords Size: ${Session.getInstance()?.queuedRecords?.size}"
            )
        }
    }

    /**
     * A new receiver is created in each onStart and unregistered in the matching onStop.
     */
    private lateinit var bluetoothStateReceiver: BroadcastReceiver
    /**
     * Gives dialogs the type-0 listener, so their Cancel button leaves through
     * openWelcomeToProgram.
     */
    override val dialogCancel: DialogInterface.OnClickListener
        get() = dialogCancelListener

    /**
     * Type 0 closes the flow and type 1 restarts the read from a zero count. Any other type throws
     * when clicked.
     */
    internal class RetryOrCloseClickListener (private val type:Int,private val activity: ReadingCompletedActivity) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            when(type){
                0->{
                    KPLog.d(activity.tag, "Dialog Click Okay/Cancel")
                    activity.openWelcomeToProgram()
                }
                1->{
                    // Zeroing lets the next failures go through the full retry sequence again.
                    activity.retryCounter = 0
                    KPLog.d(activity.tag,"Dialog Click Try Again -> RETRY_COUNTER = ${activity.retryCounter}")
                    di.dismiss()
                    activity.startReading()
                }
                else -> throw NullPointerException()
            }
        }
    }

    internal class SoftRetryClickListener(private val activity: ReadingCompletedActivity):DialogInterface.OnClickListener{
        override fun onClick(di: DialogInterface, i: Int) {
            // 3 is past the soft maximum of 2. onStateChanged will therefore re-enable the adapter
            // when it reports off, and later failures take the counting branch instead of showing
            // the reset prompt again.
            activity.retryCounter = 3
            KPLog.d(activity.tag,"Dialog Click Try Again -> RETRY_COUNTER = ${activity.retryCounter}")
            di.dismiss()
            // Must run before disableBluetooth. It sets isRetrying, which keeps the STATE_OFF
            // broadcast from opening the no-Bluetooth dialog.
            activity.setSoftRetryRecoveryUIState()
            GlobalScope.launch(Dispatchers.Main){ activity.disableBluetooth() }
        }
    }

    /**
     * Type 0 means close. This field is declared after the dialogCancel getter, but the getter is
     * only read when a dialog is built.
     */
    private val dialogCancelListener = RetryOrCloseClickListener(0,this)

    /**
     * Type 1 means try again from a zeroed counter.
     */
    internal val tryAgainListener = RetryOrCloseClickListener(1,this)

    internal val softRetryListener = SoftRetryClickListener(this)


    /**
     * When Bluetooth is already on, reading starts at once with the counter unchanged.
     */
    private val turnOnBluetoothListener = DialogInterface.OnClickListener { _ , _ ->
        GlobalScope.launch(Dispatchers.Main) {
            // When Bluetooth was off, the counter is reset and the coroutine waits 1.5 s for the
            // adapter to come up before reading starts.
            if( !isBluetoothEnabled() ){ enableBluetooth(); retryCounter = 0; delay(1500); }
            startReading()
        }
    }
    // region LifeCycle Callbacks
    override fun onStart() {
        super.onStart()
        // Any adapter broadcast of STATE_OFF while the screen is started shows the no-Bluetooth
        // dialog and the error state.
        bluetoothStateReceiver = object:BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent gives an empty action, so nothing happens.
                val action = intent?.action ?: ""
                if(action == BluetoothAdapter.ACTION_STATE_CHANGED ){
                    // The ERROR default means a broadcast without a state extra never matches
                    // STATE_OFF.
                    if( BluetoothAdapter.STATE_OFF == intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR)){
                        displayNoBluetoothDialog()
                    }
                }
            }
        }
        registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    /**
     * Does nothing during a soft reset. The dialog is skipped while finishing, but the error title
     * and image are still set. The dialog is not cancelable, so the user must choose Turn on or
     * Cancel.
     */
    fun displayNoBluetoothDialog() {

        if( !isRetrying ){
            if( !isFinishing ) {
                AlertDialog.Builder(this)
                        .setMessage(getString(R.string.bluetooth_is_off))
                        .setPositiveButton(getString(R.string.turn_on), turnOnBluetoothListener)
                        .setNegativeButton(getString(R.string.cancel), dialogCancel)
                        .setCancelable(false).show()
            }

            syncing_title.text = getString(R.string.error)
            sync_imageView.contentDescription = getString(R.string.sync_error)
            sync_imageView.clearAnimation()
            sync_imageView.setImageResource(R.drawable.error)
        }

    }

    override fun onStop() {
        super.onStop()
        // Pairs with the registration in onStart.
        unregisterReceiver(bluetoothStateReceiver)
    }

    override fun onPause() {
        super.onPause()

        val manager = BelnovelFenveVik.getInstance(RPMApplication.appContext).nativeDeviceManager
        // Stops onStateChanged from starting reads while the screen is not in front.
        manager.removeListener(oneTouchDeviceManagerListener)

        // Passes back the stored background flag for the current type only. Other types are left
        // as they are.
        when (measurementType) {
            ProgramMeasurementType.HYPERTENSION -> switchBackgroundReading(
                RPMState.isHypertensionBackground(),
                ProgramMeasurementType.HYPERTENSION
            )
            ProgramMeasurementType.WEIGHT -> switchBackgroundReading(
                RPMState.isWeightBackground(),
                ProgramMeasurementType.WEIGHT
            )
            ProgramMeasurementType.DIABETES -> switchBackgroundReading(
                RPMState.isDiabetesBackground(),
                ProgramMeasurementType.DIABETES
            )
            else -> {}
        }
    }

    override fun onResume() {
        super.onResume()

        // Pairs with removeListener in onPause.
        BelnovelFenveVik.getInstance(RPMApplication.appContext).nativeDeviceManager
            .addListener(oneTouchDeviceManagerListener)

        // Passes false for the current type while the screen is in front. onPause restores the
        // stored flag.
        when (measurementType) {
            ProgramMeasurementType.HYPERTENSION -> switchBackgroundReading(
                false,
                ProgramMeasurementType.HYPERTENSION
            )
            ProgramMeasurementType.WEIGHT -> switchBackgroundReading(
                false,
                ProgramMeasurementType.WEIGHT
            )
            ProgramMeasurementType.DIABETES -> switchBackgroundReading(
                false,
                ProgramMeasurementType.DIABETES
            )
            else -> {}
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 100 with RESULT_OK is handled. It returns OK with this activity's own
        // intent and finishes.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {

            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        KPLog.d(tag, "onCreate")

        // The layout must be set before any synthetic view is touched, including by
        // displayNoBluetoothDialog below.
        setContentView(R.layout.activity_reading_complete)

        activateToolbarDrawableWithCancelReading(getString(R.string.cancel))

        // A missing extra is passed to getType as an empty string. This assignment must come
        // before startReading and before onResume, which reads the type.
        measurementType = ProgramMeasurementType.getType(
            intent.getStringExtra("KEY_MEASUREMENT_TYPE") ?: ""
        )

        // Set before any read so that uploads during this screen update the stored sync time.
        Session.getInstance().setSessionListener(sessionListener)

        if (!isBluetoothEnabled()) {
            KPLog.d(tag, "Bluetooth is not enabled. Showing bluetooth popup to enable it")
            displayNoBluetoothDialog()
        }

        initSlideMenuWithUserAndProgram()

        RPMUtilFunctions.setOneTouchLogLevel()

        // Checked again instead of using else. Reading starts only if Bluetooth is on at this
        // point.
        if (isBluetoothEnabled()) {
            startReading()
        }
    }

    override fun onRightButtonClick(whichButton: RightButton) {
        /**
         * overriding right button of toolbar here
         */
        if (whichButton == RightButton.CANCEL) {
            // Sets cancelled after asking the manager to cancel. Any diabetes result that arrives
            // later is dropped.
            bluetoothManager.cancelProcess()
            cancelled = true
        }
        if (whichButton == RightButton.DONE) {
            openWelcomeToProgram(false)
        }
    }

    // endregion

    // region Sync Process
    internal fun startReading() {

        // Every call, including retries, resets the screen to the spinning syncing state before
        // dispatching by type.
        sync_imageView.setImageResource(R.drawable.syncing)
        sync_imageView.contentDescription = getString(R.string.syncing)
        syncing_title.text = getString(R.string.syncing_in_progress)
        sync_imageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate))

        when(measurementType) {
            ProgramMeasurementType.DIABETES -> {
                val instance = BelnovelFenveVik.getInstance(RPMApplication.appContext)
                // The state is only logged. The diabetes read starts whatever the state is.
                val state = instance.nativeDeviceManager.managerState
                KPLog.d(
                    tag,
                    "Current BT State = ${state}"
                )
                bluetoothManager.readFromDiabetes(readingOneTouchListener)
            }
            ProgramMeasurementType.HYPERTENSION, ProgramMeasurementType.WEIGHT -> {

                // Looks up the paired device whose type name matches.
                val device = userViewModel.getDeviceByMeasurementType(measurementType.typeName)

                if( device ==  null ){
                    KPLog.w(
                        tag,
                        "initiateReadingFromDevice -> No device found for ${measurementType.typeName}"
                    )
                    // With no paired device, the screen stays in the syncing state and no read
                    // starts.
                    return
                }

                bluetoothManager.readFromBluetoothDevice(
                    readingBluetoothListener,
                    device.peripheralID
                )
                // Logged as soon as the read is requested, not when it succeeds.
                KPAnalytics.recordEvent(getString(R.string.analytics_first_reading_synced,RPMState.currentProgramName))
            }
            else -> {}
        }
    }

    /**
     * Records a successful sync. It saves the program's last sync time in the millisecond UTC
     * format, sets status 6 on every program of this measurement type, stores the
     * guid-plus-program time and refreshes the notification.
     */
    private fun updateSyncStatus() {
        KPLog.d(
            tag,
            "changeStatusInitialData - Before ${userViewModel.getPrograms()}"
        )
        userViewModel.updateProgramLastSyncTime(
            RPMState.currentProgramID,
            formatToYYYYMMDDTHHMMSSSSSZ(getUtcDate(Date())),
            measurementType.typeName
        )

        // A null ID list skips the status update. Each ID is converted to Int before being passed
        // on.
        userViewModel.getProgramIdsByMeasurementType(measurementType.typeName)?.forEach {
            userViewModel.updateProgramStatus(it.toInt(), 6)
        }

        KPLog.d(tag, "changeStatusInitialData - After ${userViewModel.getPrograms()}")
        PreferenceHelper.set(sharedPref, "${RPMState.currentUser.guid}${RPMState.currentProgramID}", Date().toLocalTimeinMillis())
        setNotification()
    }

    private fun showSyncComplete() {
        // The flag is set at once on the calling thread. The UI work is posted to Main so listener
        // callbacks can call this on any thread.
        RPMState.newReadingTakenFlag(true)
        GlobalScope.launch(Dispatchers.Main) {
            val doneMessage = getString(R.string.done)
            activateToolbarDrawableWithCancelReading(doneMessage)
            hideSyncingAndShowSuccess()
        }
    }

    private fun hideSyncingAndShowSuccess() {
        // Stops the rotate animation started by startReading before swapping the image.
        sync_imageView.clearAnimation()
        sync_imageView.setImageResource(R.drawable.reading_success)
        sync_imageView.contentDescription = getString(R.string.success)
        syncing_detail_two.visibility = View.GONE
        syncing_detail_one.visibility = View.GONE
        syncing_title.visibility = View.INVISIBLE
        syncing_success_title.visibility = View.VISIBLE
        syncing_detail_three.visibility = View.VISIBLE
    }

    private fun setSoftRetryRecoveryUIState() {
        // Set first so the Bluetooth-off broadcast during the reset is ignored by
        // displayNoBluetoothDialog.
        isRetrying = true
        sync_imageView.setImageResource(R.drawable.syncing)
        sync_imageView.contentDescription = getString(R.string.resetting_bluetooth)
        syncing_title.text = getString(R.string.resetting_bluetooth) + "…"
        sync_imageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate))
    }

    private fun failureReading() {
        // When Bluetooth is off, the receiver's dialog has already shown the error state, so
        // nothing more is shown here.
        if (!isFinishing && isBluetoothEnabled()) {
            runOnUiThread( ReadingCompletedSyncErrorRunnable(this) )
        }
    }

    private fun processDiabetesRecords(records: List<Diabetes>?, error: OneTouchError?) {
        // The diabetes sync time is saved on every result, including errors.
        RPMState.setLastDiabetesSyncTime(formatToYYYYMMDDTHHMMSS(getUtcDate(Date())))

        // Uses the first record, unlike the peripheral path, which uses the last.
        val record = records?.firstOrNull()
        // A reading inside 24 hours is a full success. It logs analytics, saves the reading time
        // in milliseconds, updates program status and shows done.
        if (userViewModel.isRecordIn24Hours(record)) {
            KPAnalytics.recordEvent(getString(R.string.analytics_first_reading_synced,RPMState.currentProgramName))
            RPMState.setLastDiabetesReading((record?.timestamp?.time).toString())
            updateSyncStatus()
            showSyncComplete()
            retryCounter = 0
            KPLog.d(tag, "Last/Updated Value -> $record")
            KPLog.d(tag, "ReadFromDiabetes -> Success -> within 24hrs data")
        }
        else {
            // Records with no error, including an empty list, still count as done. Program status
            // and the last reading are not updated on this path.
            if(records!=null&&error==null){
                retryCounter = 0
                setNotification()
                showSyncComplete()
                KPLog.d(tag, "Last/Updated Value -> $record")
                KPLog.d(tag, "ReadFromDiabetes -> Success -> not within 24hrs data")
            }else{
                // Retry ladder: at the soft maximum the reset prompt runs, below the hard maximum
                // the count rises and the read retries, and otherwise the error screen shows. For
                // example, a count of 2 prompts and a count of 5 errors.
                if (retryCounter == RETRY_COUNT_TO_READ_SOFT_MAX) {
                    KPLog.d(tag, "Force BT On/Off - RETRY_COUNTER = $retryCounter")
                    if( !isFinishing && isBluetoothEnabled() ) runOnUiThread(ReadingCompletedDiabetesResetRunnable(this))
                } else if (retryCounter < maxRetryCount) {
                    retryCounter++
                    KPLog.d(tag, "RETRY_COUNTER = $retryCounter")
                    // Each retry runs through ReadingCompletedSyncCoroutine on the main
                    // dispatcher.
                    GlobalScope.launch(Dispatchers.Main) { ReadingCompletedSyncCoroutine(this@ReadingCompletedActivity).execute() }
                } else {
                    KPLog.d(tag, "Diabetes - Failed after $retryCounter times")
                    if( !isFinishing && isBluetoothEnabled() ) runOnUiThread( ReadingCompletedSyncErrorRunnable(this) )
                }
                // A null error, for example null records with no error, is reported as "Unknown
                // Error". It is logged and sent to analytics on every failed branch.
                val errorText = error?.name ?: "Unknown Error"
                KPLog.d(tag, errorText)
                KPAnalytics.recordEvent(getString(R.string.analytics_bluetooth_reading_error,errorText))
            }
        }
    }

    //endregion
    private val userViewModel : UserViewModel
        get() = userViewModelLazy.value

}
