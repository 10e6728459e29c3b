/*
 * Shows the enrollment-complete screen from a title and HTML detail pair that JsonUtil supplies,
 * then sends the user on to device setup for the current program. The button handler finds the
 * current program in the patient consent list. A program with several measurement types goes to
 * SelectDeviceActivity. A program with one type goes to reading instructions or pairing
 * instructions, depending on its first device's peripheral. Screens started with request code 100
 * report back through onActivityResult, which passes RESULT_OK upward and closes this screen.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.widget.Button
import android.widget.TextView
import com.belnovel.mobile.ble.BluetoothPeripheral
import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.entity.Device
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.JsonUtil
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

class EnrollmentCompleteActivity : BaseActivity() {

    private val userViewModelLazy: Lazy<UserViewModel> = lazy {
        Injection.createUserViewModel(this)
    }

    /**
     * Acts only on request code 100 with RESULT_OK, and returns the intent that launched this
     * activity as result data; any other result leaves the screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

    }

    /**
     * The overridden onCreate is called whenever the activity is started
     *
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enrollment_complete)
        activateToolbarDrawableWithButton(getString(R.string.done))
        // The pair's first value becomes the title and its second is parsed as HTML for the detail
        // text.
        val contentText = JsonUtil.readEnrollmentCompletePair(this)
        findViewById<TextView>(R.id.enrollment_success_title).apply {
            text = contentText.first
            contentDescription = contentText.first
        }
        // From API 24 (N) the flagged overload of Html.fromHtml is used; older devices fall back
        // to the deprecated single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.enrollment_success_detail).apply {
                // The content description is the parsed text, so accessibility services read the
                // rendered words rather than the raw markup.
                contentDescription = Html.fromHtml(contentText.second, Html.FROM_HTML_MODE_COMPACT)
                text = Html.fromHtml(contentText.second, Html.FROM_HTML_MODE_COMPACT)
            }

        } else {
            findViewById<TextView>(R.id.enrollment_success_detail).apply {
                @Suppress("DEPRECATION")
                contentDescription = Html.fromHtml(contentText.second)
                @Suppress("DEPRECATION")
                text = Html.fromHtml(contentText.second)
            }
        }

        // Lets long detail text scroll inside the TextView itself.
        findViewById<TextView>(R.id.enrollment_success_detail).movementMethod = ScrollingMovementMethod()
        findViewById<Button>(R.id.enrollment_success_button).setOnClickListener {
            KPAnalytics.recordEvent(getString(R.string.analytics_started_device_connection, RPMState.currentProgramName))
            val currentProgramID = RPMState.currentProgramID
            // The program is null when the consent list is null or has no entry with the current
            // program ID, and then the click only records the analytics event.
            val program = userViewModelLazy.value.getPatientConsent()?.find { it.id == currentProgramID }
            var currentDevice: Device? = null
            if (program != null) {
                // More than one measurement type lets the user choose a device first; the result
                // comes back on request code 100.
                if (program.measurement_types.count() > 1) {
                    val intent = Intent(this, SelectDeviceActivity::class.java)
                    intent.putExtra("program_id", program.id)
                    startActivityForResult(intent, 100)
                } else {
                    val measurementType = program.measurement_types?.firstOrNull()
                    // currentDevice is the first device of the first source of the first
                    // measurement type, and it stays null if any link in that chain is null or
                    // empty.
                    measurementType?.available_sources?.firstOrNull()?.devices?.firstOrNull()?.run {
                        currentDevice = measurementType.available_sources?.firstOrNull()?.devices?.firstOrNull()
                    }

                    val peripheralEventType = ProgramMeasurementType.getType(measurementType?.name)
                    val deviceName = measurementType?.name
                    // If the peripheral requires pairing, start the pairingActivity, else go to ReadingInstructionActivity
                    if (BluetoothPeripheral.getPeripheralForID(currentDevice?.peripheral_id
                                    ?: 0)?.requiresPairing() == false) {
                        // Reached only when a peripheral is found for the ID and its
                        // requiresPairing() returns false; a null lookup, for example ID 0 when
                        // there is no device, takes the pairing branch.
                        Intent(this, ReadingInstructionActivity::class.java).let {
                            it.putExtra("KEY_MEASUREMENT_TYPE", peripheralEventType.typeName)
                            // Started without a request code, so returning from it never finishes
                            // this screen.
                            startActivity(it)
                        }
                    } else {
                        Intent(this, PairingInstructionActivity::class.java).let {
                            it.putExtra("program_id", program.id)
                            it.putExtra("isFromSingleProgram", true)
                            // 0 is sent when no device was found.
                            it.putExtra("device_peripheral_id", currentDevice?.peripheral_id
                                    ?: 0)
                            it.putExtra("KEY_MEASUREMENT_TYPE", deviceName)
                            startActivityForResult(it, 100)
                        }
                    }

                }
            }
        }

        // Runs after the views are set up and the click listener is attached.
        initSlideMenuWithUserAndProgram()
    }
}
