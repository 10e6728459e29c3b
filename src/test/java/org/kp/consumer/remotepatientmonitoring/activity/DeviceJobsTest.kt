package org.kp.consumer.remotepatientmonitoring.activity

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.app.NotificationManager
import android.os.Looper
import android.widget.Switch
import com.belnovel.mobile.ble.BLESharedPrefsManager
import com.belnovel.mobile.ble.PassiveBluetoothManager
import java.time.Duration
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import bledevice.MeasurementFrames
import bledevice.StandInPeripheral
import com.google.gson.JsonParser
import java.io.File
import rpmserver.RpmStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.consumer.remotepatientmonitoring.AppStartTestRunner
import org.kp.consumer.remotepatientmonitoring.AppTestSupport
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.Calendar

/** Devices and readings from the app's start: select, pair, read, sync, manage and remove devices. */
@RunWith(AppStartTestRunner::class)
class DeviceJobsTest {
    /**
     * Set at the end of signIn from the first screen after sign-in; program() and the
     * stored-device assertions read the member's consent and devices through it.
     */
    lateinit var userViewModel: UserViewModel

    @Before
    fun signIn() {
        val app = AppTestSupport.app
        // A phone with Bluetooth LE, as the glucose-meter SDK's device manager checks when the app starts it.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // The diabetes program also measures weight and SpO2 here: a program with several measurement types.
        AppTestSupport.start(RpmStore(JsonParser.parseString(File("stubs/server/rpmserver/seed.json").readText()).asJsonObject.apply {
            // Adds an also_measures array to program 103 before the store is built, so weight
            // (peripheral 5) and SpO2 (peripheral 6) sit beside glucose; first throws if the seed
            // has no program 103.
            getAsJsonArray("programs").map { it.asJsonObject }.first { it["id"].asInt == 103 }.add("also_measures", JsonParser.parseString(
                """[{"measurement_type": "weight", "display_name": "Weight", "source": "", "peripheral_id": 5, "manufacturer": "A&D", "model": "UC-352BLE"},
                {"measurement_type": "oxygen_saturation", "display_name": "Oxygen Saturation", "source": "", "peripheral_id": 6, "manufacturer": "Nonin", "model": "3230"}]"""))
        }))
        // A phone with Bluetooth and location on, its permissions granted and a validated network.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Location stays on for every test except bluetoothAndLocationOffAreAskedForBeforePairing,
        // which turns it off itself to reach the location dialog.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network gets both INTERNET and VALIDATED, so any code that checks
        // connectivity through NetworkCapabilities sees a usable network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Bluetooth starts enabled; the test that checks the Bluetooth-off dialog disables the
        // adapter itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Signs in through the login screen's own views, so the app's real sign-in path runs
        // rather than setting a session directly.
        val login = AppTestSupport.launch()
        login.findViewById<EditText>(R.id.user_id_input).setText("rpmuser")
        login.findViewById<EditText>(R.id.password_input).setText("Passw0rd!")
        login.findViewById<Button>(R.id.sign_in_button).performClick()
        // A first start in a loaded machine's cold JVM takes a while.
        val first = AppTestSupport.nextActivity(120000)
        // The first screen after sign-in must be a FragmentActivity, or this cast throws before
        // any test runs.
        userViewModel = Injection.createUserViewModel(first as FragmentActivity)
        // The member is in the diabetes program (glucose, weight and SpO2), as its dashboard sets it.
        RPMState.setCurrentProgram(program(103))
    }

    @After
    fun stop() = AppTestSupport.stop()

    /**
     * Read again on each call, so a test sees status and upload times updated after a sync; throws
     * if the consent list is null or has no program with that id.
     */
    fun program(id: Int) = userViewModel.getPatientConsent()!!.first { it.id == id }

    /**
     * Each call makes a new peripheral, so a test creates one and keeps stepping that same
     * instance; its single indicating characteristic holds a weight frame of 72.5.
     */
    fun scale() = StandInPeripheral(AppTestSupport.app, "00:11:22:33:44:05", "Scale", 0x181D).apply {
        characteristic(0x181D, 0x2A9D, BluetoothGattCharacteristic.PROPERTY_INDICATE, null, MeasurementFrames.weight(72.5))
    }

    /**
     * The frame holds 97 and 72, which the tests later find as spo2 and resting_heartrate in the
     * uploaded record.
     */
    fun oximeter() = StandInPeripheral(AppTestSupport.app, "00:11:22:33:44:06", "Oximeter", 0x1822).apply {
        characteristic(0x1822, 0x2A5F, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null, MeasurementFrames.pulseOximeter(97, 72))
    }

    /**
     * An Int value goes in as an Int extra and any other value as its toString() String. So
     * "program_id" to 103 can be read with getIntExtra, while "KEY_MEASUREMENT_TYPE" to "weight"
     * arrives as a String.
     */
    fun start(cls: Class<out Activity>, vararg extras: Pair<String, Any>): Activity = AppTestSupport.start(Intent(AppTestSupport.app, cls).apply {
        extras.forEach { (key, value) -> if (value is Int) putExtra(key, value) else putExtra(key, value.toString()) }
    })

    /** Drives (turning [step]) until the app starts [cls], passing over the sign-in's own later starts. */
    fun next(cls: Class<out Activity>, step: () -> Unit = {}): Intent {
        // Robolectric records started activities without creating them, so the caller passes the
        // returned intent to AppTestSupport.start when it needs the screen itself.
        var found: Intent? = null
        AppTestSupport.drive(30000) {
            step()
            // Each round runs step and then drains the queued started intents until one names cls.
            // Intents before the match, such as the later starts from sign-in, are used up; those
            // after it stay queued. An intent without a component throws on component!!.
            found = generateSequence { shadowOf(AppTestSupport.app).nextStartedActivity }.firstOrNull { it.component!!.className == cls.name }
            found != null
        }
        // found is set only when a matching intent was seen during the drive, so the !! throws if
        // the app never started cls.
        return found!!
    }

    /**
     * Returns null once the latest dialog is dismissed, so waits written as dialog() != null only
     * stop on a dialog that is showing.
     */
    fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Throws if no dialog is showing or the dialog has no android.R.id.message view.
     */
    fun message() = dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Covers both the platform AlertDialog and the AppCompat one; if no dialog is showing, the
     * cast throws.
     */
    fun button(which: Int) = dialog().let { (it as? android.app.AlertDialog)?.getButton(which) ?: (it as AlertDialog).getButton(which) }

    /**
     * The parent may be an Activity or a View. The result holds only the children the RecyclerView
     * has laid out, in child order, not every adapter item.
     */
    fun rows(parent: Any, list: Int) = (if (parent is Activity) parent.findViewById<RecyclerView>(list) else (parent as android.view.View).findViewById<RecyclerView>(list)).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Reads the server's copy of the program, not the app's, and returns the measurement type
     * named type; first throws if the program or the type is missing.
     */
    fun serverType(programId: Int, type: String) = AppTestSupport.backEnd.store.programs().getAsJsonArray("programs")
        .map { it.asJsonObject }.first { it["id"].asInt == programId }
        .getAsJsonArray("measurement_types").map { it.asJsonObject }.first { it["name"].asString == type }

    /** Pairs the scale for the diabetes program from its pairing screen, up to the "take a reading?" question. */
    fun pairScale(scale: StandInPeripheral): Activity {
        // Uses peripheral 5, program 103 and the weight type. The wait stops on any dialog,
        // including an error dialog, so each caller checks which dialog it got.
        val pairing = start(PairingInstructionActivity::class.java, "device_peripheral_id" to 5, "program_id" to 103,
            "KEY_MEASUREMENT_TYPE" to "weight")
        pairing.findViewById<android.view.View>(R.id.pairing_button).performClick()
        AppTestSupport.drive(30000) { scale.step(); dialog() != null }
        return pairing
    }

    @Test
    fun selectDeviceListsEveryMeasurementTypeAndOpensPairing() {
        // Program 103 lists glucose plus the weight and SpO2 added in signIn.
        val select = start(SelectDeviceActivity::class.java, "program_id" to 103)
        val rows = rows(select, R.id.available_devices)
        // The rows appear as scale, glucose meter, oximeter; the other tests rely on this order,
        // using row 0 for the scale and row 2 for the oximeter.
        assertEquals(listOf("A&D WeightScale", "OneTouch Glucose Meter", "Nonin PulseOximeter"),
            rows.map { it.findViewById<TextView>(R.id.device_name).text.toString() })
        rows[0].findViewById<android.view.View>(R.id.container).performClick()
        val next = next(PairingInstructionActivity::class.java)
        // The pairing screen receives the scale's peripheral id, 5.
        assertEquals(5, next.getIntExtra("device_peripheral_id", 0))
    }

    @Test
    fun pairingTheScaleRegistersTheSourceAndStoresTheDevice() {
        val scale = scale()
        pairScale(scale)
        assertEquals(AppTestSupport.app.getString(R.string.would_you_like_to_take_reading),
            message())
        // The weight type on the server has the source belnovel after pairing.
        assertEquals("belnovel", serverType(103, "weight")["source"].asString)
        assertTrue(RPMState.isWeightPaired())
        assertEquals(5, userViewModel.getDeviceByMeasurementType("weight")!!.peripheralID)
        // Beside a bonded device without a name, the device list still shows the scale as paired.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // linkedSetOf keeps the unknown device ahead of the scale's own bond, so the row is built
        // while an unnamed bonded device comes first.
        shadowOf(adapter).setBondedDevices(linkedSetOf(adapter.getRemoteDevice("00:11:22:33:44:99")) + adapter.bondedDevices)
        assertEquals(AppTestSupport.app.getString(R.string.paired), rows(start(SelectDeviceActivity::class.java, "program_id" to 103), R.id.available_devices)[0]
            .findViewById<TextView>(R.id.pairing_textView).text.toString())
    }

    @Test
    fun aScaleThatDropsTheLinkWhileConnectingIsReportedAtOnce() {
        val scale = scale()
        start(PairingInstructionActivity::class.java, "device_peripheral_id" to 5, "program_id" to 103,
            "KEY_MEASUREMENT_TYPE" to "weight").findViewById<android.view.View>(R.id.pairing_button).performClick()
        AppTestSupport.drive(30000) { scale.step(); scale.scansAnswered.isNotEmpty() }
        // This loop calls no step(); it only waits until the app opens a GATT connection, so the
        // link drop is sent before the scale is stepped again.
        AppTestSupport.drive(30000) { scale.gatt != null }
        // The link drops before the connection is up, well within the scale's 30 s connection timeout.
        AppTestSupport.app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, scale.device))
        // This wait of 10000 is a third of the 30000 used elsewhere, so the error has to come from
        // the dropped link and not from the connection timeout.
        AppTestSupport.drive(10000) { dialog() != null }
        assertEquals(AppTestSupport.app.getString(R.string.bluetooth_communication_error), message())
        assertTrue(!RPMState.isWeightPaired())
    }

    @Test
    fun readingUploadsTheRecordAndTheLogbookShowsIt() {
        val scale = scale()
        // Accepting the take-a-reading question leads to the reading instructions screen.
        pairScale(scale).also { button(DialogInterface.BUTTON_POSITIVE).performClick() }
        val reading = AppTestSupport.start(next(ReadingInstructionActivity::class.java))
        reading.findViewById<android.view.View>(R.id.begin_syncing).performClick()
        // The scale is stepped while waiting for the success screen, so it sends its frame during
        // the reading.
        AppTestSupport.start(next(ReadingSuccessActivity::class.java) { scale.step() })
        // The upload to the device cloud is not awaited by the success screen, so the test waits
        // for a record separately.
        AppTestSupport.drive { AppTestSupport.deviceCloud.records.isNotEmpty() }
        // The range from 0 to Long.MAX_VALUE takes every stored measurement for program 103.
        val entries = AppTestSupport.backEnd.store.measurements(103, 0, Long.MAX_VALUE)!!.getAsJsonArray("measurements")
            .map { it.asJsonObject }.first { it["measurement_type"].asString == "weight" }.getAsJsonArray("entries")
        // single() throws unless exactly one weight entry was stored; the scale's frame carried
        // 72.5, and the server holds the value as "159.8".
        assertEquals("159.8", entries.single().asJsonObject["value"].asString)
        // The upload leaves status 6 both in the server store and in the app's copy of the
        // program.
        assertEquals(6, AppTestSupport.backEnd.store.statusOf(103))
        assertEquals(6, program(103).current_status.status_id)
        assertTrue(program(103).measurement_types.first { it.name == "weight" }.last_uploaded_at!!.isNotEmpty())
    }

    @Test
    fun oximeterNeedsNoPairingAndGoesStraightToReading() {
        val select = start(SelectDeviceActivity::class.java, "program_id" to 103)
        // Row 2 is the oximeter; the next started screen is the reading screen, with no pairing
        // screen before it.
        rows(select, R.id.available_devices)[2].findViewById<android.view.View>(R.id.container).performClick()
        val reading = AppTestSupport.start(next(ReadingInstructionActivity::class.java))
        val oximeter = oximeter()
        reading.findViewById<android.view.View>(R.id.begin_syncing).performClick()
        AppTestSupport.drive(30000) { oximeter.step(); AppTestSupport.deviceCloud.records.isNotEmpty() }
        // A single record carries spo2 97 and resting_heartrate 72, the two values in the
        // oximeter's frame.
        assertEquals(listOf(97, 72), AppTestSupport.deviceCloud.records.single().record.let { r -> listOf("spo2", "resting_heartrate").map { r[it].asInt } })
        // Once synced, its row says so.
        AppTestSupport.drive { !program(103).measurement_types.first { it.name == "oxygen_saturation" }.last_uploaded_at.isNullOrBlank() }
        // A new selection screen reads the state after the upload, so its oximeter row shows the
        // synced text.
        val again = start(SelectDeviceActivity::class.java, "program_id" to 103)
        assertEquals(AppTestSupport.app.getString(R.string.synced_value),
            rows(again, R.id.available_devices)[2].findViewById<TextView>(R.id.pairing_textView).text.toString())
    }

    @Test
    fun cuffPairedInAProgramWithASourceThenReadsBloodPressure() {
        // Only this test switches to program 101, which must be in the member's consent.
        RPMState.setCurrentProgram(program(101))
        // The cuff's frame carries 131, 84, 99 and 71 with the current time; the record later
        // holds 131, 84 and 71, and 99 is not checked.
        val cuff = StandInPeripheral(AppTestSupport.app, "00:11:22:33:44:04", "Cuff", 0x1810).apply {
            characteristic(0x1810, 0x2A35, BluetoothGattCharacteristic.PROPERTY_INDICATE, null,
                MeasurementFrames.bloodPressure(131, 84, 99, 71, Calendar.getInstance()))
        }
        val pairing = start(PairingInstructionActivity::class.java, "device_peripheral_id" to 4, "program_id" to 101,
            "KEY_MEASUREMENT_TYPE" to "blood_pressure")
        pairing.findViewById<android.view.View>(R.id.pairing_button).performClick()
        // Pairing ends on the first dialog that shows; the test then checks the paired flag, the
        // bond and the stored peripheral 4.
        AppTestSupport.drive(30000) { cuff.step(); dialog() != null }
        assertTrue(RPMState.isHypertensionPaired())
        assertEquals(BluetoothDevice.BOND_BONDED, cuff.device.bondState)
        assertEquals(4, userViewModel.getDeviceByMeasurementType("blood_pressure")!!.peripheralID)
        button(DialogInterface.BUTTON_POSITIVE).performClick()
        val reading = AppTestSupport.start(next(ReadingInstructionActivity::class.java))
        reading.findViewById<android.view.View>(R.id.begin_syncing).performClick()
        // This waits only for the success screen's intent while stepping the cuff; the screen
        // itself is never started before the record is awaited.
        next(ReadingSuccessActivity::class.java) { cuff.step() }
        AppTestSupport.drive { AppTestSupport.deviceCloud.records.isNotEmpty() }
        assertEquals(listOf(131, 84, 71), AppTestSupport.deviceCloud.records.single().record.let { r -> listOf("systolic", "diastolic", "resting_heartrate").map { r[it].asInt } })
    }

    @Test
    fun manageDevicesShowsDetailsAddsAndRemovesADevice() {
        val scale = scale()
        pairScale(scale)
        // Declining the reading leaves the scale paired with no sync done.
        button(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The phone is also bonded to a device whose name it does not know.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("00:11:22:33:44:99")) + adapter.bondedDevices)
        val manage = start(ManageDevicesActivity::class.java)
        // The managed-devices list fills after the screen starts, so the test waits for rows.
        AppTestSupport.drive { rows(manage, R.id.program_with_devices_rv).isNotEmpty() }
        // The row is chosen by its shown program name; first throws if no row matches.
        val row = rows(manage, R.id.program_with_devices_rv).first {
            it.findViewById<TextView>(R.id.program_name_manage_device).text == "Diabetes Program"
        }
        val devices = rows(row as android.view.ViewGroup, R.id.devices_child_rv)
        // The scale and the oximeter are shown with manufacturer, name and model; the glucose
        // meter is not among them.
        assertEquals(listOf("A&D WeightScale UC-352BLE", "Nonin PulseOximeter 3230"),
            devices.map { it.findViewById<TextView>(R.id.device_name_manage_device).text.toString() })
        row.findViewById<android.view.View>(R.id.add_new_device_manage_device).performClick()
        next(SelectDeviceActivity::class.java)
        devices[0].findViewById<android.view.View>(R.id.device_name_manage_device).performClick()
        val details = AppTestSupport.start(next(ManageDevicesDetailActivity::class.java))
        // No reading was taken after pairing, so the last-sync text is empty.
        assertEquals("", details.findViewById<TextView>(R.id.last_sync).text.toString())
        details.findViewById<android.view.View>(R.id.remove_device).performClick()
        // Removal completes after the tap, so the test waits for the weight flag to clear before
        // checking the bond, the stored device and the passive list.
        AppTestSupport.drive { !RPMState.isWeightPaired() }
        assertEquals(BluetoothDevice.BOND_NONE, scale.device.bondState)
        assertTrue(!userViewModel.getDeviceByPeripheralID(5).paired)
        assertTrue(PassiveBluetoothManager.getInstance().passivePeripherals.none { it.peripheralID == 5 })
    }

    @Test
    fun backgroundReadingSubmitsByItselfAndNotifies() {
        // Opens the details for the oximeter, peripheral 6, in program 103.
        val details = start(ManageDevicesDetailActivity::class.java, "program_id" to 103, "PERIHERAL_ID" to 6)
        val switch = details.findViewById<Switch>(R.id.switch_background)
        // Turning the switch off first shows that peripheral 6 is not in the passive list; turning
        // it on must then add it and set the SpO2 background flag.
        switch.isChecked = false
        assertTrue(PassiveBluetoothManager.getInstance().passivePeripherals.none { it.peripheralID == 6 })
        switch.isChecked = true
        assertTrue(RPMState.isSpO2Background())
        // The choice is kept for the SDK's background reading.
        assertTrue(BLESharedPrefsManager.getPassivePeripherals().any { it.peripheralID == 6 })
        // The app is opened again at its login screen and goes to the background; the oximeter then sends a reading by itself.
        AppTestSupport.launch()
        AppTestSupport.activities.filter { !it.get().isFinishing }.forEach { it.pause().stop() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The oximeter is created only after the app is in the background, so its reading reaches
        // the app through the background path.
        val oximeter = oximeter()
        val notifications = shadowOf(AppTestSupport.app.getSystemService(NotificationManager::class.java))
        // The wait ends on the first posted notification; the single record and the single
        // notification are checked after it.
        AppTestSupport.drive(30000) { oximeter.step(); notifications.allNotifications.isNotEmpty() }
        assertEquals(97, AppTestSupport.deviceCloud.records.single().record["spo2"].asInt)
        assertEquals(AppTestSupport.app.getString(R.string.BackgroundSyncSuccess),
            shadowOf(notifications.allNotifications.single()).contentText)
    }

    @Test
    fun bluetoothAndLocationOffAreAskedForBeforePairing() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // With Bluetooth off, the selection screen shows the Bluetooth-off dialog as soon as it
        // starts.
        adapter.disable()
        val select = start(SelectDeviceActivity::class.java, "program_id" to 103)
        AppTestSupport.drive { dialog() != null }
        assertEquals(AppTestSupport.app.getString(R.string.bluetooth_is_off), message())
        dialog()!!.dismiss()
        rows(select, R.id.available_devices)[0].findViewById<android.view.View>(R.id.container).performClick()
        // Drains every intent the selection screen started and checks that none of them is for
        // pairing.
        assertTrue(generateSequence { shadowOf(select).nextStartedActivity }.none { it.component!!.className == PairingInstructionActivity::class.java.name })
        adapter.enable()
        // Bluetooth is on again, so only location being off can cause the dialog that follows.
        shadowOf(AppTestSupport.app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        start(PairingInstructionActivity::class.java, "device_peripheral_id" to 5, "program_id" to 103,
            "KEY_MEASUREMENT_TYPE" to "weight").findViewById<android.view.View>(R.id.pairing_button).performClick()
        AppTestSupport.drive { dialog() != null }
        assertEquals(AppTestSupport.app.getString(R.string.bluetooth_location_message), message())
        assertTrue(!RPMState.isWeightPaired())
    }

    @Test
    fun aPairedScaleReadsWhileBondedAndAFailedReadingOffersToTryAgain() {
        // The scale bonds, then connects but sends nothing.
        val scale = StandInPeripheral(AppTestSupport.app, "00:11:22:33:44:05", "Scale", 0x181D).apply {
            // No frame is given, so the scale bonds and connects but sends no measurement.
            characteristic(0x181D, 0x2A9D, BluetoothGattCharacteristic.PROPERTY_INDICATE, null)
        }
        // pairScale stops at the take-a-reading dialog, and the test presses none of its buttons.
        pairScale(scale)
        val select = start(SelectDeviceActivity::class.java, "program_id" to 103)
        val row = rows(select, R.id.available_devices)[0]
        assertEquals(AppTestSupport.app.getString(R.string.paired), row.findViewById<TextView>(R.id.pairing_textView).text.toString())
        row.findViewById<android.view.View>(R.id.container).performClick()
        val reading = AppTestSupport.start(next(ReadingInstructionActivity::class.java))
        reading.findViewById<android.view.View>(R.id.begin_syncing).performClick()
        // Other dialogs do not stop this wait; it stops only on one whose message is the
        // unsuccessful-sync error.
        AppTestSupport.drive(30000) { scale.step(); dialog()?.let { message() == AppTestSupport.app.getString(R.string.sync_unsuccessful_error) } == true }
        assertTrue(AppTestSupport.deviceCloud.records.isEmpty())
        assertEquals(AppTestSupport.app.getString(R.string.try_again), button(DialogInterface.BUTTON_POSITIVE).text.toString())
        // The bond removed outside the app: the scale is to be paired again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(emptySet())
        // With no bond left, tapping the scale's row must lead to pairing again; next throws if
        // the pairing screen is never started.
        val again = start(SelectDeviceActivity::class.java, "program_id" to 103)
        rows(again, R.id.available_devices)[0].findViewById<android.view.View>(R.id.container).performClick()
        next(PairingInstructionActivity::class.java)
    }
}
