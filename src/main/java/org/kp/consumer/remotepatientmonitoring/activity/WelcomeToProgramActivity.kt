/*
 * onCreate resolves the program id, makes that program current in RPMState and loads its
 * measurement types. It then sets the title and slide menu and wires the bottom bar before picking
 * the first fragment. The summary path also observes a one-year log book and pushes its
 * measurements into SharedViewModel, where the fragments read them. Fragments then steer the
 * toolbar, bars, switch buttons, drawer lock, alerts and spinner through the listener callbacks.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.device.ui.MeasurementClickListener
import com.belnovel.mobile.Session
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.entity.MeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.consumer.remotepatientmonitoring.fragment.BaseFragment
import org.kp.consumer.remotepatientmonitoring.fragment.DataFragment
import org.kp.consumer.remotepatientmonitoring.fragment.NoMeasurementsFragment
import org.kp.consumer.remotepatientmonitoring.fragment.SnapshotGraphFragment
import org.kp.consumer.remotepatientmonitoring.fragment.SummaryFragment
import org.kp.consumer.remotepatientmonitoring.util.Constants
import org.kp.consumer.remotepatientmonitoring.util.FragmentActivityListener
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.addYears
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.util.toMillis
import org.kp.consumer.remotepatientmonitoring.viewmodel.SharedViewModel
import java.util.Date

/**
 * The dashboard of the current program: the summary when the program has readings, else the
 * no-measurements screen, under a toolbar with the slide menu.
 */
class WelcomeToProgramActivity : BaseActivity(), FragmentActivityListener, IAlertListener {

    private val logTag = "WelcomeToProgramActivity"
    /**
     * Created on first use in onCreate, once the activity is attached, and kept for this instance.
     */
    private val userViewModel by lazy { Injection.createUserViewModel(this) }
    /**
     * The dialog shown last, from a failed log book load or from onShowAlert; each new dialog
     * replaces the reference.
     */
    var alertDialog: AlertDialog? = null
    @JvmField
    var programMeasurements: List<MeasurementType>? = null
    var isCancel = false

    class ProgramMeasurementHolder(@JvmField val activity: WelcomeToProgramActivity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_to_program)
        activateProgramsToolbarWithDrawableMenuNoButton()
        // openWelcomeToProgram writes the flag as "from_cancel", openWelcomeToProgramPriority as "is_cancel".
        isCancel = intent.getBooleanExtra(Constants.KEY_IS_CANCEL, intent.getBooleanExtra(Constants.KEY_IS_PRIORITY, false))
        /**
         * Without a program_id extra, the program that RPMState already holds is reopened.
         */
        val programID = intent.getIntExtra("program_id", RPMState.currentProgramID)
        /**
         * When no program has that id, RPMState keeps its current program, and the title and slide
         * menu below show that one.
         */
        userViewModel.getByProgramId(programID)?.let { RPMState.setCurrentProgram(it) }
        programMeasurements = userViewModel.getMeasurementsByProgramId(programID)
        KPLog.d(logTag, "Program $programID opened, isCancel=$isCancel")
        findViewById<TextView>(R.id.program_toolbar_title).text = RPMState.currentProgramName
        initSlideMenuWithUserAndProgram()
        // The bottom bar goes to the summary or to the readings (the weekly graphs, switched with the list).
        findViewById<View>(R.id.summary_tab).setOnClickListener(MeasurementClickListener(ProgramMeasurementHolder(this), RPMState.currentUser))
        /**
         * Each click builds a new fragment and replaces the container without a back stack entry.
         */
        findViewById<View>(R.id.readings_tab).setOnClickListener { replaceFragment(SnapshotGraphFragment(), "Snapshot", 0) }
        findViewById<View>(R.id.graphs_button).setOnClickListener { replaceFragment(SnapshotGraphFragment(), "Snapshot", 0) }
        findViewById<View>(R.id.list_button).setOnClickListener { replaceFragment(DataFragment(), "Data", 0) }
        /**
         * On recreation the fragment manager restores the fragment already in the container, so
         * none is chosen again.
         */
        if (savedInstanceState == null) {
            // Also false when the view model returns no list, because null compared with true is
            // false.
            if (isMeasurementDataAvailable()) {
                openProgramMeasurements(programMeasurements, RPMState.currentUser)
            } else {
                replaceFragment(NoMeasurementsFragment(), "No Measurement", 2389)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered on every start, so this activity becomes the Session listener again each time
        // it comes back to the foreground.
        Session.getInstance().setSessionListener(this)
    }

    /**
     * Readings exist once the current program has reached the initial data upload status.
     */
    fun isMeasurementDataAvailable(): Boolean =
        userViewModel.getIntialDataUploadProgramExist()?.any { it.id == RPMState.currentProgramID } == true

    fun openProgramMeasurements(measurements: List<MeasurementType>?, user: UserEnrollmentProgram) {
        KPLog.d(logTag, "Opening ${measurements?.size ?: 0} measurement types for ${user.firstName}")
        replaceFragment(SummaryFragment(), "Summary", 2390)
        // The summary, the history and the notes read the program's log book (one year) from here.
        val sharedViewModel = ViewModelProvider(this).get(SharedViewModel::class.java)
        // The range runs from one year before now up to now, in milliseconds. For example, opened
        // on the 10th, it starts on the 10th of that month a year earlier. Each call adds another
        // observer tied to this activity's lifecycle.
        userViewModel.loadLogBook(user, RPMState.currentProgramID, Date().addYears(-1).toMillis(), Date().toMillis()).observe(this) { resource ->
            if (resource is Resource.Success) {
                userViewModel.insertLogEntity(resource.data)
                // Setting value directly is allowed here because LiveData observers are called on
                // the main thread.
                sharedViewModel.measurements.value = resource.data.measurements
            } else if (resource is Resource.Failure) {
                // A null errorMessage falls back to the unkonwn_login_error string; any other
                // resource state is ignored.
                alertDialog = AlertDialog.Builder(this).setMessage(resource.errorMessage ?: getString(R.string.unkonwn_login_error))
                    .setPositiveButton(android.R.string.ok, null).show()
            }
        }
    }

    /**
     * No back stack entry is added, so Back does not return to the fragment this replaces; the tag
     * lets findFragmentByTag find it.
     */
    fun replaceFragment(fragment: Fragment, tag: String, code: Int) {
        KPLog.d(logTag, "Showing $tag ($code)")
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment, tag).commit()
    }

    /**
     * Unlike replaceFragment, this adds a back stack entry, so Back pops to the fragment shown
     * before.
     */
    fun displayFragment(fragment: BaseFragment) {
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment)
            .addToBackStack(null).commit()
    }

    /**
     * The pairing screen gets the current program id, the peripheral id with null sent as 0, and
     * the measurement type.
     */
    fun startPairing(peripheralId: Int?, measurementType: String) {
        val intent = Intent(this, PairingInstructionActivity::class.java)
        intent.putExtra("program_id", RPMState.currentProgramID)
        intent.putExtra("device_peripheral_id", peripheralId ?: 0)
        intent.putExtra("KEY_MEASUREMENT_TYPE", measurementType)
        startActivity(intent)
    }

    /**
     * GONE takes the toolbar out of the layout, unlike INVISIBLE, which keeps its space.
     */
    override fun hideToolbar() {
        findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
    }

    override fun showToolbar() {
        findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
    }

    override fun hideBottomBar() {
        findViewById<View>(R.id.bottom_bar).visibility = View.GONE
    }

    override fun displayBottomBar() {
        findViewById<View>(R.id.bottom_bar).visibility = View.VISIBLE
    }

    override fun hideSwitchFragmentButtons() {
        findViewById<ConstraintLayout>(R.id.change_frag_container).visibility = View.GONE
    }

    override fun displaySwitchFragmentButtons() {
        findViewById<ConstraintLayout>(R.id.change_frag_container).visibility = View.VISIBLE
    }

    override fun unlockDrawbaleMenu() {
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and ignores swipes until unlockDrawbaleMenu is
     * called.
     */
    override fun lockDrawbaleMenu() {
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    /**
     * The arguments are string resource ids; the built dialog is kept in alertDialog.
     */
    override fun onShowAlert(messageString: Int, positiveBtnString: Int, positiveBtnFnc: DialogInterface.OnClickListener, negativeBtnString: Int, negativeBtnFnc: DialogInterface.OnClickListener) {
        alertDialog = AlertDialog.Builder(this).setMessage(messageString)
            .setPositiveButton(positiveBtnString, positiveBtnFnc)
            .setNegativeButton(negativeBtnString, negativeBtnFnc).show()
    }

    override fun showLoadingSpinner() {
        showLoadingSpinner(this, logTag)
    }

    override fun dismissLoadSpinner() {
        dismissLoadingSpinner(logTag)
    }
}
