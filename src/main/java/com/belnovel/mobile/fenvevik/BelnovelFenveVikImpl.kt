/*
 * Pairs, scans and reads glucose meters through the OneTouch device manager, and starts or stops
 * the background read service. Each read turns the meter's response into Diabetes records, submits
 * them to the session, and stores the response's last anchor per device in shared preferences so
 * the next read resumes from it. Device manager events fan out to every registered connected or
 * paired listener and to the one current scanning listener. Stopping the session wipes every
 * stored anchor.
 */
package com.belnovel.mobile.fenvevik

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import com.fenvevik.devicesync.enumeration.OneTouchDeviceManagerState
import com.fenvevik.devicesync.enumeration.OneTouchError
import com.fenvevik.devicesync.listener.OneTouchDeviceManagerListener
import com.fenvevik.devicesync.model.BloodGlucoseRecordResponse
import com.fenvevik.devicesync.model.CompletionListener
import com.fenvevik.devicesync.model.OneTouchBaseDeviceManager
import com.fenvevik.devicesync.model.OneTouchDevice
import com.fenvevik.devicesync.model.OneTouchDeviceManager
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.NotificationParams
import com.belnovel.mobile.Session
import com.belnovel.mobile.User
import com.belnovel.mobile.record.Diabetes
import com.belnovel.mobile.record.Record
import com.fenvevik.devicesync.enumeration.BloodGlucoseCommentType
import com.fenvevik.devicesync.enumeration.BloodGlucoseRecordError
import com.fenvevik.devicesync.enumeration.MealTag
import java.math.BigDecimal
import java.util.Date
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

/**
 * Only context is required; the other collaborators default to singletons or a private preferences
 * file that holds one int anchor per device identifier.
 */
internal class BelnovelFenveVikImpl(
        val context: Context,
        val deviceManager: OneTouchBaseDeviceManager = OneTouchDeviceManager.getInstance(context),
        val session: Session = Session.getInstance(),
        val sharedPrefs: SharedPreferences = context.getSharedPreferences("fenvevik.prefs", Context.MODE_PRIVATE)
        ) : BelnovelFenveVik() {

    /**
     * Only one scan listener exists at a time: each scan call replaces it, and scan completion
     * clears it.
     */
    private var scanningListener: FenvevikScanningListener? = null

    /**
     * Holds one pending listener per device, so a second read of the same device before the first
     * finishes replaces the first caller's listener. Entries are removed once results or a failure
     * are delivered.
     */
    private val readingListeners = mutableMapOf<OneTouchDevice, FenvevikReadListener?>()

    val deviceConnectedListeners = mutableListOf<FenvevikDeviceConnectedListener>()

    val devicePairedListeners = mutableListOf<FenvevikDevicePairedListener>()

    override fun pair(device: OneTouchDevice, listener: FenvevikPairingListener) {

        deviceManager.pair(context, device, object : CompletionListener<Void>() {
            override fun onFailure(error: OneTouchError) {
                listener.onError(device, error)
            }

            // The caller's listener is told first, then every registered paired listener, which is
            // how the background service learns to read a newly paired device.
            override fun onSuccess(device: OneTouchDevice) {
                listener.onSuccess(device)

                devicePairedListeners.forEach {
                    it?.onDevicePaired(device)
                }
            }
        })
    }

    override fun read(device: OneTouchDevice, listener: FenvevikReadListener?) {
        readingListeners[device] = listener

        val closure = object : CompletionListener<BloodGlucoseRecordResponse>() {
            // A partial failure still submits whatever records came back and advances the anchor,
            // but passes the error on to the read listener.
            override fun onFailButRetrievedSomeRecords(error: OneTouchError, device: OneTouchDevice, response: BloodGlucoseRecordResponse?) {
                BelnovelLog.d("Read fail with records, error: $error\ndevice: $device\nresponse: $response")

                response?.also {
                    val records = it.toDiabetes(device)
                    onResults(device, records, it.lastAnchor, error)
                }
            }

            override fun onFailure(error: OneTouchError) {
                BelnovelLog.d("Read failure, error: $error")
                // On a full failure the stored anchor is left unchanged, so the next read retries
                // from the same point; the listener gets null records.
                readingListeners[device]?.onResults(device, null, error)
                readingListeners.remove(device)
            }

            override fun onSuccess(device: OneTouchDevice, response: BloodGlucoseRecordResponse?) {
                BelnovelLog.d("Read success, device: $device\nresponse: $response")

                response?.also {
                    val records = it.toDiabetes(device)
                    onResults(device, records, it.lastAnchor, null)
                }
            }
        }

        // The anchor is 0 for a device never read, or after a session stop cleared the
        // preferences.
        val anchor = getAnchor(device)

        device.operations().getBloodGlucoseRecords(context, anchor, null, closure)
    }

    override fun addDeviceConnectedListener(listener: FenvevikDeviceConnectedListener) {
        deviceConnectedListeners.add(listener)
    }

    override fun addDevicePairedListener(listener: FenvevikDevicePairedListener) {
        devicePairedListeners.add(listener)
    }

    override fun removeDeviceConnectedListener(listener: FenvevikDeviceConnectedListener) {
        deviceConnectedListeners.remove(listener)
    }

    override fun removeDevicePairedListener(listener: FenvevikDevicePairedListener) {
        devicePairedListeners.remove(listener)
    }

    private fun getAnchor(device: OneTouchDevice) = sharedPrefs.getInt(device.identifier, 0)

    /**
     * The anchor is saved even when no records came back, and the listener is notified only after
     * submission and saving. Example: a response with lastAnchor 57 makes the next read of that
     * device pass 57.
     */
    private fun onResults(device: OneTouchDevice, records: List<Diabetes>, anchor: Int, error: OneTouchError?) {
        if (records.isNotEmpty()) {
            session.submitRecords(records)
        }
        saveAnchor(device, anchor)
        readingListeners[device]?.onResults(device, records, error)
        readingListeners.remove(device)
    }

    fun saveAnchor(device: OneTouchDevice, lastAnchor: Int) {
        sharedPrefs.edit().putInt(device.identifier, lastAnchor).apply()
    }

    override fun scan(time: Long?, listener: FenvevikScanningListener) {
        scanningListener = listener
        deviceManager.scanForDevices(context, time)
    }

    override fun startBackgroundRead(params: NotificationParams) {

        val serviceIntent = Intent(context, FenvevikBackgroundReadService::class.java)
                .putExtra(FenvevikBackgroundReadService.INTENT_KEY_NOTIFICATION, params.notification)
                .putExtra(FenvevikBackgroundReadService.INTENT_KEY_NOTIFICATION_ID, params.id)

        // From Android O on, a service started from the background must go through
        // startForegroundService and must then call startForeground, which the service does when a
        // notification extra is present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }

    override fun stopBackgroundRead() {

        // Stopping sends another start intent carrying the stop flag rather than calling
        // stopService, so the service itself drops its foreground state and stops.
        val serviceIntent = Intent(context, FenvevikBackgroundReadService::class.java)
                .putExtra(FenvevikBackgroundReadService.INTENT_KEY_STOP, true)

        context.startService(serviceIntent)
    }

    override fun stopScan() {
        deviceManager.cancelScanForDevices(context)
    }

    override fun unpair(device: OneTouchDevice) {
        deviceManager.unpair(device)
    }

    override fun getNativeDeviceManager() = deviceManager

    override fun getPairedDevices(): MutableList<OneTouchDevice> = deviceManager.pairedDevices


    private val deviceListener = object : OneTouchDeviceManagerListener {
        override fun onDeviceConnected(device: OneTouchDevice) {

            deviceConnectedListeners.forEach {
                it?.onDeviceConnected(device)
            }
        }

        override fun onDeviceFound(device: OneTouchDevice) {
            scanningListener?.onDeviceDiscovered(device)
        }

        override fun onScanComplete(devices: MutableList<OneTouchDevice>?, error: OneTouchError?) {
            scanningListener?.onScanComplete(devices, error)
            // Cleared so that later scan events reach no stale listener; a new scan call must
            // supply a fresh one.
            scanningListener = null
        }

        override fun onStateChanged(state: OneTouchDeviceManagerState?) {
            BelnovelLog.d("Device Manager State Changed: $state")
        }
    }

    private val sessionListener = object : Session.SessionConnectionListener() {
        override fun onSessionStarted(user: User) {}

        override fun onSessionStopped(user: User, records: List<Record>) {
            // Clears every device's anchor, so reads under the next session start again from 0.
            sharedPrefs.edit().clear().apply()
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so both listeners
     * above are already built here; moving this block above them would register nulls.
     */
    init {
        deviceManager.addListener(deviceListener)
        deviceManager.autoClockSync = true
        session.addSessionConnectionListener(sessionListener)
    }
}

/**
 * Drops corrupted records and maps each remaining meter record to one Diabetes record tagged with
 * the device's name, manufacturer and serial.
 */
fun BloodGlucoseRecordResponse.toDiabetes(device: OneTouchDevice): List<Diabetes> =
    bloodGlucoseRecords
        .filter { !it.isCorrupted }
        .map { record ->
            Diabetes()
                .also {
                    it.bloodGlucose = BigDecimal(record.value)
                    /**
                     * Subtracts the system zone's offset at that instant from the meter's date.
                     * Example: 1,000,000,000 ms with a +02:00 offset (7200 s) gives 1,000,000,000
                     * − 7,200,000 = 992,800,000 ms; a negative offset adds instead.
                     */
                    it.timestamp = Date(record.date - ZonedDateTime.ofInstant(Instant.ofEpochMilli(record.date), ZoneId.systemDefault()).offset.totalSeconds.toLong().times(1000))
                    /**
                     * Any meal tag other than these four leaves the relationship null.
                     */
                    it.mealRelationship = when (record.mealTag) {
                        MealTag.NO_TAG -> Diabetes.MealRelationship.NONE
                        MealTag.PRE_MEAL -> Diabetes.MealRelationship.BEFORE
                        MealTag.POST_MEAL -> Diabetes.MealRelationship.AFTER
                        MealTag.FASTING -> Diabetes.MealRelationship.FASTING
                        else -> null
                    }
                    /**
                     * Every comment type other than NO_COMMENT is stored under its enum name.
                     */
                    it.comment = when (record.comment) {
                        BloodGlucoseCommentType.NO_COMMENT -> null
                        else -> record.comment.name
                    }
                    /**
                     * Record errors other than these three leave outOfRange null.
                     */
                    it.outOfRange = when (record.error) {
                        BloodGlucoseRecordError.HIGH_GLUCOSE -> Diabetes.OutOfRange.HIGH
                        BloodGlucoseRecordError.LOW_GLUCOSE -> Diabetes.OutOfRange.LOW
                        BloodGlucoseRecordError.NO_ERROR -> Diabetes.OutOfRange.IN_RANGE
                        else -> null
                    }
                    it.intermediarySource = "ExampleMobile OneTouch"
                    it.sourcePeripheral = device.name
                    it.originalSource = device.manufacturer
                    /**
                     * Serial plus anchor, for example "SN1-57", gives each record of a meter its
                     * own id.
                     */
                    it.hashedActivityId = "${device.serialNumber}-${record.anchor}"
                    it.validated = true

                    it.extras["test_type"] = record.testType.name
                    it.extras["anchor"] = record.anchor
                    it.extras["battery"] = record.batteryLevel
                    it.extras["events_tags_string"] = record.eventTagsAsString
                }
        }
