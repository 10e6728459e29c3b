/*
 * Shows setup instructions for one measurement type and, when the sync button is tapped, reads
 * from the paired device and records the sync. Blood pressure, weight and SpO2 go through
 * bluetoothManager.readFromBluetoothDevice with bluetoothReadListener. Diabetes goes through
 * readFromDiabetes with oneTouchReadListener, which re-reads on failure using retryCounter and can
 * cycle Bluetooth through oneTouchDeviceManagerListener. retryCounter and isRetrying are shared
 * with the dialog click listeners, which reset or raise them. A successful read updates sync state
 * and opens ReadingSuccessActivity, and an OK result from it closes this screen with OK as well.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import app.device.ui.ReadingInstructionDiabetesResetRunnable
import app.device.ui.ReadingInstructionSyncErrorRunnable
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
import com.belnovel.mobile.record.Biometrics
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Weight
import kotlinx.android.synthetic.main.activity_reading_instruction.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.adapter.ReadingInstructionAdapter
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.ProgramType
import org.kp.consumer.remotepatientmonitoring.model.ContentItem
import org.kp.consumer.remotepatientmonitoring.model.Header
import org.kp.consumer.remotepatientmonitoring.model.ListItem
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
import java.util.Date

class ReadingInstructionActivity : BaseActivity() {

  /**
   * Internal so the dialog click listeners log under the same tag.
   */
  internal val logTag = ReadingInstructionActivity::class.java.simpleName
  private lateinit var measurementType: ProgramMeasurementType

  /**
   * Lazy, so applicationContext is read on first use after the activity is attached, not during
   * construction.
   */
  private val sharedPref by lazy {
    PreferenceHelper.customPrefs(
        applicationContext,
        "RPM_PREF"
    )
  }
  private val userViewModel by lazy { Injection.createUserViewModel(this) }
  private lateinit var bluetoothStateReceiver: BroadcastReceiver
  /**
   * Counts failed diabetes reads. oneTouchReadListener compares it with
   * RETRY_COUNT_TO_READ_SOFT_MAX and retryLimit, and it is reset to 0 on success, on turning
   * Bluetooth on, or by the try-again dialog.
   */
  internal var retryCounter: Int = 0
  /**
   * True while a deliberate Bluetooth reset is running. It suppresses the Bluetooth-off dialog and
   * is cleared when the manager reports READY.
   */
  internal var isRetrying: Boolean = false
  private var isCancelled: Boolean = false
  internal var alertDialog: AlertDialog? = null
  private val bluetoothManager = RPMBluetoothManager
  // Retry limits for reading from the device
  private var retryLimit = 5
  /**
   * Failure count at which a diabetes read stops re-reading and asks for a Bluetooth reset instead
   * of incrementing.
   */
  private var RETRY_COUNT_TO_READ_SOFT_MAX = 2

  /**
   * Acts only if Bluetooth is still off when pressed. It requests enabling, clears the retry count
   * and waits 1.5 s on the main thread before reading, so the read does not start in the same
   * instant as the enable request.
   */
  private val turnOnBluetoothListener =
      DialogInterface.OnClickListener { _, _ ->
        GlobalScope.launch(Dispatchers.Main) {
          if (!isBluetoothEnabled()) {
            enableBluetooth()
            retryCounter = 0
            delay(1500L)
            initiateReadingFromDevice()
          }
        }
      }

  private val cancelListener = ReadingDialogClickListener(0, this)
  /**
   * Internal so other classes in the module can attach it to a dialog. It sets retryCounter to 3
   * and switches Bluetooth off to force a reset.
   */
  internal val retryBluetoothListener = RetryDialogClickListener(this)
  internal val tryAgainListener = ReadingDialogClickListener(1, this)

  /**
   * Supplies the mode-0 listener wherever dialogCancel is used, including the negative button of
   * this class's Bluetooth-off dialog.
   */
  override val dialogCancel: DialogInterface.OnClickListener
    get() = cancelListener

  /**
   * Skipped entirely while isRetrying, because RetryDialogClickListener turns Bluetooth off on
   * purpose. Without this, the resulting STATE_OFF broadcast would raise this dialog and stop the
   * spinner mid-reset.
   */
  private fun displayNoBluetoothDialog() {
    if (!isRetrying) {
      if (!isFinishing) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.bluetooth_is_off))
            .setPositiveButton(getString(R.string.turn_on), turnOnBluetoothListener)
            .setNegativeButton(getString(R.string.cancel), dialogCancel)
            .setCancelable(false)
            .show()
      }
      syncing_icon.clearAnimation()
    }
  }

  /**
   * Puts the sync button and status into the busy state, then starts the read for the current
   * type. It is re-entered by retries, the try-again dialog, the turn-on dialog and READY state
   * changes, and each call starts a new read.
   */
  internal fun initiateReadingFromDevice() {
    begin_syncing.isEnabled = false
    begin_syncing.setBackgroundColor(getColor(R.color.cool_gray))
    syncing_icon.visibility = View.VISIBLE
    syncing_icon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate))
    syncing_text.text = getString(R.string.syncing)
    syncing_text.contentDescription = getString(R.string.syncing_dim)
    when (measurementType) {
      ProgramMeasurementType.HYPERTENSION, ProgramMeasurementType.WEIGHT, ProgramMeasurementType.SP02 -> {
        val device = userViewModel.getDeviceByMeasurementType(measurementType.typeName)
        // With no stored device for this type nothing is read, and the button stays disabled with
        // the spinner running.
        if (device == null) {
          KPLog.w(logTag, "initiateReadingFromDevice -> No device found for ${measurementType.typeName}")
        } else {
          bluetoothManager.readFromBluetoothDevice(bluetoothReadListener, device.peripheralID)
          // The analytics event is recorded when the read starts, not when it succeeds.
          KPAnalytics.recordEvent(
              getString(R.string.analytics_first_reading_synced, RPMState.currentProgramName)
          )
        }
      }
      ProgramMeasurementType.DIABETES -> {
        // Only logs the manager state; the outcome arrives later in oneTouchReadListener.
        KPLog.d(
            logTag,
            "Current BT State = ${BelnovelFenveVik.getInstance(RPMApplication.appContext).nativeDeviceManager.managerState}"
        )
        bluetoothManager.readFromDiabetes(oneTouchReadListener)
      }
      else -> {}
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_reading_instruction)
    initToolbar()

    toolbar_title_text.visibility = View.VISIBLE
    custom_back_button.visibility = View.GONE
    custom_cancel_button.visibility = View.GONE
    toolbar_title_text.text = getString(R.string.sync)
    toolbar_title_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17F)

    cancel.visibility = View.GONE

    // A missing extra is passed to getType as an empty string; any type without a branch below
    // gets an empty instruction list.
    measurementType =
        ProgramMeasurementType.getType(intent.getStringExtra("KEY_MEASUREMENT_TYPE") ?: "")
    var listOfInstructions = arrayListOf<ListItem>()
    when (measurementType) {
      ProgramMeasurementType.HYPERTENSION -> {
        reading_instruction_image.setImageResource(R.drawable.hypertension_no_measurement)
        // The fourth step combines the instruction text and the view-image text through the
        // clickable_string_templates format string.
        val instructionArray = listOf(
            getString(R.string.omron_cuff_instruction_one),
            getString(R.string.omron_cuff_instruction_two),
            getString(R.string.omron_cuff_instruction_three),
            getString(
                R.string.clickable_string_templates,
                getString(R.string.omron_cuff_instruction_four),
                getString(R.string.omron_cuff_instruction_view_image)
            ),
            getString(R.string.omron_cuff_instruction_five),
            getString(R.string.omron_cuff_instruction_six),
            getString(R.string.omron_cuff_instruction_seven)
        )
        addInstructionItems(instructionArray, listOfInstructions)
      }
      ProgramMeasurementType.WEIGHT -> {
        reading_instruction_image.setImageResource(R.drawable.weight_no_measurement)
        val instructionArray = listOf(
            getString(R.string.omron_scale_instruction_one),
            getString(R.string.omron_scale_instruction_two),
            getString(R.string.omron_scale_instruction_three),
            getString(R.string.omron_scale_instruction_four)
        )
        addInstructionItems(instructionArray, listOfInstructions)
      }
      ProgramMeasurementType.DIABETES -> {
        reading_instruction_image.setImageResource(R.drawable.diabetes_no_measurement)
        val instructionArray = listOf(
            getString(R.string.one_touch_instruction_one),
            getString(R.string.one_touch_instruction_two),
            getString(R.string.one_touch_instruction_three),
            getString(R.string.one_touch_instruction_four)
        )
        addInstructionItems(instructionArray, listOfInstructions)
      }
      ProgramMeasurementType.SP02 -> {
        reading_instruction_image.setImageResource(R.drawable.oxygen_saturation)
        val firstInstruction =
            ContentItem().apply { name = getString(R.string.nonin_oxygen_saturation_one) }
        listOfInstructions = arrayListOf()

        // The SpO2 list is built as four steps, a Header, then two steps, giving seven rows of
        // mixed Header and ContentItem items for the adapter.
        val firstInstructionList = listOf(
            getString(R.string.nonin_oxygen_saturation_one),
            getString(R.string.nonin_oxygen_saturation_two),
            getString(R.string.nonin_oxygen_saturation_three),
            getString(R.string.nonin_oxygen_saturation_four)
        )

        val lastInstructionList = listOf(
            getString(R.string.nonin_oxygen_saturation_five),
            getString(R.string.nonin_oxygen_saturation_six)
        )

        addInstructionItems(firstInstructionList, listOfInstructions)

        val headerResource = Header().apply {
          header = getString(R.string.nonin_oxygen_saturation_header)
        }
        listOfInstructions.add(headerResource)

        addInstructionItems(lastInstructionList, listOfInstructions)
      }
      else -> {
        KPLog.d(
            "${ReadingInstructionActivity::class.java.simpleName}: onCreate",
            "${RPMState.programType} is not covered"
        )
        listOfInstructions = arrayListOf()
      }
    }

    reading_instruction_rv_one.layoutManager = LinearLayoutManager(this)
    reading_instruction_rv_one.adapter = ReadingInstructionAdapter(listOfInstructions, this)

    // Registers the upload session listener on every tap, then checks Bluetooth twice. When it is
    // off, the turn-on dialog is shown and no read starts here, since that dialog's positive
    // button starts the read itself. When it is on, the read starts immediately.
    begin_syncing.setOnClickListener {
      Session.getInstance().setSessionListener(sessionListener)
      if (!isBluetoothEnabled()) {
        KPLog.d(logTag, "Bluetooth is not enabled. Showing bluetooth popup to enable it")
        displayNoBluetoothDialog()
      }

      RPMUtilFunctions.setOneTouchLogLevel()

      if (isBluetoothEnabled()) {
        initiateReadingFromDevice()
      }
    }

    // A launch from pairing shows the menu toolbar unless the program type is MULTI; every other
    // launch gets the toolbar with a button and no cancel.
    val launchedFromPairing = intent.getBooleanExtra("from_pairing", false)
    if (launchedFromPairing && RPMState.programType != ProgramType.MULTI) {
      activateToolbarWithDrawableMenuNoButton()
      initSlideMenuWithUserAndProgram()
    } else {
      activateToolbarWithButtonWithoutCancel()
    }
  }

  /**
   * Wraps each string in a ContentItem and appends it to the given list in order; an empty input
   * adds nothing.
   */
  private fun addInstructionItems(
    instructionArray: List<String>,
    listOfInstructions: ArrayList<ListItem>
  ) {
    instructionArray.forEach { item ->
      val instruction =
          ContentItem().apply {
            name = item
          }
      listOfInstructions.add(instruction)
    }
  }

  /**
   * Writes the current program's last sync time in UTC with milliseconds, sets status 6 on every
   * program sharing this measurement type, stores the local sync time in preferences and refreshes
   * the notification. A null ID list skips the status step.
   */
  private fun markProgramsSynced() {
    KPLog.d(logTag, "changeStatusInitialData - Before ${userViewModel.getPrograms()}")
    userViewModel.updateProgramLastSyncTime(
        RPMState.currentProgramID,
        getUtcDate(Date()).formatToYYYYMMDDTHHMMSSSSSZ(),
        measurementType.typeName
    )
    val programsIDs = userViewModel.getProgramIdsByMeasurementType(measurementType.typeName)
    programsIDs?.forEach { programID ->
      userViewModel.updateProgramStatus(programID.toInt(), 6)
    }
    KPLog.d(logTag, "changeStatusInitialData - After ${userViewModel.getPrograms()}")

    // Same key as in sessionListener.didSubmitRecord, for example guid "u1" and program ID 7 give
    // "u17".
    PreferenceHelper[sharedPref, RPMState.currentUser.guid + RPMState.currentProgramID] =
        Date().toLocalTimeinMillis()
    setNotification()
  }

  /**
   * The flag is set at once, but the toolbar change and navigation are dispatched to the main
   * thread as a coroutine rather than run inline, so callers such as onSuccess continue with
   * markProgramsSynced without waiting.
   */
  private fun onReadingSynced() {
    RPMState.newReadingTakenFlag(true)
    GlobalScope.launch(Dispatchers.Main) {
      activateToolbarDrawableWithCancelReading(getString(R.string.done))
      val intent = Intent(
          baseContext,
          ReadingSuccessActivity::class.java
      )
      intent.putExtra("KEY_MEASUREMENT_TYPE", measurementType.typeName)
      KPAnalytics.recordEvent(
          getString(
              R.string.analytics_manual_reading_pressed,
              RPMState.currentProgramName
          )
      )
      // Request code 100 is the one matched in onActivityResult.
      startActivityForResult(intent, 100)
    }
  }

  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only an OK result closes this screen, passing OK and the original launch intent back to its
    // caller; any other result leaves the instructions visible.
    if (requestCode == 100 && resultCode == RESULT_OK) {
      setResult(RESULT_OK, intent)
      finish()
    }
  }

  /**
   * Detaches the state listener first so a paused screen gets no READY or BLUETOOTH_OFF events. It
   * then passes the type's stored background flag from RPMState to switchBackgroundReading.
   */
  override fun onPause() {
    BelnovelFenveVik.getInstance(RPMApplication.appContext).nativeDeviceManager
        .removeListener(oneTouchDeviceManagerListener)
    when (measurementType) {
      ProgramMeasurementType.HYPERTENSION -> switchBackgroundReading(
          RPMState.isHypertensionBackground(), ProgramMeasurementType.HYPERTENSION
      )
      ProgramMeasurementType.WEIGHT -> switchBackgroundReading(
          RPMState.isWeightBackground(),
          ProgramMeasurementType.WEIGHT
      )
      ProgramMeasurementType.DIABETES -> switchBackgroundReading(
          RPMState.isDiabetesBackground(),
          ProgramMeasurementType.DIABETES
      )
      ProgramMeasurementType.SP02 -> switchBackgroundReading(
          RPMState.isSpO2Background(),
          ProgramMeasurementType.SP02
      )
      else -> KPLog.d(
          ReadingInstructionActivity::class.java.simpleName,
          "$measurementType is not covered"
      )
    }
    super.onPause()
  }

  /**
   * Mirror of onPause: reattaches the listener and passes false for this screen's type while it is
   * in the foreground.
   */
  override fun onResume() {
    BelnovelFenveVik.getInstance(RPMApplication.appContext).nativeDeviceManager
        .addListener(oneTouchDeviceManagerListener)
    when (measurementType) {
      ProgramMeasurementType.HYPERTENSION -> switchBackgroundReading(
          false,
          ProgramMeasurementType.HYPERTENSION
      )
      ProgramMeasurementType.WEIGHT -> switchBackgroundReading(false, ProgramMeasurementType.WEIGHT)
      ProgramMeasurementType.DIABETES -> switchBackgroundReading(
          false,
          ProgramMeasurementType.DIABETES
      )
      ProgramMeasurementType.SP02 -> switchBackgroundReading(false, ProgramMeasurementType.SP02)
      else -> KPLog.d(
          ReadingInstructionActivity::class.java.simpleName,
          "$measurementType is not covered"
      )
    }
    super.onResume()
  }

  /**
   * Stores the local time under the same preference key as markProgramsSynced once a record upload
   * succeeds; a failed upload is only logged.
   */
  private val sessionListener = object : SessionListener {
    override fun didSubmitRecord(record: Record) {
      PreferenceHelper[sharedPref, RPMState.currentUser.guid + RPMState.currentProgramID] =
          Date().toLocalTimeinMillis()
      KPLog.d(logTag, "RPM-Belnovel -> Successfully submitted record: ID - ${record.getRecordID()}")
      KPLog.d(logTag, "Session->QueueRecords Size: ${Session.getInstance()?.queuedRecords?.size}")
    }

    override fun didFailToSubmitRecord(
      record: Record,
      error: Error
    ) {
      KPLog.d(logTag, "RPM-Belnovel -> Failed to upload record: ID - ${record.getRecordID()}, $error")
    }
  }

  /**
   * Callbacks for blood pressure, weight and SpO2 reads. A failure here is not retried, and it
   * shows the sync error only while Bluetooth is still on, so a failure from Bluetooth switching
   * off leads only to the receiver's dialog.
   */
  private val bluetoothReadListener = object : BluetoothPeripheralControllerListener {
    override fun onFail(
      belnovelBluetoothPeripheralController: BluetoothPeripheralController,
      belnovelBluetoothPeripheral: BluetoothPeripheral,
      error: BluetoothError
    ) {
      KPLog.d(logTag, "${RPMState.currentProgramName} - onFail()")
      if (!isFinishing && isBluetoothEnabled()) {
        runOnUiThread(ReadingInstructionSyncErrorRunnable(this@ReadingInstructionActivity))
      }
    }

    override fun onSuccess(
      belnovelBluetoothPeripheralController: BluetoothPeripheralController,
      belnovelBluetoothPeripheral: BluetoothPeripheral,
      records: List<Record>
    ): Boolean {
      // Runs the same sync steps as the diabetes path, then stamps the per-type sync time in UTC
      // without milliseconds.
      KPLog.d(logTag, "${RPMState.currentProgramName} - onSuccess()")
      onReadingSynced()
      markProgramsSynced()
      when (measurementType) {
        ProgramMeasurementType.WEIGHT -> RPMState.setLastWeightSyncTime(getUtcDate(Date()).formatToYYYYMMDDTHHMMSS())
        ProgramMeasurementType.HYPERTENSION -> RPMState.setLastHypertensionSyncTime(getUtcDate(Date()).formatToYYYYMMDDTHHMMSS())
        ProgramMeasurementType.SP02 -> RPMState.setLastSPO2SyncTime(getUtcDate(Date()).formatToYYYYMMDDTHHMMSS())
        else -> {}
      }

      // The returned Boolean is the value of shouldDataBeRead. Only when it is true is a record
      // stored in Constants.latestFromDevice and its timestamp saved.
      return when (shouldDataBeRead) {
        true -> {
          // Expects at least one record, since last() throws NoSuchElementException on an empty
          // list; the last record is the one kept.
          Constants.latestFromDevice = records.last()

          when (Constants.latestFromDevice) {
            is Weight -> RPMState.setLastWeightReading(records.last().timestamp.toString())
            is Biometrics -> {
              // A Biometrics record sets both timestamps when systolic and spo2 are both present.
              // A record with neither, or of another type, saves no timestamp.
              if ((Constants.latestFromDevice as Biometrics).systolic != null) {
                RPMState.setLastHypertensionReading(records.last().timestamp.toString())
              }
              if ((Constants.latestFromDevice as Biometrics).spo2 != null) {
                RPMState.setLastSpO2Reading(records.last().timestamp.toString())
              }
            }
          }
          return true
        }
        else -> false
      }
    }

    override fun onPeripheralDiscovered(
      belnovelBluetoothPeripheralController: BluetoothPeripheralController,
      belnovelBluetoothPeripheral: BluetoothPeripheral
    ) {
      KPLog.d(logTag, "${measurementType.typeName} - onPeripheralDiscovered()")
    }
  }

  private val oneTouchDeviceManagerListener = object : OneTouchDeviceManagerListener {
    // Drives the Bluetooth reset. Once retryCounter is at least RETRY_COUNT_TO_READ_SOFT_MAX,
    // BLUETOOTH_OFF turns Bluetooth back on, and any positive retryCounter makes READY clear
    // isRetrying and read again. With retryCounter 0 both cases are ignored, so ordinary state
    // changes never start a read.
    override fun onStateChanged(state: OneTouchDeviceManagerState?) {
      KPLog.d(logTag, "onStateChanged -> ${state?.name}")
      when {
        retryCounter >= RETRY_COUNT_TO_READ_SOFT_MAX && state === OneTouchDeviceManagerState.BLUETOOTH_OFF -> {
          GlobalScope.launch(Dispatchers.Main) {
            enableBluetooth()
          }
        }
        retryCounter > 0 && state === OneTouchDeviceManagerState.READY -> {
          isRetrying = false
          initiateReadingFromDevice()
        }
      }
    }

    // The remaining callbacks only log; connection and scan results are not acted on here.
    override fun onDeviceConnected(device: OneTouchDevice?) {
      KPLog.d(logTag, "onDeviceConnected -> $device")
    }

    override fun onDeviceFound(device: OneTouchDevice?) {
      KPLog.d(logTag, "onDeviceFound -> ${device?.name}")
    }

    override fun onScanComplete(
      devices: MutableList<OneTouchDevice>?,
      error: OneTouchError?
    ) {
      KPLog.d(logTag, "onScanComplete -> $devices ${error?.name}")
    }
  }

  /**
   * Handles every diabetes read result. A result is acted on only when the manager state is READY;
   * in any other state it is dropped, failures included, without a retry.
   */
  private val oneTouchReadListener = FenvevikReadListener { oneTouchDevice, records, oneTouchError ->
    // Results are ignored once the reading was cancelled or the activity is finishing
    if (!isCancelled && !isFinishing) {
      KPLog.d(logTag, "First Time Sync ->onResults -> Record Count : ${records?.size}, Error: ${oneTouchError?.name}, Records: $records")

      var nativeDeviceManager =
          BelnovelFenveVik.getInstance(RPMApplication.appContext).nativeDeviceManager
      when (nativeDeviceManager.managerState) {
        OneTouchDeviceManagerState.READY -> {
          // The diabetes sync time is stamped for every READY result, whether or not the read
          // succeeded.
          RPMState.setLastDiabetesSyncTime(getUtcDate(Date()).formatToYYYYMMDDTHHMMSS())

          // On failure the Bluetooth is reset at RETRY_COUNT_TO_READ_SOFT_MAX, below retryLimit the reading is repeated

          if (userViewModel.isRecordIn24Hours(records?.firstOrNull())) {
            // Analytics
            KPAnalytics.recordEvent(getString(R.string.analytics_first_reading_synced, RPMState.currentProgramName))

            // The first record is the one checked and saved. If it or its timestamp is null,
            // lastLong stays null and toString() stores the text "null".
            var lastLong: Long? = null
            records?.firstOrNull()?.timestamp?.let {
              lastLong = it.time
            }
            RPMState.setLastDiabetesReading(lastLong.toString())
            markProgramsSynced()
            onReadingSynced()
            retryCounter = 0 // Resetting the retry counter
            KPLog.d(logTag, "Last/Updated Value -> ${records?.firstOrNull()}")
            KPLog.d(logTag, "ReadFromDiabetes -> Success -> within 24hrs data")
          } else if (records != null && oneTouchError == null) {
            // Records came back without error, but none within the last 24 hours
            retryCounter = 0 // Resetting the retry counter
            // Without a recent record, programs are not marked synced and their status stays
            // unchanged; only the notification is refreshed before moving to the success screen.
            setNotification()
            onReadingSynced()
            KPLog.d(logTag, "Last/Updated Value -> ${records?.firstOrNull()}")
            KPLog.d(logTag, "ReadFromDiabetes -> Success -> not within 24hrs data")
          } else {
            // Trace with retryLimit 5: failures at 0 and 1 raise the counter to 1 and 2 with a
            // re-read each, and a failure at 2 runs the reset runnable without incrementing. After
            // RetryDialogClickListener sets 3, failures at 3 and 4 re-read again, and a failure at
            // 5 shows the sync error.
            when {
              // At the soft retry limit force a Bluetooth off/on cycle
              retryCounter == RETRY_COUNT_TO_READ_SOFT_MAX -> {
                KPLog.d(logTag, "Force BT On/Off - RETRY_COUNTER = $retryCounter")
                if (!isFinishing && isBluetoothEnabled()) {
                  runOnUiThread(ReadingInstructionDiabetesResetRunnable(this@ReadingInstructionActivity))
                }
              }
              // read again until the retry limit is reached
              retryCounter < retryLimit -> {
                // The re-read is posted to the main thread because initiateReadingFromDevice
                // updates views.
                retryCounter++
                KPLog.d(logTag, "RETRY_COUNTER = $retryCounter")
                GlobalScope.launch(Dispatchers.Main) {
                  initiateReadingFromDevice()
                }
              }
              // all retries have failed, show the error state
              else -> {
                KPLog.d(logTag, "Diabetes - Failed after $retryCounter times")
                if (!isFinishing && isBluetoothEnabled()) {
                  runOnUiThread(ReadingInstructionSyncErrorRunnable(this@ReadingInstructionActivity))
                }
              }
            }
            // Every failed attempt, whichever branch ran, records an analytics event with the
            // error name, or "Unknown Error" when the error is null.
            val errorMessage = oneTouchError?.name ?: "Unknown Error"
            KPLog.d(logTag, errorMessage)
            KPAnalytics.recordEvent(getString(R.string.analytics_bluetooth_reading_error, errorMessage))
          }
        }
        else -> {}
      }
    }
  }

  /**
   * A new receiver is built on each start and unregistered in onStop, so the two calls must stay
   * paired. It reacts only to STATE_OFF by raising the Bluetooth-off dialog.
   */
  override fun onStart() {
    super.onStart()
    bluetoothStateReceiver = object : BroadcastReceiver() {
      override fun onReceive(
        context: Context?,
        intent: Intent?
      ) {
        // A null intent or action becomes an empty string and is ignored, and the ERROR default
        // means a missing state extra never matches STATE_OFF.
        val action = intent?.action ?: ""
        if (action == BluetoothAdapter.ACTION_STATE_CHANGED && intent != null) {
          val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
          if (state == BluetoothAdapter.STATE_OFF) {
            displayNoBluetoothDialog()
          }
        }
      }
    }

    val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
    registerReceiver(bluetoothStateReceiver, filter)
  }

  override fun onStop() {
    super.onStop()
    unregisterReceiver(bluetoothStateReceiver)
  }
}
