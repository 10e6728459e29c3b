/*
 * Connects to Bluetooth health peripherals in two ways: blood-pressure and weight devices go
 * through one shared BluetoothPeripheralController, and OneTouch glucometers go through the
 * BelnovelFenveVik SDK. For glucose, scanAndPairDiabetes first drops system bonds whose names
 * contain "onetouch", then scans, pairs the first Verio Flex it sees and reports to a
 * DiabetesListener. readFromDiabetes reads from the SDK's first paired meter or pairs one first.
 * The singleton holds shared state (timeoutReached, bluetoothDevice), so each new call resets or
 * overwrites what earlier calls left.
 */
package org.kp.consumer.remotepatientmonitoring.util.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType
import com.fenvevik.devicesync.enumeration.OneTouchError
import com.fenvevik.devicesync.model.OneTouchDevice
import com.belnovel.mobile.ble.BluetoothPeripheral
import com.belnovel.mobile.ble.BluetoothPeripheralController
import com.belnovel.mobile.ble.BluetoothPeripheralControllerListener
import com.belnovel.mobile.fenvevik.FenvevikPairingListener
import com.belnovel.mobile.fenvevik.FenvevikReadListener
import com.belnovel.mobile.fenvevik.FenvevikScanningListener
import com.belnovel.mobile.fenvevik.BelnovelFenveVik
import com.belnovel.mobile.record.Diabetes
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMBluetoothUtil
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import java.util.Timer
import java.util.TimerTask

object RPMBluetoothManager {
    /**
     * The SDK instance is fetched once, when the object is first used, with the application
     * context.
     */
    private val belnovelFenveVik = BelnovelFenveVik.getInstance(RPMApplication.appContext)
    private var TAG: String = "RPMBluetoothManager"
    /**
     * One controller serves pairing, reading and cancelProcess for the blood-pressure and weight
     * peripherals.
     */
    private var controller = BluetoothPeripheralController()
    private lateinit var bluetoothDevice: BluetoothPeripheral

    /**
     * Set by the Timer thread and read in onScanComplete; each scanAndPairDiabetes call resets it
     * to false.
     */
    private var timeoutReached = false

    // Removes bonded OneTouch meters, then scans for a Verio Flex meter and pairs with it.
    fun scanAndPairDiabetes(timeout: Long = 30000L, listener: DiabetesListener) {
        val bluetooth = BluetoothAdapter.getDefaultAdapter()
        val pairedDevices = bluetooth.bondedDevices
        val deviceCount = pairedDevices.size

        // System bonds are cleared before scanning so that the meter can be bonded again.
        if (deviceCount > 0) {
            removePairedOneTouchDevices(pairedDevices)
        }

        timeoutReached = false

        // With the default timeout of 30000, the task sets timeoutReached after 30 s unless a
        // Verio Flex is found first and cancels the timer.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timeoutReached = true
            }
        }, timeout)

        BelnovelFenveVik.getInstance(RPMApplication.appContext).scan(timeout, object : FenvevikScanningListener {

            override fun onScanComplete(devices: List<OneTouchDevice>?, error: OneTouchError?) {
                // The caller always gets onScanComplete first; the timeout and error reports below
                // may follow it, and both can fire on the same completion.
                listener.onScanComplete(devices, error)

                if (timeoutReached) {
                    KPLog.d(TAG, "scanAndPairDiabetes->Pair: onScanComplete -> timeout reached")
                    // With no devices found, the reported device is null.
                    listener.onError(devices?.firstOrNull(), OneTouchError.OPERATION_TIMED_OUT)
                }

                if (error != null)
                    listener.onError(devices?.firstOrNull(), error)
            }

            override fun onDeviceDiscovered(device: OneTouchDevice) {
                // If a Verio Flex device is found, stop the scan
                if (device.type == OneTouchDeviceType.VERIO_FLEX) {
                    belnovelFenveVik.stopScan()
                    // cancel our timer
                    timer.cancel()
                    listener.onDeviceDiscovered(device)

                    // Each discovered meter gets a new listener object, so the retry count starts
                    // at zero for every pairing run.
                    val pairingListener = object : FenvevikPairingListener {

                        override fun onSuccess(pairedDevice: OneTouchDevice) {
                            listener.onSuccess(pairedDevice)
                            RPMState.setDiabetesPaired(true)
                        }

                        // If an error occurs, track the error count and re-attempt to pair.
                        override fun onError(pairedDevice: OneTouchDevice, error: OneTouchError) {
                            KPLog.d(TAG, "scanAndPairDiabetes->Pair: onError - ${error.name} - Count: $errorCount")

                            // With the count starting at 0, failures move it to 1, 2 and then 3,
                            // so pairing is tried four times before the error reaches the caller.
                            if (errorCount < 3) {
                                errorCount++
                                BelnovelFenveVik.getInstance(RPMApplication.appContext).pair(device, this)
                            } else {
                                listener.onError(pairedDevice, error)
                            }
                        }

                        // Declared after its use, but as an object property it is already
                        // initialised when onError runs.
                        private var errorCount = 0
                    }
                    // Start the pairing process
                    BelnovelFenveVik.getInstance(RPMApplication.appContext).pair(device, pairingListener)
                }
            }
        })
    }


    fun cancelProcess() {
        // The branch depends on RPMState.currentMeasurementType and not on which operation is in
        // progress; other types only log a warning.
        when (RPMState.currentMeasurementType) {
            ProgramMeasurementType.HYPERTENSION, ProgramMeasurementType.WEIGHT -> controller.cancel()
            ProgramMeasurementType.DIABETES -> {
                // Both the native device manager's scan and the SDK scan are stopped.
                belnovelFenveVik.nativeDeviceManager.cancelScanForDevices(RPMApplication.appContext)
                belnovelFenveVik.stopScan()
            }
            else -> KPLog.w(
                    TAG,
                    "cancelProcess -> unhandled branch reached: ${RPMState.currentMeasurementType}"
            )
        }
    }

    /**
     * If the peripheral reports that it needs no pairing, nothing happens and the listener
     * receives no callback.
     */
    fun pairBluetoothDevice(listener: BluetoothPeripheralControllerListener, peripheralID: Int = RPMState.currentPeripheralID) {
        // This overwrites the shared bluetoothDevice field that readFromBluetoothDevice also sets.
        bluetoothDevice = BluetoothPeripheral.getPeripheralForID(peripheralID)

        if (bluetoothDevice.requiresPairing()) {
            controller.pairPeripheral(bluetoothDevice, listener)
        }
    }

    fun readFromBluetoothDevice(listener: BluetoothPeripheralControllerListener, peripheralID: Int) {
        bluetoothDevice = BluetoothPeripheral.getPeripheralForID(peripheralID)
        controller.readFromPeripheral(bluetoothDevice, listener)
    }

    /**
     * scanAndPairDiabetes invokes only onScanComplete, onDeviceDiscovered, onSuccess and onError.
     */
    interface DiabetesListener {
        fun onSuccess(device: OneTouchDevice)
        fun onError(deviceInfo: OneTouchDevice?, error: OneTouchError)
        fun onResults(oneTouchDevice: OneTouchDevice, resultList: List<Diabetes>?, oneTouchError: OneTouchError?)
        fun onConnected(oneTouchDevice: OneTouchDevice)
        fun onDeviceDiscovered(device: OneTouchDevice)
        fun onScanComplete(devices: List<OneTouchDevice>?, error: OneTouchError?)
    }

    private fun removePairedOneTouchDevices(pairedDevices: Set<BluetoothDevice>) {
        val size = pairedDevices.size
        for (i in 0 until size) {
            val device = pairedDevices.elementAt(i)
            val name = device.name
            // The name match ignores case, so "OneTouch Verio" qualifies, and devices with no name
            // are skipped.
            if (name != null && name.contains("onetouch", true)) {
                try {
                    // removeBond is not part of the public BluetoothDevice API, so it is looked up
                    // by name and invoked reflectively.
                    val removeOtBond = device.javaClass.getMethod("removeBond")
                    removeOtBond.invoke(device)

                    RPMState.setDiabetesPaired(false)

                    // Besides dropping the system bond, this clears the first device held in the
                    // FenveVik SDK's own paired list and turns off background reading.
                    RPMBluetoothManager.unPairDiabetes()
                    RPMBluetoothUtil.toggleOneTouchBackgroundReading(false)
                } catch (io: Exception) {
                    // If the reflective call throws, the paired flag is set back to true.
                    RPMState.setDiabetesPaired(true)
                    KPLog.e("", "Removing bond has been failed. ${io.message}")
                }
            }
        }
    }

    fun unPairDiabetes() {
        // Only the first entry in the SDK's paired list is unpaired, and nothing happens when the
        // list is empty.
        val paired = belnovelFenveVik.pairedDevices.firstOrNull()
        paired?.let {
            belnovelFenveVik.unpair(it)
        }
    }

    /**
     * Reads the results of the first paired glucometer, or scans for and pairs a meter
     * first when none is paired.
     *
     * @param listener
     */
    fun readFromDiabetes(listener: FenvevikReadListener) {
        val paired: OneTouchDevice? = belnovelFenveVik.pairedDevices.firstOrNull()

        paired?.let {
            BelnovelFenveVik.getInstance(RPMApplication.appContext).read(paired, listener)
        } ?: run {
            // Records the meter passed to onDeviceDiscovered, so that errors reported without a
            // device can still be matched to a meter.
            var scannedDevice: OneTouchDevice? = null
            // Uses the default 30 s timeout.
            scanAndPairDiabetes(listener = object : DiabetesListener {
                override fun onSuccess(device: OneTouchDevice) {
                    // A successful pairing goes straight into a read of that meter with the
                    // caller's listener.
                    BelnovelFenveVik.getInstance(RPMApplication.appContext).read(device, listener)
                }

                override fun onError(deviceInfo: OneTouchDevice?, error: OneTouchError) {
                    val failedDevice = deviceInfo ?: scannedDevice
                    if (failedDevice != null) {
                        // The caller sees any pairing or scan failure as onResults with no results
                        // and OPERATION_FAILED, whatever the original error was.
                        listener.onResults(failedDevice, null, OneTouchError.OPERATION_FAILED)
                    } else {
                        // When there is no device to report, the error is only logged and the
                        // caller's listener gets no callback.
                        KPLog.e(TAG, "readFromDiabetes -> onError with no device: ${error.name}")
                    }
                }

                override fun onResults(oneTouchDevice: OneTouchDevice, resultList: List<Diabetes>?, oneTouchError: OneTouchError?) {
                    listener.onResults(oneTouchDevice, resultList, oneTouchError)
                }

                override fun onConnected(oneTouchDevice: OneTouchDevice) {
                    KPLog.d(TAG, "onConnected")
                }

                override fun onDeviceDiscovered(device: OneTouchDevice) {
                    scannedDevice = device
                }

                override fun onScanComplete(devices: List<OneTouchDevice>?, error: OneTouchError?) {
                    KPLog.d(TAG, "onScanComplete")
                }
            })
        }
    }
}
