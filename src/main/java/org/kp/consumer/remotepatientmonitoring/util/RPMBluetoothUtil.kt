package org.kp.consumer.remotepatientmonitoring.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.belnovel.mobile.NotificationParams
import com.belnovel.mobile.Peripheral
import com.belnovel.mobile.ble.BluetoothPeripheral
import com.belnovel.mobile.ble.PassiveBluetoothManager
import com.belnovel.mobile.fenvevik.FenvevikBackgroundReadService
import com.belnovel.mobile.fenvevik.BelnovelFenveVik

import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.Device
import org.kp.consumer.remotepatientmonitoring.entity.MeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

object RPMBluetoothUtil {
    private fun getBackgroundReadNotification(context: Context, notificationChannelId: String): Notification {

        // stopIntent is built here with the stop extra, but it is never attached to the
        // notification.
        val stopIntent = Intent(context, FenvevikBackgroundReadService::class.java).apply {
            putExtra("intent_key_stop", true)
        }

        return NotificationCompat.Builder(context, notificationChannelId)
                .setContentTitle(context.getString(R.string.notification_background_active_title))
                .setContentText(context.getString(R.string.notification_background_active_subtitle))
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_background_active_subtitle)))
                .setSmallIcon(R.mipmap.ic_launcher).build()
    }


    /**
     * Utility method intended for launching the foreground Bluetooth background read service.
     */
    private fun startBackgroundReadService(context: Context) {
        // The channel ID must match between channel creation and the notification builder, so both
        // use this one value.
        val notificationChannelId = 3003.toString()

        // Set up the optional notification channel, available on Oreo and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(notificationChannelId,
                    context.getString(R.string.notification_fenvevik_background_name),
                    NotificationManager.IMPORTANCE_LOW)
            // Passing a null sound keeps the ongoing background-read notification silent on Oreo
            // and later.
            notificationChannel.setSound(null, null)
            // Creating a channel that already exists is allowed on Android, so calling this on
            // every start is harmless.
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val notification = getBackgroundReadNotification(context, notificationChannelId)
        KPLog.d("startBackgroundReadService", "BelnovelFenveVik.startBackgroundRead")
        // The ID 123321 and the notification are handed to the FenveVik library, which shows them
        // while it reads in the background.
        BelnovelFenveVik.getInstance(context).startBackgroundRead(NotificationParams(123321, notification))
    }


    /**
     * Utility method for determining whether the provided peripherals can be read without requiring
     * an OS level pairing dialog. Unknown peripherals count as requiring pairing.
     */
    fun canBeReadWithoutPairing(list: List<Int>): Boolean {
        return !list.any {
            // An ID with no known peripheral maps to true through the elvis, so one unknown ID
            // makes the whole list count as needing pairing. An empty list returns true.
            BluetoothPeripheral.getPeripheralForID(it)?.requiresPairing() ?: true
        }
    }

    /**
     * Utility method for locating the AvailableSource.Device for a given peripheralID
     * @return - the identified AvailableSource.Device or a default Device if not found
     */
    fun findAvailableSourceByPeripheralId(measurementTypes: List<MeasurementType>?, peripheralID: Int): Device {
        measurementTypes?.forEach {
            it.available_sources.forEach {
                it.devices.forEach {
                    // The first device with a matching ID wins; if nothing matches, or the list is
                    // null, an empty Device() is returned instead of null.
                    if (it.peripheral_id == peripheralID) return it
                }
            }
        }

        //return default object
        return Device()
    }

    /**
     * Utility method for locating the ProgramMeasurement.Type for a given peripheralID
     * @return - the identified ProgramMeasurementType or ProgramMeasurementType.UNKNOWN if not found
     */
    fun findMeasurementTypeByPeripheralId(measurementTypes: List<MeasurementType>?, peripheralID: Int): ProgramMeasurementType {
        measurementTypes?.forEach { measurementType ->
            measurementType.available_sources.forEach {
                it.devices.forEach {
                    if (it.peripheral_id == peripheralID) {
                        // The type comes from the measurement type that holds the first matching
                        // device, not from the device itself.
                        return ProgramMeasurementType.getType(measurementType.name)
                    }
                }
            }
        }

        //return default object
        return ProgramMeasurementType.UNKNOWN
    }


    /**
     * Utility method for locating the peripheralIDs for a given measurement type
     * @param measurementTypes - the list of Program.MeasurementType models to filter through
     * @param type - the measurement type to retrieve peripheralIDs for
     * @return - the set of peripheralIDs for the provided measurement type
     */
    fun findPeripheralIDsByMeasurementType(measurementTypes: List<MeasurementType>?, type: String): Set<Int> {
        // A LinkedHashSet drops duplicate IDs across sources while keeping the order they were
        // found in.
        val peripheralIDs = LinkedHashSet<Int>()
        measurementTypes?.filter { it.name == type }?.forEach {
            it.available_sources.forEach {
                it.devices.forEach {
                    peripheralIDs.add(it.peripheral_id)
                }
            }
        }
        return peripheralIDs
    }

    /**
     * Utility method for locating the source name for a given peripheralID
     * @return - the identified source name or an empty string if not found
     */
    fun findSourceNameByPeripheralId(measurementTypes: List<MeasurementType>?, peripheralID: Int): String {
        measurementTypes?.forEach {
            it.available_sources.forEach { source ->
                source.devices.forEach {
                    if (it.peripheral_id == peripheralID) return source.source_name
                }
            }
        }
        // The empty string stands for not found, and a null list gives the same result.
        return ""
    }


    /**
     * Utility method for getting the list of peripheralIDs for a given Program.MeasurementType model
     * @param measurementType - the measurementType to look in for peripheralIDs
     * @return - the list of peripheralIDs for the provided measurementType
     */
    fun getListofPeripheralIds(measurementType: MeasurementType): List<Int> {
        // Unlike findPeripheralIDsByMeasurementType, duplicates are kept here, so an ID shared by
        // two sources appears twice.
        val listOfPeripheralIds = ArrayList<Int>()
        measurementType.available_sources.forEach {
            it.devices.forEach {
                listOfPeripheralIds.add(it.peripheral_id)
            }
        }
        return listOfPeripheralIds

    }

    fun isDeviceBonded(deviceName: String): Boolean {
        // getDefaultAdapter() returns null on a device with no Bluetooth, so this relies on an
        // adapter being present.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val bondedDevices = bluetoothAdapter.bondedDevices
        var deviceBonded = false

        if (bondedDevices.size > 0) {
            for (item in 0 until bondedDevices.size) {

                bondedDevices.elementAt(item)?.name?.let {
                    // This is a case-insensitive substring match on the bonded device name, so any
                    // bonded device whose name contains deviceName counts. An empty deviceName
                    // matches every named device.
                    if (it.contains(deviceName, ignoreCase = true)) {
                        deviceBonded = true
                    }
                }
            }
        }
        return deviceBonded
    }


    fun registerBackgroundListenersForPrograms(activePrograms: List<Program>,
                                               backgroundBluetoothListener: PassiveBluetoothManager.BluetoothListener) {

        if (activePrograms.isNotEmpty()) {
            // Measurement types are merged into a set so that a type shared by several active
            // programs is handled once per call.
            val measurementTypes = HashSet<MeasurementType>()
            activePrograms.forEach { program ->
                program.measurement_types.forEach {
                    measurementTypes.add(it)
                }
            }

            if (measurementTypes.isNotEmpty() && measurementTypes.any { measurementType ->
                        measurementType.name == ProgramMeasurementType.HYPERTENSION.typeName }) {
                // Only the first hypertension peripheral ID is used. The LinkedHashSet keeps
                // insertion order, so this is the first device found in the measurement types
                // list.
                findPeripheralIDsByMeasurementType(measurementTypes.toList(), ProgramMeasurementType.HYPERTENSION.typeName).firstOrNull()?.let { peripheralId ->
                    if (RPMState.isHypertensionPaired()) {
                        toggleBluetoothBackgroundReading(backgroundBluetoothListener, RPMState.isHypertensionBackground(), peripheralId)
                        KPLog.d("listener registered for measurement type: ", "HYPERTENSION, " + "peripheralID is $peripheralId")
                    }
                }
            }

            if (measurementTypes.isNotEmpty() && measurementTypes.any { measurementType -> measurementType.name == ProgramMeasurementType.WEIGHT.typeName }) {
                findPeripheralIDsByMeasurementType(measurementTypes.toList(), ProgramMeasurementType.WEIGHT.typeName).firstOrNull()?.let { peripheral_id ->
                    if (RPMState.isWeightPaired()) {
                        toggleBluetoothBackgroundReading(backgroundBluetoothListener, RPMState.isWeightBackground(), peripheral_id)
                        KPLog.d("listener registered for measurement type: ", "WEIGHT, " + "peripheralID is $peripheral_id")
                    }
                }
            }

            if (measurementTypes.isNotEmpty() && measurementTypes.any { measurementType -> measurementType.name == ProgramMeasurementType.SP02.typeName }) {
                findPeripheralIDsByMeasurementType(measurementTypes.toList(), ProgramMeasurementType.SP02.typeName).let { spp2Ids ->
                    if (spp2Ids.size == 1 && canBeReadWithoutPairing(spp2Ids.toList())) {
                        toggleBluetoothBackgroundReading(backgroundBluetoothListener, RPMState.isSpO2Background(), spp2Ids.first())
                        KPLog.d("listener registered for measurement type: ", "SPO2, " + "peripheralID is ${spp2Ids.first()}")
                    }

                }
            }

            if (measurementTypes.isNotEmpty() && measurementTypes.any { measurementType ->
                        measurementType.name == ProgramMeasurementType.DIABETES.typeName
                    }) {
                // Diabetes goes through the FenveVik service rather than the passive manager, and
                // no peripheral ID is looked up.
                if (RPMState.isDiabetesPaired()) {
                    toggleOneTouchBackgroundReading(RPMState.isDiabetesBackground())
                    KPLog.d("listener registered for measurement type: ", "DIABETES")
                }
            }
        }
    }

    /**
     * Toggles registering/deregistering background read for a given peripheralID
     */
    fun toggleBluetoothBackgroundReading(listener: PassiveBluetoothManager.BluetoothListener, isBackgroundEnabled: Boolean,
                                         peripheralID: Int) {
        // The listener is set before the null check, so it is replaced even when the peripheral ID
        // is unknown and nothing is added or removed.
        PassiveBluetoothManager.getInstance().setBluetoothListener(listener)
        val peripheral: Peripheral? = BluetoothPeripheral.getPeripheralForID(peripheralID)
        if (peripheral == null) {
            KPLog.w("toggleBluetoothBackgroundReading", "getCurrentPeripheral returned null, bailing...")
            return
        }

        if (!isBackgroundEnabled) {
            // A copy of the manager's set is edited and then assigned back, so the manager only
            // sees the change through the setter; editing the returned set in place would not be
            // written back.
            val passivePeripherals = PassiveBluetoothManager.getInstance().passivePeripherals.toMutableSet()
            passivePeripherals?.find({ it.peripheralID == peripheralID })?.let {
                passivePeripherals.remove(it)
            }
            PassiveBluetoothManager.getInstance().passivePeripherals = passivePeripherals
            KPLog.d("toggleBluetoothBackgroundReading", "Removing ${peripheral.peripheralType} - Size: ${passivePeripherals.size}")
        } else {
            val passivePeripherals: MutableSet<BluetoothPeripheral> =
                    PassiveBluetoothManager.getInstance().passivePeripherals.toMutableSet()

            if (passivePeripherals.isEmpty() || !(passivePeripherals.any {
                        it.peripheralID == peripheralID
                    })) {
                // The membership check is by peripheralID rather than object equality, so a second
                // instance for an already registered ID is never added twice.
                passivePeripherals.add(peripheral as BluetoothPeripheral)
            }
            PassiveBluetoothManager.getInstance().passivePeripherals = passivePeripherals
            KPLog.d("toggleBluetoothBackgroundReading", "Adding ${peripheral.peripheralType} - Size: ${passivePeripherals.size}")
        }
    }


    /**
     * Starts or stops the FenveVik background read while the app is in the foreground,
     * skipping the start if its notification is already showing
     */
    fun toggleOneTouchBackgroundReading(isBackgroundEnabled: Boolean,) {
        // Nothing starts or stops while the activity is not in the foreground, so a call made from
        // the background is dropped and is not retried.
        if (!RPMState.isActivityOnForeground()) {
            return
        }
        if (isBackgroundEnabled) {
            // Starting is skipped when the background-read notification already shows, which
            // avoids starting the service a second time; the force variant below skips this check.
            var showNotification = !RPMUtilFunctions.isNotificationAlreadyShowing(RPMApplication.appContext)
            if (showNotification) {
                startBackgroundReadService(RPMApplication.appContext)
            }

        } else {
            KPLog.d("toggleOneTouchBackgroundReading", "BelnovelFenveVik.stopBackgroundRead")
            BelnovelFenveVik.getInstance(RPMApplication.appContext).stopBackgroundRead()
        }
    }

    fun toggleOneTouchBackgroundReadingForce(isBackgroundEnabled: Boolean) {
        if (!RPMState.isActivityOnForeground()) {
            return
        }
        if (isBackgroundEnabled) {
            // Unlike toggleOneTouchBackgroundReading, this starts the service even when its
            // notification is already showing.
            startBackgroundReadService(RPMApplication.appContext)
        } else {
            KPLog.d("toggleOneTouchBackgroundReadingForce", "BelnovelFenveVik.stopBackgroundRead")
            BelnovelFenveVik.getInstance(RPMApplication.appContext).stopBackgroundRead()
        }
    }
}
