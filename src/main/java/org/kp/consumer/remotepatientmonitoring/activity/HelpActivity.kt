/*
 * Hosts the help screens in a fragment back stack whose root is HelpFragment, and turns each back
 * press into a routing decision based on how deep that stack is. At the root, the pending and
 * active program lists from the user view model decide whether to close, open the
 * welcome-to-program screen or restart at enrollment welcome. When the stack holds more than three
 * entries, back may unbond the Bluetooth device for measurementType, which has to be set through
 * setUpMeasurementType beforehand, and after a successful unenroll it picks the next current
 * program. The toolbar title is reset to Help on every plain back step.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.belnovel.mobile.Session
import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.findMostRecentProgram
import org.kp.consumer.remotepatientmonitoring.fragment.HelpFragment
import org.kp.consumer.remotepatientmonitoring.fragment.SuccessfullyUnEnrolled
import org.kp.consumer.remotepatientmonitoring.util.Constants
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMBluetoothUtil
import org.kp.consumer.remotepatientmonitoring.util.ble.RPMBluetoothManager
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

class HelpActivity : BaseActivity() {

    /**
     * Built on first use, which in this class is inside onBackPressed.
     */
    private val userViewModel by lazy {
        Injection.createUserViewModel(this)
    }
    private var TAG = "HelpActivity"
    /**
     * Stays empty until setUpMeasurementType is called; the unbonding branch of onBackPressed
     * compares program measurement types and device lookups against it.
     */
    private var measurementType = String()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KPLog.d(TAG, "onCreate is called")
        setContentView(R.layout.activity_help)
        setUpToolbar(getString(R.string.help))
        // Adding HelpFragment to the back stack makes backStackEntryCount 1 while it is the only
        // screen, which is the case onBackPressed treats as leaving the help flow.
        supportFragmentManager.beginTransaction().replace(R.id.help_fragment_container, HelpFragment())
            .addToBackStack(null).commit()
        val mCurrentProgram = intent.getIntExtra("program_id", RPMState.currentProgramID)
    }

    override fun onStart() {
        super.onStart()
        KPLog.d(TAG, "onStart is called")
        KPLog.d(TAG, "Starting session...")
        // Registered on every start, so this activity becomes the listener whenever it comes to
        // the foreground.
        Session.getInstance().setSessionListener(this)
    }

    fun setUpMeasurementType(measurementTypeStr: String) {
        measurementType = measurementTypeStr
    }

    /**
     * With isToolbarVisible false the toolbar is only hidden; no action bar or title is set up in
     * that case.
     */
    fun setUpToolbar(toolbarTitle: String, isToolbarVisible: Boolean = true) {
        val toolBar = findViewById<Toolbar>(R.id.help_activity_toolbar_layout)
        if (isToolbarVisible) {
            toolBar.visibility = View.VISIBLE
            setSupportActionBar(toolBar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            // Clearing the default title leaves only the custom toolbar_title TextView showing the
            // text.
            title = null

            val toolBarTitleTxt = findViewById(R.id.toolbar_title) as TextView
            toolBarTitleTxt.text = toolbarTitle
            // The up arrow goes through onBackPressed, so it follows the same back-stack routing
            // as the system back button.
            toolBar.setNavigationOnClickListener {
                onBackPressed()
            }
        } else {
            toolBar.visibility = View.GONE
        }

    }

    override fun onBackPressed() {
        KPLog.d(TAG, "Pressing back button...")

        // Count 1 means only HelpFragment is on the stack, so back leaves the help flow instead of
        // popping a fragment.
        if (supportFragmentManager.backStackEntryCount == 1) {
            KPLog.d(TAG, "Going back to WelcomeToProgramActivity with isCancel=false")

            var activePrograms: List<Program>? = null
            val programs = userViewModel.getPrograms()
            val pendingProgramsList: List<Program>? = userViewModel.getPendingPrograms()

            if(programs != null && programs.programs != null){
                // A program counts as active only when its status id is one of these three
                // constants; any other status is left out.
                activePrograms = programs.programs?.filter { it.current_status.status_id == Constants.PATIENT_CONSENT_STATUSID
                        || it.current_status.status_id == Constants.DEVICE_ACCOUNT_SYNCED_STATUSID
                        || it.current_status.status_id == Constants.INITIAL_DATA_UPLOADED_STATUSID}
            }

            // Any pending program wins: the activity just closes, whatever the active list holds.
            if(!pendingProgramsList.isNullOrEmpty()){
                finish()
                return
            }
            // The pending list is already known to be empty here, so activePrograms alone decides;
            // a null program list also counts as having no active programs.
            if(pendingProgramsList.isNullOrEmpty() && (activePrograms.isNullOrEmpty())){
                navigateToEnrollmentWelcome(allProgramsAreInactive = true)
                return
            } else{
                finish()
                openWelcomeToProgram(isCancel = false)
            }
        }
        else if (supportFragmentManager.backStackEntryCount > 3) {
            // Deeper than three entries; counts 2 and 3 fall through to the plain back at the end.
            var totalUnpairedDevices = 0
            val activePrograms = userViewModel.getActivePrograms()
            // Counts the active programs that still use this measurement type; activePrograms
            // being null throws here.
            for (i in 0 until activePrograms?.size!!){
                if (activePrograms[i].measurement_types.any { it.name == measurementType }) {
                    totalUnpairedDevices++
                }
            }
            //get the device information by measurement type
            var deviceEntity = userViewModel.getDeviceByMeasurementType(measurementType)

            //if device entity is null, create a dummy deviceEntity
            if (deviceEntity == null) {
                deviceEntity = DeviceEntity(deviceName = "device_not_found")
            }

            // Unbonding happens only when no active program lists this measurement type, e.g. with
            // two active programs where one uses the type the count is 1 and the device stays
            // bonded.
            if (totalUnpairedDevices < 1) {
                //get the device information by peripheral ID
                val peripheralID = deviceEntity.peripheralID
                // For the placeholder entity this looks up whatever peripheralID the DeviceEntity
                // constructor defaults to.
                val deviceName = userViewModel.getDeviceByPeripheralID(peripheralID).deviceName

                if (isBluetoothEnabled()) {
                    //remove device from bond
                    val pairedDevices = bluetoothAdapter?.bondedDevices
                    // deviceName is used as a regular expression, so a bonded device is picked
                    // only when its whole name matches that pattern.
                    var device = pairedDevices?.firstOrNull { it.name?.matches(Regex(deviceName)) == true }

                    if (device != null) {
                        if (measurementType == ProgramMeasurementType.HYPERTENSION.typeName) {
                            // unpair hypertension device
                            try {
                                KPLog.d(TAG, "Removing HYPERTENSION Device from bonding")
                                KPAnalytics.recordEvent(getString(R.string.analytics_device_unpaired, device?.name))
                                RPMState.setHypertensionPaired(false)
                                // removeBond is called through reflection; if it throws, the catch
                                // below puts the paired flag back to true.
                                device?.javaClass?.getMethod("removeBond")?.invoke(device)
                            } catch (e: Exception) {
                                RPMState.setHypertensionPaired(true)
                                KPLog.e(TAG, "Removing bond HYPERTENSION has been failed. ${e.message}")
                            }
                        } else if (measurementType == ProgramMeasurementType.WEIGHT.typeName) {
                            // unpair weight device
                            try {
                                KPLog.d(TAG, "Removing WEIGHT Device from bonding")
                                KPAnalytics.recordEvent(getString(R.string.analytics_device_unpaired, device?.name))
                                RPMState.setWeightPaired(false)
                                device?.javaClass?.getMethod("removeBond")?.invoke(device)
                            } catch (e: Exception) {
                                RPMState.setWeightPaired(true)
                                KPLog.e(TAG, "Removing bond WEIGHT has been failed. ${e.message}")
                            }
                        } else if (measurementType == ProgramMeasurementType.DIABETES.typeName) {
                            // unpair diabetes device
                            try {
                                KPLog.d(TAG, "Removing DIABETES Device from bonding")
                                // Unlike the two branches above, removeBond runs first here, so if
                                // it throws, no analytics event is recorded, RPMBluetoothManager
                                // and background reading are left untouched, and the flag is set
                                // back to true.
                                device?.javaClass?.getMethod("removeBond")?.invoke(device)
                                KPAnalytics.recordEvent(getString(R.string.analytics_device_unpaired, device?.name))
                                RPMState.setDiabetesPaired(false)
                                RPMBluetoothManager.unPairDiabetes()
                                RPMBluetoothUtil.toggleOneTouchBackgroundReading(false)
                            } catch (e: Exception) {
                                RPMState.setDiabetesPaired(true)
                                KPLog.e(TAG, "Removing bond DIABETES has been failed. ${e.message}")
                            }
                        } else {
                            KPLog.d(TAG, "encountered unknown path")
                        }
                    }
                }
            }
            // This check runs after any unbonding above, and only the screen now shown in the
            // container decides between the post-unenroll routing and a plain back.
            if (supportFragmentManager.findFragmentById(R.id.help_fragment_container) is SuccessfullyUnEnrolled) {
                // clear out dashboard notifications on successful unenroll
                setNotification()

                val programsObj = userViewModel.getPrograms()
                val pendingProgramsList = userViewModel.getPendingPrograms()
                if (!pendingProgramsList.isNullOrEmpty()) {
                    // With a pending program the stored last program is cleared before the task is
                    // restarted at enrollment welcome.
                    RPMState.clearLastProgram()
                    navigateToEnrollmentWelcome(allProgramsAreInactive = false)
                    KPLog.d(TAG, "Going back to WelcomeToProgramActivity with pending program")
                }
                else {
                    val activePrograms = programsObj?.programs
                        ?.filter {
                            it.current_status.status_id == Constants.PATIENT_CONSENT_STATUSID
                                    || it.current_status.status_id == Constants.DEVICE_ACCOUNT_SYNCED_STATUSID
                                    || it.current_status.status_id == Constants.INITIAL_DATA_UPLOADED_STATUSID
                        }

                    if (!activePrograms.isNullOrEmpty()) {
                        val program = (activePrograms as List<Program>).findMostRecentProgram()
                            ?: activePrograms.findMostRecentProgram()
                            ?: activePrograms.firstOrNull()
                        RPMState.setCurrentProgram(program ?: Program())
                        KPLog.d(TAG, "Current active program = $program")
                        supportFragmentManager.popBackStack() //go back to Help Fragment
                        supportFragmentManager.popBackStack() //go back to Unenroll Fragment
                    }
                    // Both lists must be non-null and empty; if either call returns null and there
                    // is no active program, neither branch pops and the screen stays as it is.
                    if(pendingProgramsList?.isEmpty() == true && activePrograms?.isEmpty() == true){
                        KPLog.d(TAG, "Pending and Active Programs are Empty")
                        supportFragmentManager.popBackStack() //go back to Help Fragment
                        supportFragmentManager.popBackStack() //go back to Unenroll Fragment
                    }
                }
            } else {
                KPLog.d(TAG, "onBackPressed")
                // Restores the Help title before the top fragment is popped, since deeper screens
                // may have changed or hidden the toolbar.
                setUpToolbar(getString(R.string.help))
                super.onBackPressed()
            }
        } else {
            KPLog.d(TAG, "onBackPressed")
            setUpToolbar(getString(R.string.help))
            super.onBackPressed()
        }
    }

    /*
    send user to EnrollmentWelcomeActivity
    */
    fun navigateToEnrollmentWelcome(allProgramsAreInactive: Boolean){
        // Finishing first keeps this activity from staying behind; FLAG_ACTIVITY_CLEAR_TASK also
        // removes every other activity in the task, so back cannot return to the help flow.
        finish()
        val mainIntent = Intent(RPMApplication.appContext, EnrollmentWelcomeActivity::class.java)

        if(allProgramsAreInactive) {
            // The extra is added only when true; callers passing false send no extra at all.
            mainIntent.putExtra("allProgramsAreInactive", true)
        }
        // start in a fresh task
        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(mainIntent)
    }
}
