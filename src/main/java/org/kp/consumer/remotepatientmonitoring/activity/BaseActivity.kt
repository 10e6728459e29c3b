/*
 * Serves as the shared base for the app's screens, setting up toolbars and the navigation drawer
 * and reacting to readings from the Bluetooth SDK's session and background scanner. When a record
 * is submitted, the session calls back into this class, which stamps the last-sync time of every
 * active program of that measurement type, both in a preferences file and through the user view
 * model, and then rebuilds the reminder alarms. Every toolbar and drawer method looks views up
 * with findViewById, so subclasses must call them after their content view is set. They also store
 * the toolbar and drawer in fields that later click handlers read. Program choice and routing go
 * through the RPMState singleton: the current program is set first, and the welcome screen then
 * reads RPMState.currentProgramID when it is started.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.Gravity
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import app.device.ui.NavigationHomeClickListener
import com.google.android.material.navigation.NavigationView
import com.belnovel.mobile.Peripheral
import com.belnovel.mobile.Session
import com.belnovel.mobile.SessionListener
import com.belnovel.mobile.ble.BluetoothError
import com.belnovel.mobile.ble.BluetoothPeripheral
import com.belnovel.mobile.ble.PassiveBluetoothManager
import com.belnovel.mobile.record.Biometrics
import com.belnovel.mobile.record.Diabetes
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Weight
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref
import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity
import org.kp.consumer.remotepatientmonitoring.entity.MeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.Programs
import org.kp.consumer.remotepatientmonitoring.entity.findCurrentOrMostRecentProgram
import org.kp.consumer.remotepatientmonitoring.service.DailyNotificationService
import org.kp.consumer.remotepatientmonitoring.service.InitialDataNotificationService
import org.kp.consumer.remotepatientmonitoring.service.PendingNotificationService
import org.kp.consumer.remotepatientmonitoring.util.Constants
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMBluetoothUtil
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import org.kp.consumer.remotepatientmonitoring.util.SessionUtility
import org.kp.consumer.remotepatientmonitoring.util.formatToYYYYMMDDTHHMMSSSSSZ
import org.kp.consumer.remotepatientmonitoring.util.getUtcDate
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.util.toLocalTimeinMillis
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

/**
 * Subclasses get the session callbacks, the toolbar presets and the routing helpers.
 * ToolbarActions supplies onRightButtonClick, which subclasses can override to react to the title
 * button.
 */
abstract class BaseActivity : AppCompatActivity(), SessionListener, ToolbarActions {

    /**
     * Stays null until initToolbar or one of the drawer setup methods assigns it. Every later use
     * goes through a null-tolerant call, so a layout without R.id.toolbar just skips that styling.
     */
    private var toolbar: Toolbar? = null
    @JvmField var drawerLayout: DrawerLayout? = null

    /**
     * Holds at most one spinner dialog. showLoadingSpinner creates one only while this is null,
     * and dismissLoadingSpinner sets it back to null.
     */
    private var loadingSpinner: AlertDialog? = null
    /**
     * Open so that subclasses can replace it. The default only dismisses the dialog it is attached
     * to.
     */
    open val dialogCancel: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
    /**
     * Set to false by the pairing-cancel title button just before routeToNextScreen runs.
     */
    var shouldDisplayReadingInstruction = true
    /**
     * Set to false by the cancel-reading title button when the button text is the cancel string,
     * before routing away.
     */
    var shouldDataBeRead = true
    private var TAG = "BaseActivity"
    /**
     * Read once, when the activity instance is constructed. Its guid is the prefix of every
     * per-program key written to the preferences file below.
     */
    private val currentUser = RPMState.currentUser

    /**
     * Lazy, so the view model is created on first use, after the activity object exists, rather
     * than during construction.
     */
    private val userViewModel: UserViewModel by lazy { Injection.createUserViewModel(this) }

    /**
     * The "RPM_PREF" file is opened through the application context, so it does not hold on to
     * this activity. Its keys are the user guid followed by a program id, and each value is the
     * local time in millis of that program's last sync.
     */
    private val preferences: SharedPreferences by lazy {
        PreferenceHelper.customPrefs(RPMApplication.appContext, "RPM_PREF")
    }

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth. Every use below goes through
     * ?., so on such hardware those calls become no-ops or return false.
     */
    val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * Passed to RPMBluetoothUtil.toggleBluetoothBackgroundReading by switchBackgroundReading. Only
     * onSuccess changes state; the scan start, stop, failure and discovery callbacks just log.
     */
    val backgroundBluetoothListener = object : PassiveBluetoothManager.BluetoothListener {
        override fun onBackgroundScanStart(belnovelBluetoothPeripherals: MutableSet<out BluetoothPeripheral>) {
            KPLog.d(TAG, "Background : onBackgroundScanStart - Set Size: " + belnovelBluetoothPeripherals.size)
        }

        override fun onBackgroundScanStop() {
            KPLog.d(TAG, "Background : onBackgroundScanStop")
        }

        override fun onFail(belnovelBluetoothPeripheral: BluetoothPeripheral, belnovelBluetoothError: BluetoothError) {
            KPLog.d(TAG, "Background : onFail ->" + belnovelBluetoothError.message)
        }

        override fun onPeripheralDiscovered(belnovelBluetoothPeripheral: BluetoothPeripheral) {
            KPLog.d(TAG, "Background : onPeripheralDiscovered->  " + belnovelBluetoothPeripheral.peripheralType)
        }

        override fun onSuccess(belnovelBluetoothPeripheral: BluetoothPeripheral, records: List<Record>) {
            // Only the newest record of the batch is kept. The batch must be non-empty, because
            // last() throws NoSuchElementException on an empty list.
            Constants.latestFromDevice = records.last()

            // A Weight record stamps the weight timestamp. A Biometrics record can carry systolic,
            // spo2 or both, and each present value stamps its own timestamp, so a record with both
            // updates both. Any other record type only replaces latestFromDevice.
            if (Constants.latestFromDevice is Weight) {
                RPMState.setLastWeightReading(records.last().timestamp.toString())
            } else if (Constants.latestFromDevice is Biometrics) {
                val latestBPReading = Constants.latestFromDevice as Biometrics
                if (latestBPReading.systolic != null)
                    RPMState.setLastHypertensionReading(records.last().timestamp.toString())
                if (latestBPReading.spo2 != null)
                    RPMState.setLastSpO2Reading(records.last().timestamp.toString())
            }
            KPLog.d(TAG, "Background : onSuccess -> " + records.last().toString())
            // The analytics event name is formatted with the current program name.
            KPAnalytics.recordEvent(getString(R.string.analytics_passive_reading_synced, RPMState.currentProgramName))
            // Raised after every passive batch, whatever the record type.
            RPMState.newReadingTakenFlag(true)
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation of any subclass, so RPMState always holds the language of the
        // device's current default locale.
        val locale = Locale.getDefault()
        RPMState.setLocale(locale.language)
    }

    /**
     * Only the two location request codes are handled, and every other request code is ignored
     * here. Any single granted entry counts as a grant: results [DENIED, GRANTED] log the granted
     * event. An empty result array, which the platform returns when the request is interrupted,
     * falls into the denied branch.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            Constants.LOCATION_PERMISSION_RESULT_CODE, Constants.BACKGROUND_LOCATION_PERMISSION_RESULT_CODE
            -> if (grantResults.isNotEmpty() && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                KPAnalytics.recordEvent(getString(R.string.analytics_permission_granted, requestCode))
                KPLog.d(TAG, "Permission has been granted by user")
            } else {
                KPAnalytics.recordEvent(getString(R.string.analytics_permission_denied, requestCode))
                KPLog.d(TAG, "Permission has been denied by user")
            }
        }
    }

    /**
     * A null list and an empty list both count as having no pending programs.
     */
    private fun hasPendingPrograms(): Boolean {
        val pendingPrograms = userViewModel.getPendingPrograms()
        return !pendingPrograms.isNullOrEmpty()
    }

    /**
     * Evaluated again on every read, so each access queries the view model. The slide menu reads
     * it twice.
     */
    private val hasPatientConsent: Boolean
        get() {
            val patientConsent = userViewModel.getPatientConsent()
            return !patientConsent.isNullOrEmpty()
        }

    // True when a paired registration of this measurement has no bonded Bluetooth device
    private fun isMeasurementDevicePaired(deviceRegistrations: List<DeviceEntity>, measurementTypeName: String): Boolean {
        // Each bonded device name is tried against the registration's deviceName used as a regular
        // expression, and the whole name must match. For example, the pattern "Scale.*" matches a
        // bonded device named "Scale 200". Regex characters in a stored name act as pattern
        // syntax, and malformed syntax throws PatternSyntaxException.
        for (deviceRegistration in deviceRegistrations) {
            val isDeviceBonded = bluetoothAdapter?.bondedDevices?.any {
                it.name?.let { name -> Regex(deviceRegistration.deviceName).matches(name) } ?: false
            } ?: continue
            // Returns on the first registration that both names this measurement and matches no
            // bonded device. A matched registration does not stop the loop.
            if (!isDeviceBonded && measurementTypeName == deviceRegistration.measurementName) {
                return true
            }
        }
        return false
    }

    /**
     * Called by the session after a record uploads. Whether the record already exists is looked up
     * once, and that answer gates both the alarm rebuild and the diabetes branch. The Biometrics
     * and Weight branches stamp sync times even for records that already exist.
     */
    override fun didSubmitRecord(record: Record) {
        KPLog.d(TAG, "Record uploaded successfully : Record " + record)
        KPLog.d(TAG, "Session->QueueRecords Size: " + Session.getInstance()?.queuedRecords?.size)

        val isRecordExist = userViewModel.isRecordExist(record)
        if (!isRecordExist) {
            // New records only: rebuilding the alarms recomputes which reminder notifications stay
            // armed now that data has arrived.
            setNotification()
            KPLog.d(TAG,"didSubmitRecord -> Initialize New Alarm for 3002")
        }

        when (record) {
            is Diabetes ->
                if (!isRecordExist) {

                    // For each active diabetes program, the local millis are stored under guid
                    // plus program id, and the view model gets the same moment as a UTC timestamp
                    // string tagged with the measurement type name. A null program list skips the
                    // loop.
                    userViewModel.getActiveProgramsByMeasurementType(ProgramMeasurementType.DIABETES.typeName)?.forEach {
                        PreferenceHelper.set(preferences, currentUser.guid + it.id, toLocalTimeinMillis(Date()))
                        userViewModel.updateProgramLastSyncTime(it.id, (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ(), ProgramMeasurementType.DIABETES.typeName)
                        KPLog.d(TAG,"didSubmitRecord-> Diabetes -> updateProgramLastSyncTime ->  Program ID -> " + it.id + " lastSyncTime " + (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ())
                    }
                    // Only this branch posts the background-sync notification in didSubmitRecord,
                    // and only while no activity is in the foreground.
                    val isOnForeground = RPMState.isActivityOnForeground()
                    KPLog.d(TAG,"isAppInBackground -> isOnForeground " + isOnForeground)
                    if (!isOnForeground)
                        RPMUtilFunctions.displayReadingInBKNotification(RPMApplication.appContext, getString(R.string.BackgroundSyncSuccess))
                }
            is Biometrics -> {
                // A systolic value maps to hypertension programs and an spo2 value to SpO2
                // programs. A record carrying both stamps both sets of programs.
                if (record.systolic != null) {
                    userViewModel.getActiveProgramsByMeasurementType(ProgramMeasurementType.HYPERTENSION.typeName)?.forEach {
                        PreferenceHelper.set(preferences, currentUser.guid + it.id, toLocalTimeinMillis(Date()))
                        userViewModel.updateProgramLastSyncTime(it.id, (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ(), ProgramMeasurementType.HYPERTENSION.typeName)
                        KPLog.d(TAG,"didSubmitRecord-> Biometrics -> updateProgramLastSyncTime ->  Program ID -> " + it.id + " lastSyncTime " + (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ())
                    }
                }
                if (record.spo2 != null) {
                    userViewModel.getActiveProgramsByMeasurementType(ProgramMeasurementType.SP02.typeName)?.forEach {
                        PreferenceHelper.set(preferences, currentUser.guid + it.id, toLocalTimeinMillis(Date()))
                        userViewModel.updateProgramLastSyncTime(it.id, (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ(), ProgramMeasurementType.SP02.typeName)
                        KPLog.d(TAG,"didSubmitRecord-> Biometrics -> updateProgramLastSyncTime ->  Program ID -> " + it.id + " lastSyncTime " + (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ())
                    }
                }
            }
            is Weight -> {
                // Weight records stamp every active weight program, with no check for an existing
                // record.
                userViewModel.getActiveProgramsByMeasurementType(ProgramMeasurementType.WEIGHT.typeName)?.forEach {
                    PreferenceHelper.set(preferences, currentUser.guid + it.id, toLocalTimeinMillis(Date()))
                    userViewModel.updateProgramLastSyncTime(it.id, (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ(), ProgramMeasurementType.WEIGHT.typeName)
                    KPLog.d(TAG,"didSubmitRecord-> Weight -> updateProgramLastSyncTime ->  Program ID -> " + it.id + " lastSyncTime " + (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ())
                }
            }
        }
    }

    /**
     * The failure is only logged. The user is told only when the app is in the background, and
     * nothing is resubmitted here.
     */
    override fun didFailToSubmitRecord(record: Record, error: Error) {
        KPLog.d(TAG,"didFailToSubmitRecord -> Record : " + record + " and error : " + error)

        val isOnForeground = RPMState.isActivityOnForeground()
        KPLog.d("isAppInBackground","isOnForeground " + isOnForeground)
        if (!isOnForeground)
            RPMUtilFunctions.displayReadingInBKNotification(RPMApplication.appContext, getString(R.string.BackgroundSyncFailure))
    }

    /**
     * Does nothing when the device has no Bluetooth adapter.
     */
    fun enableBluetooth() {
        bluetoothAdapter?.enable()
    }

    /**
     * Does nothing when the device has no Bluetooth adapter.
     */
    fun disableBluetooth() {
        bluetoothAdapter?.disable()
    }

    /**
     * Reports false when there is no adapter, so callers cannot tell missing hardware apart from a
     * radio that is switched off.
     */
    fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter?.isEnabled ?: false
    }

    /**
     * Base step for most toolbar presets: makes R.id.toolbar the action bar and shows a home-up
     * arrow tinted white. Presets that add a drawer toggle or their own navigation listener
     * replace the back listener set here.
     */
    fun initToolbar() {
        var padding: Int
        toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar?.navigationIcon?.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
        toolbar?.setNavigationOnClickListener {
            // super inside this lambda calls the superclass onBackPressed directly, so an
            // onBackPressed override in a subclass is not run by the arrow.
            super.onBackPressed()
        }
        // The 50dp right padding goes on the logo image when the toolbar has one. Otherwise it
        // goes on the title text, which is searched for across the whole activity rather than only
        // inside the toolbar.
        val titleToolbar = toolbar?.findViewById<ImageView>(R.id.logo_toolbar)
        if (titleToolbar != null) {
            padding = dpToPx(50)
            titleToolbar.setPadding(0, 0, padding, 0)
        } else {
            val titleToolbar = findViewById<TextView>(R.id.toolbar_title_text)
            if (titleToolbar != null) {
                padding = dpToPx(50)
                titleToolbar.setPadding(0, 0, padding, 0)
            }
        }
    }

    /**
     * Uses the system display density rather than the activity's resources, and toInt truncates.
     * At density 2.75, 50dp gives 137.5, which becomes 137 px.
     */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    /**
     * Skips initToolbar, so there is no up arrow and no navigation listener. The layout must
     * contain hb_menu_icon, because the non-null lookup throws when the view is missing.
     */
    fun activateProgramsToolbarWithDrawableMenuNoButton() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        drawerLayout = findViewById(R.id.drawer_layout)
        findViewById<ImageView>(R.id.hb_menu_icon).setOnClickListener {
            drawerLayout?.openDrawer(Gravity.START)
        }
        // Unlocked, so the drawer also opens by swiping from the start edge.
        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    /**
     * Like the preset above, but the null check on hb_menu_icon tolerates layouts without that
     * view.
     */
    fun drawableMenuNoButtonNoSwipe() {
        val titleDrawer: ImageView?
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        drawerLayout = findViewById(R.id.drawer_layout)
        titleDrawer = findViewById(R.id.hb_menu_icon)
        titleDrawer?.setOnClickListener {
            KPLog.d(TAG,"Opening Drawer")
            drawerLayout?.openDrawer(Gravity.START)
        }
        // LOCKED_CLOSED blocks swipe gestures. openDrawer called from the icon still opens the
        // drawer, because a lock mode does not stop opening it from code.
        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    fun activateToolbarWithDrawableMenuNoButton() {
        initToolbar()
        drawerLayout = findViewById(R.id.drawer_layout)
        // Built after initToolbar so the toolbar already exists and is the action bar. Passing the
        // toolbar makes the toggle own its navigation click, replacing the back listener from
        // initToolbar.
        val toggle = ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        drawerLayout?.addDrawerListener(toggle)
        // Matches the hamburger icon to the drawer's current open or closed state.
        toggle.syncState()
        val titleToolbar = toolbar?.findViewById<TextView>(R.id.title_toolbar)
        // INVISIBLE keeps the title's space in the layout, unlike GONE.
        titleToolbar?.visibility = View.INVISIBLE
    }

    /**
     * The given text becomes a tappable title button, and a tap always runs routeToNextScreen. The
     * content description is copied from the text so that accessibility services read the button
     * label.
     */
    fun activateToolbarDrawableWithButton(titleString: String) {
        initToolbar()
        drawerLayout = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        drawerLayout?.addDrawerListener(toggle)
        toggle.syncState()
        val titleToolbar = toolbar?.findViewById<TextView>(R.id.title_toolbar)
        titleToolbar?.text = titleString
        titleToolbar?.visibility = View.VISIBLE
        titleToolbar?.contentDescription = titleToolbar?.text.toString()
        titleToolbar?.setOnClickListener {
            KPLog.d(TAG,"Click Cancel/Done Button from top right.")
            routeToNextScreen()
        }
    }

    fun activateToolbarDrawableWithCancelReading(titleString: String) {
        initToolbar()
        drawerLayout = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        drawerLayout?.addDrawerListener(toggle)
        toggle.syncState()
        val titleToolbar = toolbar?.findViewById<TextView>(R.id.title_toolbar)
        titleToolbar?.text = titleString
        titleToolbar?.visibility = View.VISIBLE
        titleToolbar?.contentDescription = titleToolbar?.text.toString()
        titleToolbar?.setOnClickListener {
            KPLog.d(TAG,"Click Done Button from top right.")
            // The text is compared with the localized cancel string when the button is tapped. Any
            // other text, such as a done label, only reports DONE and leaves navigation to the
            // onRightButtonClick override.
            if(titleString == getString(R.string.cancel)) {
               onRightButtonClick(RightButton.CANCEL)
                // Cleared before routing so that the flag is already false by the time the next
                // screen is started.
                shouldDataBeRead = false
                routeToNextScreen()
            }else
                onRightButtonClick(RightButton.DONE)
        }
    }

    /**
     * Returns the toolbar, or null when the layout has none, so that callers can customize it
     * further.
     */
    fun activateToolbarNoButton(): Toolbar? {
        initToolbar()
        val titleToolbar = toolbar?.findViewById<TextView>(R.id.title_toolbar)
        titleToolbar?.visibility = View.INVISIBLE
        return toolbar
    }

    fun activateToolbarWithButtonWithoutCancel(): Toolbar? {
        initToolbar()
        val titleToolbar = toolbar?.findViewById<TextView>(R.id.title_toolbar)
        // GONE, unlike the INVISIBLE title above, frees the title's space.
        titleToolbar?.visibility = View.GONE
        // Replaces the back listener from initToolbar: the arrow finishes only this activity, and
        // a subclass override of onBackPressed is not run.
        toolbar?.setNavigationOnClickListener {
            finish()
        }

        return toolbar
    }


    /**
     * The title keeps whatever text the layout gives it. A tap clears
     * shouldDisplayReadingInstruction and then routes to the next screen.
     */
    fun activateToolbarWithButtonCancelPairing(): Toolbar? {
        initToolbar()
        val titleToolbar = toolbar?.findViewById<TextView>(R.id.title_toolbar)
        titleToolbar?.visibility = View.VISIBLE
        titleToolbar?.contentDescription = titleToolbar?.text.toString()
        titleToolbar?.setOnClickListener {
            KPLog.d(TAG,"Pairing - Click Cancel/Done Button from top right.")
            shouldDisplayReadingInstruction = false
            routeToNextScreen()
        }
        return toolbar
    }


    /**
     * Shows the hamburger icon and the sub-navigation container and hides the home-up arrow. The
     * layout must contain both views, because the non-null lookups throw when they are missing.
     */
    fun setActionBarWithHBMenuWithSubNav() {
        findViewById<ImageView>(R.id.hb_menu_icon).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.change_frag_container).visibility = View.VISIBLE
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
    }

    /**
     * Same as the preset above, except that the sub-navigation container is removed from the
     * layout.
     */
    fun setActionBarWithHBMenuWithNoSubNav() {
        findViewById<ImageView>(R.id.hb_menu_icon).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.change_frag_container).visibility = View.GONE
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
    }

    /**
     * Opposite of the hamburger presets: both views are hidden and the up arrow is shown again.
     */
    fun hideSlideMenuAndDisplayBackButton() {
        findViewById<ImageView>(R.id.hb_menu_icon).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.change_frag_container).visibility = View.GONE
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }


    /**
     * Fills the navigation header from the current user, program and consent data.
     * getHeaderView(0) requires the NavigationView to have a header. Visibility is computed once
     * per call, so a change in the data shows up only when this method runs again.
     */
    fun initSlideMenuWithUserAndProgram() {
        val headerView = findViewById<NavigationView>(R.id.nav_view)
                .getHeaderView(0)

        val signOut = headerView.findViewById<TextView>(R.id.sign_out_hamburger)
        val userNameHamburger = headerView.findViewById<TextView>(R.id.user_name_hb)
        val enrollNow = headerView.findViewById<ConstraintLayout>(R.id.enroll_now)
        val enrollNowText = headerView.findViewById<TextView>(R.id.hb_enroll_text)
        val programNameHamburger = headerView.findViewById<TextView>(R.id.program_name_hb)
        // Read straight from RPMState rather than from the currentUser field, so the user current
        // at this call is shown.
        val displayName = RPMState.currentUser.firstName + " " + RPMState.currentUser.lastName
        val manageDevicesText = headerView.findViewById<TextView>(R.id.manage_devices)
        val manageDevicesIcon = headerView.findViewById<ImageView>(R.id.manage_devices_icon)
        val settingsText = headerView.findViewById<TextView>(R.id.settings)
        val homeText = headerView.findViewById<TextView>(R.id.home)
        val homeIcon = headerView.findViewById<ImageView>(R.id.home_icon)
        val switchProgramsText = headerView.findViewById<TextView>(R.id.switch_programs)
        val switchProgramsIcon = headerView.findViewById<ImageView>(R.id.switch_programs_icon)
        val switchProgramsChevron = headerView.findViewById<ImageView>(R.id.switch_programs_chevron)
        val programListLayout = headerView.findViewById<LinearLayout>(R.id.ll_programList_layout)
        val help = headerView.findViewById<TextView>(R.id.help)
        userNameHamburger.text = displayName
        programNameHamburger.text = RPMState.currentProgramName
        SessionUtility.singOutUtil(this, signOut)

        // The enroll row appears only when pending programs exist. Its text joins the
        // pending-invitation string with an inline font-colored "enroll now" span that fromHtml
        // turns into styling.
        if (hasPendingPrograms()) {
            enrollNow.visibility = View.VISIBLE
            enrollNowText.text = fromHtml(resources.getString(R.string.pending_invitation) + "<font color='#006ba6'>" + resources.getString(R.string.enroll_now) + "</font>")
            enrollNow.setOnClickListener {
                drawerLayout?.closeDrawer(Gravity.START)
                startActivity(Intent(this, EnrollmentWelcomeActivity::class.java))
            }
        } else {
            enrollNow.visibility = View.GONE
        }

        // The listener is attached even when the row is hidden below; a GONE view cannot be
        // tapped.
        manageDevicesText.setOnClickListener {
            drawerLayout?.closeDrawer(Gravity.START)
            startActivity(Intent(this, ManageDevicesActivity::class.java))
        }

        if (hasPatientConsent) {
            manageDevicesText.visibility = View.VISIBLE
            manageDevicesIcon.visibility = View.VISIBLE
        } else {
            manageDevicesText.visibility = View.GONE
            manageDevicesIcon.visibility = View.GONE
        }

        settingsText.setOnClickListener {
            drawerLayout?.closeDrawer(Gravity.START)
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Display Switch Programs only when there is consent for more than one program
        val listOfMemberConsentActivePrograms = userViewModel.getPatientConsent()
        // A list of exactly one program hides the whole switcher, including the list container.
        if (listOfMemberConsentActivePrograms != null && listOfMemberConsentActivePrograms.size > 1) {
            switchProgramsText.visibility = View.VISIBLE
            switchProgramsIcon.visibility = View.VISIBLE
            switchProgramsChevron.visibility = View.VISIBLE
            switchProgramsChevron.setImageResource(R.drawable.down_chevron)
            // A mutable box captured by all three listeners, so a tap on the text, icon or chevron
            // flips the same state. It starts closed, and each call to this method creates a fresh
            // box, closed again. Example: tapping the text opens the list, and then tapping the
            // chevron closes it.
            val isProgramListToggleState = Ref.BooleanRef()
            isProgramListToggleState.element = false
            switchProgramsText.setOnClickListener {
                isProgramListToggleState.element = !isProgramListToggleState.element
                dynamicallyPopulateProgramsToSwitchTo(isProgramListToggleState.element, switchProgramsChevron, programListLayout, listOfMemberConsentActivePrograms)
            }
            switchProgramsIcon.setOnClickListener {
                isProgramListToggleState.element = !isProgramListToggleState.element
                dynamicallyPopulateProgramsToSwitchTo(isProgramListToggleState.element, switchProgramsChevron, programListLayout, listOfMemberConsentActivePrograms)
            }
            switchProgramsChevron.setOnClickListener {
                isProgramListToggleState.element = !isProgramListToggleState.element
                dynamicallyPopulateProgramsToSwitchTo(isProgramListToggleState.element, switchProgramsChevron, programListLayout, listOfMemberConsentActivePrograms)
            }
        } else {
            switchProgramsText.visibility = View.GONE
            switchProgramsIcon.visibility = View.GONE
            switchProgramsChevron.visibility = View.GONE
            programListLayout.visibility = View.GONE
        }
        // Display the program name only when there is an active program
        val listOfActivePrograms = userViewModel.getActivePrograms()
        // Null and empty lists both hide the program name.
        if (listOfActivePrograms != null && listOfActivePrograms.isNotEmpty()) {
            programNameHamburger.visibility = View.VISIBLE
        } else {
            programNameHamburger.visibility = View.GONE
        }

        // Display Home link only when there is member consent
        if (hasPatientConsent) {
            homeIcon.visibility = View.VISIBLE
            homeText.visibility = View.VISIBLE
        } else {
            homeIcon.visibility = View.GONE
            homeText.visibility = View.GONE
        }
        // Attached even when the home row is hidden.
        homeText.setOnClickListener(NavigationHomeClickListener(this))

        help.setOnClickListener {
            KPLog.d(TAG,"Closing Drawer")
            drawerLayout?.closeDrawer(Gravity.START)
            val intent = Intent(this, HelpActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Opening appends one row per program and does not clear the list first. The alternating
     * toggle from initSlideMenu is therefore what keeps rows from being added twice. Closing
     * removes every row. A null program list adds no rows, but the chevron still flips.
     */
    fun dynamicallyPopulateProgramsToSwitchTo(isOpen: Boolean, chevron: ImageView, programListLayout: LinearLayout, programs: List<Program>?) {
        when (isOpen) {
            true -> {
                KPLog.d(TAG, "Opening Switch Program")
                chevron.setImageResource(R.drawable.up_chevron)
                programs?.forEach { program ->
                    val programView = CheckedTextView(this)
                    val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    // The margins are raw pixels, not dp, so their visual size varies with the
                    // screen density.
                    params.setMargins(0, 35, 0, 35)
                    programView.layoutParams = params
                    programView.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    programView.text = program.program_name + "  "
                    // The accessibility label is the bare program name, without the two spaces
                    // appended to the visible text.
                    programView.contentDescription = program.program_name
                    programView.textSize = 18f
                    programView.setTextColor(ContextCompat.getColor(this, R.color.hamburger_text_color))
                    // Only the program whose id matches RPMState.currentProgramID is bold and
                    // shows the blue check mark.
                    if (RPMState.currentProgramID == program.id) {
                        programView.isChecked = true
                        programView.typeface = Typeface.DEFAULT_BOLD
                        programView.setCheckMarkDrawable(R.drawable.blue_checkmark)
                    } else {
                        programView.isChecked = false
                        programView.typeface = Typeface.DEFAULT
                    }
                    programView.setOnClickListener {
                        // The program is stored in RPMState before the welcome screen starts,
                        // because openWelcomeToProgram reads the current program id from there.
                        RPMState.setCurrentProgram(program)
                        openWelcomeToProgram()
                    }
                    programListLayout.addView(programView)
                }
            }
            false -> {
                KPLog.d(TAG, "Closing Switch Program")
                chevron.setImageResource(R.drawable.down_chevron)
                programListLayout.removeAllViews()
            }
        }
    }

    /**
     * Returns the first fragment, in the fragment manager's order, that reports isVisible, or null
     * when there is none.
     */
    fun getVisibleFragment(): Fragment? {
        val fragmentManager = supportFragmentManager
        val fragments = fragmentManager.fragments
        for (fragment in fragments) {
            if (fragment != null && fragment.isVisible) {
                return fragment
            }
        }
        return null
    }

    //Open welcome screen for an Active membership with highest priority program
    fun openActiveProgramWelcome() {
        // Display active programs only when there is member consent
        if (hasPatientConsent) {
            // Does nothing, with no navigation and no state change, when there is no consent or no
            // active program. routeToNextScreen can therefore leave the user on the current
            // screen.
            val activePrograms = userViewModel.getActivePrograms()
            if (activePrograms != null && activePrograms.isNotEmpty()) {
                // get the current/latest or highest priority program
                var highestPriorityProgram = activePrograms.findCurrentOrMostRecentProgram(RPMState.currentProgramID)
                // Falls back to the first active program when the lookup finds none. Program() is
                // only a last default for a null result.
                if (highestPriorityProgram == null) {
                    highestPriorityProgram = activePrograms.firstOrNull()
                }
                RPMState.setCurrentProgram((highestPriorityProgram ?: Program()))
                openWelcomeToProgramPriority()
            }
        }
    }

    fun showLoadingSpinner(context: Context, tag: String) {
        // The builder is created on every call, even when no dialog is then shown.
        val builder = AlertDialog.Builder(context, R.style.loading_spinner)
        // A second call while a spinner exists is refused and logged, so only one dialog is shown
        // at a time. A finishing activity never gets a new dialog.
        if (loadingSpinner == null && !isFinishing) {
            KPLog.d(tag,"Show loading spinner")
            val spinner = View.inflate(context, R.layout.view_loading_spinner, null)
            builder.setView(spinner)
            // Not cancelable, so the back key and outside taps cannot close the dialog. Only
            // dismissLoadingSpinner removes it.
            builder.setCancelable(false)
            loadingSpinner = builder.create()
            loadingSpinner?.show()
        } else {
            KPLog.d(tag, "Cannot show loading spinner: Alert=" + loadingSpinner + "; isFinishing=" + isFinishing)
        }
    }

    /**
     * When the activity is finishing, nothing is dismissed and the field stays set.
     */
    fun dismissLoadingSpinner(tag: String, debounce: Long = 0) {
        if (loadingSpinner != null && !isFinishing) {
            KPLog.d(tag,"Dismiss loading spinner")
            Timer().cancel()
            // A debounce is in milliseconds. For example, 500 closes the dialog about half a
            // second later on the Timer's own thread, and Dialog.dismiss posts itself to the
            // dialog's handler when called off the main thread. Until the timer fires,
            // loadingSpinner stays non-null, so showLoadingSpinner refuses new spinners during
            // that window.
            if (debounce > 0) {
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        loadingSpinner?.dismiss()
                        loadingSpinner = null
                    }
                }, debounce)
            } else {
                loadingSpinner?.dismiss()
                loadingSpinner = null
            }
        } else {
            KPLog.d(tag, "Cannot dismiss loading spinner: Alert=" + loadingSpinner + "; isFinishing=" + isFinishing)
        }
    }

    /**
     * The default implementation only logs. The cancel-reading title button reports through this
     * method, so subclasses override it to act on CANCEL or DONE.
     */
    override fun onRightButtonClick(whichButton: RightButton) {
        KPLog.d(TAG,"onRightButtonClick : " + whichButton)
    }

    /**
     * FROM_HTML_MODE_LEGACY on API 24 and above matches the single-argument form used on older
     * versions, which is deprecated there.
     */
    fun fromHtml(html: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(html)
        }
    }

    /**
     * Sends the id of the program already set in RPMState. NEW_TASK together with CLEAR_TASK
     * removes every activity in the task, including this one, so back cannot return to it.
     */
    fun openWelcomeToProgram(isCancel: Boolean = false) {
        val programID = RPMState.currentProgramID
        val i = Intent(this, WelcomeToProgramActivity::class.java)
        i.putExtra("program_id", programID)
        i.putExtra("from_cancel", isCancel)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(i)
    }

    /**
     * Auto-registers devices that can be read without pairing. Only programs that are active, or
     * whose status id is the patient-consent id, are examined. A measurement type qualifies only
     * when it lists exactly one peripheral id and that id can be read without pairing. For
     * example, ids [A] qualify, while [A, B] are skipped even if both could be read.
     */
    fun insertDevicesWhichDontRequirePairing(rpmPreferences: Programs) {

        val existentialDevices: List<Program> = rpmPreferences.programs.filter {
            (it.current_status.status == "active") || (it.current_status.status_id == Constants.PATIENT_CONSENT_STATUSID)
        }

        for (device in existentialDevices) {
            device.measurement_types?.forEach { measurementType ->
                val peripheralIds = RPMBluetoothUtil.getListofPeripheralIds(measurementType)
                if (peripheralIds.size == 1 && RPMBluetoothUtil.canBeReadWithoutPairing(peripheralIds)) {
                    val peripheral = BluetoothPeripheral.getPeripheralForID(
                        peripheralIds[0]
                    )
                    // "device_not_found" is the device name the view model returns when nothing is
                    // stored for the peripheral id. Only then is a device inserted, so repeated
                    // calls do not insert it twice. A peripheral lookup that returns null is
                    // looked up with id 0.
                    if (userViewModel.getDeviceByPeripheralID(
                            peripheral?.getPeripheralID() ?: 0
                        )
                            .deviceName == "device_not_found"
                    ) {
                        // The background flag is chosen by comparing the peripheral type with the
                        // Belnovel type names. Blood pressure, weight scale and pulse oximeter each
                        // set their own flag.
                        val peripheralType = peripheral?.getPeripheralType()
                        if (peripheralType == Peripheral.PeripheralType.BloodPressure.getName()) {
                            RPMState.setHypertensionBackground(true)
                        } else if (peripheralType == Peripheral.PeripheralType.WeightScale.getName()) {
                            RPMState.setWeightBackground(true)
                        } else if (peripheralType == Peripheral.PeripheralType.PulseOximeter!!.getName()) {
                            RPMState.setSpO2Background(true)
                        }
                        // The entity carries the peripheral's broadcast name (empty when null),
                        // its id, the measurement type mapped from the peripheral type and the
                        // program id. The program id is passed again as the second argument.
                        userViewModel.insertDevice(
                            DeviceEntity(
                                0,
                                "",
                                true,
                                peripheral.broadcastingName ?: "",
                                peripheral.peripheralID,
                                ProgramMeasurementType.getTypeFromPeripheralType(peripheral.getPeripheralType() ?: "").typeName,
                                device.id.toString()
                            ),
                            device.id.toString() ?: ""
                        )
                    }
                }
            }
        }
    }

    /**
     * WEIGHT, DIABETES and HYPERTENSION all need their RPMState paired flag, and none of their
     * paired registrations may fail to match a bonded device. SP02 ignores both checks and depends
     * only on whether its peripheral ids can be read without pairing. Any other name returns
     * false. Example: the weight flag is true, but the stored weight scale is no longer bonded to
     * the phone, so the result is false.
     */
    fun isCurrentMeasurementTypePaired(name: String): Boolean {
        var isBPRegistered = false
        // Only paired devices are checked
        val deviceList = userViewModel.getDevices().filter { it.paired }
        val measurementType = ProgramMeasurementType.getType(name)
        when (measurementType) {
            ProgramMeasurementType.WEIGHT -> {
                isBPRegistered = RPMState.isWeightPaired()
                if (!isBPRegistered || isMeasurementDevicePaired(deviceList, name))
                    return false
            }
            ProgramMeasurementType.DIABETES -> {
                isBPRegistered = RPMState.isDiabetesPaired()
                if (!isBPRegistered || isMeasurementDevicePaired(deviceList, name))
                    return false
            }
            ProgramMeasurementType.HYPERTENSION -> {
                isBPRegistered = RPMState.isHypertensionPaired()
                if (!isBPRegistered || isMeasurementDevicePaired(deviceList, name))
                    return false
            }
            ProgramMeasurementType.SP02 -> {
                // The peripheral ids come from the current program's measurement type with this
                // name. When the program or type is missing, an empty MeasurementType() is tested
                // instead.
                val typeEntity = userViewModel.getByProgramId(RPMState.currentProgramID)?.measurement_types?.firstOrNull { it.name == name }
                return if (typeEntity != null) {
                    val listOfDeviceIds = RPMBluetoothUtil.getListofPeripheralIds(typeEntity)
                    RPMBluetoothUtil.canBeReadWithoutPairing(listOfDeviceIds)
                } else {
                    val typeEntity = MeasurementType()
                    val listOfDeviceIds = RPMBluetoothUtil.getListofPeripheralIds(typeEntity)
                    RPMBluetoothUtil.canBeReadWithoutPairing(listOfDeviceIds)
                }
            }
            else -> return false
        }

        return true
    }

    /**
     * Every measurement type of the current program must pass isCurrentMeasurementTypePaired. For
     * example, types [weight, SpO2] giving [true, false] return false. A program with no
     * measurement types returns true, and a current program id missing from the stored programs
     * returns false.
     */
    fun isAllMeasurementTypePaired(): Boolean {
        val currentProgramId = RPMState.currentProgramID
        val isListAvailable = arrayListOf<Boolean>()
        val list = userViewModel.getPrograms()?.programs?.find {
            it.id == currentProgramId
        }
        if (list != null) {
            list.measurement_types.forEach {
                isListAvailable.add(isCurrentMeasurementTypePaired(it.name))
            }
            if (isListAvailable.isNotEmpty()) {
                isListAvailable.forEach {
                    if (!it)
                        return false
                }
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Does nothing when no device is stored for the type. Hypertension, weight and SpO2 use the
     * stored peripheral id with the shared background listener above. Diabetes uses a separate
     * toggle that takes no device id.
     */
    fun switchBackgroundReading(onOff: Boolean, measurementType: ProgramMeasurementType) {
        val device = userViewModel.getDeviceByMeasurementType(measurementType.typeName)
        device?.let {
            val id = it.peripheralID
            when (measurementType) {
                ProgramMeasurementType.HYPERTENSION,
                ProgramMeasurementType.WEIGHT,
                ProgramMeasurementType.SP02
                -> RPMBluetoothUtil.toggleBluetoothBackgroundReading(backgroundBluetoothListener, onOff, id)
                ProgramMeasurementType.DIABETES -> RPMBluetoothUtil.toggleOneTouchBackgroundReading(onOff)
                else -> KPLog.d(TAG,"Unknown MeasurementType")
            }
        }
    }

    /**
     * Rebuilds three alarms, each identified by its request code. Code 3000 is cancelled, and its
     * service stopped, only when the pending-program list is non-null and empty; a null list
     * leaves it alone. Code 3001 is cancelled whenever the consent or account-sync list is null or
     * empty.
     */
    fun setNotification() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        userViewModel.getPendingPrograms()?.let {
            if (it.isEmpty()) {
                RPMUtilFunctions.cancelNotification(alarmManager, this, 3000)
                stopService(Intent(this, PendingNotificationService::class.java))
            }
        }

        if (userViewModel.getPatientConsentOrDeviceAccountSync().isNullOrEmpty()) {
            RPMUtilFunctions.cancelNotification(alarmManager, this, 3001)
            stopService(Intent(this, InitialDataNotificationService::class.java))
        }

        val listOfSyncingPrograms = userViewModel.getIntialDataUploadProgramExist() ?: emptyList()

        val listOfActivePrograms = ArrayList<MeasurementType>()

        for (program in listOfSyncingPrograms) {
            val measurementList = program.measurement_types
            listOfActivePrograms.addAll(measurementList)
        }

        // Display names are collected across all syncing programs, and distinct() removes repeats.
        // For example, two programs that both measure weight give that display name once.
        val measurementName = (listOfActivePrograms.map { it.display_name }).distinct()

        RPMUtilFunctions.appendProgramNames(measurementName)
        // Always cancelled before being re-armed, so repeated calls leave a single 3002 alarm.
        // With no syncing programs it stays cancelled and the daily service is stopped.
        RPMUtilFunctions.cancelNotification(alarmManager, this, 3002)
        if (listOfSyncingPrograms.isNotEmpty()) {
            RPMUtilFunctions.initNotification(alarmManager, this, 3002)
        } else {
            stopService(Intent(this, DailyNotificationService::class.java))
        }
    }

    /**
     * Pending invitations go first: the enrollment screen replaces the whole task. Otherwise, when
     * an initial-data-upload program exists, the highest-priority active program opens, which can
     * be a no-op without consent. With neither, the current program's welcome screen opens with
     * from_cancel set to true.
     */
    private fun routeToNextScreen()
    {
         //retrieve the pending programs
        if (hasPendingPrograms()) {
            val i = Intent(this, EnrollmentWelcomeActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(i)
        } else {
            //check if there is any in-progress and completed initial data upload
            if (!userViewModel.getIntialDataUploadProgramExist().isNullOrEmpty()) {
                openActiveProgramWelcome()
            } else {
                openWelcomeToProgram(true)
            }
        }
    }

    /**
     * Same as openWelcomeToProgram, but it sends an "is_cancel" extra set to true in place of
     * "from_cancel".
     */
    fun openWelcomeToProgramPriority() {
        val programID = RPMState.currentProgramID
        val i = Intent(this, WelcomeToProgramActivity::class.java)
        i.putExtra("program_id", programID)
        i.putExtra("is_cancel", true)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(i)
    }

    /**
     * Variant of the didSubmitRecord logic in which the caller supplies the existence flag and the
     * log tag. Foreground state is read once at the start. Only diabetes is gated by
     * isRecordExist. Unlike didSubmitRecord, this method never rebuilds the alarms, and every
     * branch, not just diabetes, may post the background notification.
     */
    fun updateProgramLastSyncTimeByMeasurementType(record: Record, isRecordExist: Boolean, isRecordIn24Hours: Boolean, tag: String) {
        val isOnForeground = RPMState.isActivityOnForeground()
        KPLog.d("isAppInBackground","isOnForeground " + isOnForeground)
        when (record) {
            is Diabetes ->
                if (!isRecordExist) {

                    userViewModel.getActiveProgramsByMeasurementType(ProgramMeasurementType.DIABETES.typeName)?.forEach {
                        PreferenceHelper.set(preferences, currentUser.guid + it.id, toLocalTimeinMillis(Date()))
                        userViewModel.updateProgramLastSyncTime(it.id, (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ(), ProgramMeasurementType.DIABETES.typeName)
                        KPLog.d(tag,"didSubmitRecord-> Diabetes -> updateProgramLastSyncTime ->  Program ID -> " + it.id + " lastSyncTime " + (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ())
                        // A record taken within 24 hours also sets each diabetes program's status
                        // to the initial-data-uploaded id, after its sync time is stamped.
                        if(isRecordIn24Hours)
                            userViewModel.updateProgramStatus(it.id, Constants.INITIAL_DATA_UPLOADED_STATUSID)
                    }
                    notifyBackgroundSyncSuccess(isOnForeground)
                }
            is Biometrics -> {
                if (record.systolic != null) {
                    userViewModel.getActiveProgramsByMeasurementType(ProgramMeasurementType.HYPERTENSION.typeName)?.forEach {
                        PreferenceHelper.set(preferences, currentUser.guid + it.id, toLocalTimeinMillis(Date()))
                        userViewModel.updateProgramLastSyncTime(it.id, (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ(), ProgramMeasurementType.HYPERTENSION.typeName)
                        KPLog.d(tag,"didSubmitRecord-> Biometrics -> updateProgramLastSyncTime ->  Program ID -> " + it.id + " lastSyncTime " + (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ())

                    }
                }
                if (record.spo2 != null) {
                    userViewModel.getActiveProgramsByMeasurementType(ProgramMeasurementType.SP02.typeName)?.forEach {
                        PreferenceHelper.set(preferences, currentUser.guid + it.id, toLocalTimeinMillis(Date()))
                        userViewModel.updateProgramLastSyncTime(it.id, (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ(), ProgramMeasurementType.SP02.typeName)
                        KPLog.d(tag,"didSubmitRecord-> Biometrics -> updateProgramLastSyncTime ->  Program ID -> " + it.id + " lastSyncTime " + (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ())
                    }
                }
                // Runs for every Biometrics record, even one with neither a systolic nor an spo2
                // value and so nothing stamped.
                notifyBackgroundSyncSuccess(isOnForeground)


            }
            is Weight -> {
                userViewModel.getActiveProgramsByMeasurementType(ProgramMeasurementType.WEIGHT.typeName)?.forEach {
                    PreferenceHelper.set(preferences, currentUser.guid + it.id, toLocalTimeinMillis(Date()))
                    userViewModel.updateProgramLastSyncTime(it.id, (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ(), ProgramMeasurementType.WEIGHT.typeName)
                    KPLog.d(tag,"didSubmitRecord-> Weight -> updateProgramLastSyncTime ->  Program ID -> " + it.id + " lastSyncTime " + (getUtcDate(Date())).formatToYYYYMMDDTHHMMSSSSSZ())

                }
                notifyBackgroundSyncSuccess(isOnForeground)
            }
        }
    }
    /**
     * Posts through the application context, so the notification does not depend on this activity
     * still being alive. A foreground app gets no notification.
     */
    private fun notifyBackgroundSyncSuccess(isOnForeground : Boolean)
    {
        if (!isOnForeground)
            RPMUtilFunctions.displayReadingInBKNotification(RPMApplication.appContext, getString(R.string.BackgroundSyncSuccess))
    }
}
