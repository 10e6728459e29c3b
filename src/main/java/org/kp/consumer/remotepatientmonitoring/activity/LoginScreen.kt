/*
 * Runs the login screen: it shows the login fragment, validates and sends credentials, and reacts
 * to authentication results from two LiveData sources. A success goes through
 * processAuthentication, which saves the remembered username in "RPM_PREF", normalises the device
 * locale and sends it via loadValdicLocale. LocalApiObserver then takes over. The callback methods
 * loadProgramsOrUser, loadBelnovelProgramInfo, loadBelnovelUserInfo, navigateTo and
 * removePairedDevicesFromInactiveProgram are public so the observers and LoginUserCheck can call
 * back into the activity. The auth library's EventHandler callbacks show and hide the loading
 * spinner, store refreshed session tokens and restart this screen when the session expires.
 * onStart attaches a record-upload listener and Bluetooth background listeners for the active
 * programs.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.device.ui.LoginUserCheck
import app.device.ui.LocalApiObserver
import app.device.ui.ProgramObserver
import app.device.ui.UserApiObserver
import com.google.gson.JsonObject
import com.belnovel.mobile.Session
import com.belnovel.mobile.SessionListener
import com.belnovel.mobile.User
import com.belnovel.mobile.record.Record
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity
import org.kp.consumer.remotepatientmonitoring.entity.MeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.Programs
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.consumer.remotepatientmonitoring.entity.findMostRecentProgram
import org.kp.consumer.remotepatientmonitoring.environment.KPEnvironmentManager
import org.kp.consumer.remotepatientmonitoring.fragment.LoginFragment
import org.kp.consumer.remotepatientmonitoring.service.DailyNotificationService
import org.kp.consumer.remotepatientmonitoring.service.InitialDataNotificationService
import org.kp.consumer.remotepatientmonitoring.service.PendingNotificationService
import org.kp.consumer.remotepatientmonitoring.util.Constants
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMBluetoothUtil
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import org.kp.consumer.remotepatientmonitoring.util.SessionUtility
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.viewmodel.BiometricsViewModel
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.model.EventHandler
import org.kp.mdk.kpconsumerauth.model.LoginMode
import java.util.Locale

/**
 * Activity that hosts the login fragment and handles authentication events.
 */
class LoginScreen : BaseActivity(), EventHandler {

    /**
     * A var so nested DialogButtonListener instances can read it through their LoginScreen
     * reference to tag log lines.
     */
    var TAG = "LoginScreen"

    /**
     * Created on first access; onCreate, onStart, the session listener and all program and device
     * lookups share this single instance.
     */
    val userViewModel: UserViewModel by lazy { Injection.createUserViewModel(this) }
    lateinit var biometricsViewModel: BiometricsViewModel
    /**
     * Set by authenticateUser before the request is sent and read by LoginResultObserver when a
     * result arrives. A result is therefore labelled with the most recently entered name, even for
     * biometric logins.
     */
    @JvmField var userName = ""
    private val currentState = RPMState.currentUser
    val environmentManager = KPEnvironmentManager

    /**
     * Preference file shared by the REMEMBER_ME, REMEMBER_USER_NAME and IS_ON_FOREGROUND keys read
     * and written below.
     */
    private val preferences: SharedPreferences by lazy {
        PreferenceHelper.customPrefs(RPMApplication.appContext, "RPM_PREF")
    }

  override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KPLog.d(TAG, "onCreate is called")
        setContentView(R.layout.activity_login_screen)
        val extras = intent.extras
        // Without extras the code is 0, so the block below is skipped and no service is stopped.
        val code = if (extras != null) extras.getInt("notificationQueue") else 0
        if (code > 0) {
            val cls: Class<*>
            // 3000, 3001 and 3002 pick a specific notification service, and any other positive
            // code falls back to DailyNotificationService. For example, 3001 stops
            // InitialDataNotificationService and 4000 stops DailyNotificationService.
            when (code) {
                3000 -> {
                    cls = PendingNotificationService::class.java
                }
                3001 -> {
                    cls = InitialDataNotificationService::class.java
                }
                3002 -> {
                    cls = DailyNotificationService::class.java
                }
                else -> {
                    cls = DailyNotificationService::class.java
                }
            }
            stopService(Intent(this, cls))
        }

        biometricsViewModel = ViewModelProvider(this).get(BiometricsViewModel::class.java)

        val loginFragment = LoginFragment()

        val args = Bundle()
        // Both configs are passed as serializable arguments and must be set before the transaction
        // commits so the fragment can read them when it is created.
        args.putSerializable("environment_config", environmentManager.createEnvironmentConfig())
        args.putSerializable("client_info", environmentManager.createClientInfo())
        loginFragment.arguments = args
        KPLog.d(TAG, "showFragment $loginFragment")
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, loginFragment)
            .commit()

        // Both result streams feed processAuthentication. The first argument tells the observer
        // which stream it is: 0 marks biometric results and 1 marks results from the user login.
        biometricsViewModel.data.observe(this, LoginResultObserver(0, this))
        userViewModel.data.observe(this, LoginResultObserver(1, this))
    }

    override fun onStart() {
        super.onStart()
        KPLog.d(
            TAG,
            "onStart is called"
        )

        // Reassigned on every start so upload callbacks from the Session singleton reach this
        // activity instance.
        Session.getInstance().sessionListener = sessionListener

        // A null list from the view model becomes an empty list, so registration always receives a
        // list.
        val programs: List<Program> = userViewModel.getActivePrograms() ?: emptyList()

        RPMBluetoothUtil.registerBackgroundListenersForPrograms(
            programs,
            backgroundBluetoothListener
        )
    }

    /**
     * Handle user authentication.
     */
    fun authenticateUser(usrName: String, pwd: String, loginMode: LoginMode) {
        KPLog.d(TAG, "authenticate > LoginMode : $loginMode.name")
        // Stored before validation, so even an attempt rejected for an empty field overwrites the
        // remembered name used by LoginResultObserver.
        userName = usrName
        // Only MANUAL mode checks the fields, username first. Other modes go straight to
        // authenticate even with empty strings.
        when (loginMode) {
            LoginMode.MANUAL -> if (usrName.isEmpty()) {
                showErrorDialog(getString(R.string.empty_username))
                return
            } else if (pwd.isEmpty()) {
                showErrorDialog(getString(R.string.empty_password))
                return
            }
            else -> {
            }
        }
        // The outcome is handled by processAuthentication, which reacts to values on
        // userViewModel.data observed with source 1 in onCreate.
        userViewModel.authenticate(usrName, pwd, loginMode, this)
    }

    private var sessionListener: SessionListener = object : SessionListener {
        override fun didSubmitRecord(record: Record) {
            KPLog.d(
                TAG,
                "Record uploaded successfully : Record $record"
            )
            KPLog.d(
                TAG,
                "Session->QueueRecords Size: " + Session.getInstance()?.queuedRecords?.size
            )
            // Both checks run before any state changes. setNotification is called only when the
            // view model reports no stored copy of the record, while the last-sync update always
            // runs and receives both flags.
            val doesRecordExists = userViewModel.isRecordExist(record)
            val isRecordIn24Hours = userViewModel.isRecordIn24Hours(record)
            if (!doesRecordExists) {
                setNotification()
                KPLog.d(TAG, "didSubmitRecord -> Initialize New Alarm for 3002")
            }
            updateProgramLastSyncTimeByMeasurementType(
                record,
                doesRecordExists,
                isRecordIn24Hours,
                TAG
            )
        }

        override fun didFailToSubmitRecord(record: Record, error: Error) {
            KPLog.d(
                TAG,
                "didFailToSubmitRecord -> Record : $record and error : $error"
            )
            // UI work is skipped while the activity is finishing. runOnUiThread runs the dialog
            // code at once if already on the main thread and otherwise posts it there.
            if (!isFinishing) {
                dismissLoadingSpinner(TAG)
                runOnUiThread {
                    AlertDialog.Builder(this@LoginScreen)
                        .setTitle(getString(R.string.sync_unsuccessful))
                        .setMessage(error.localizedMessage)
                        .setCancelable(true).show()
                }
            }
            // A missing flag defaults to false and counts as background, so the failure
            // notification is then shown.
            val isOnForeground = preferences.getBoolean("IS_ON_FOREGROUND", false)
            KPLog.d("isAppInBackground", "isOnForeground $isOnForeground")
            if (!isOnForeground) {
                RPMUtilFunctions.displayReadingInBKNotification(
                    RPMApplication.appContext,
                    getString(R.string.BackgroundSyncFailure)
                )
            }
        }
    }

    /**
     * Handles each device kind the same way. If the kind is paired, it collects the programs that
     * include that measurement type and unpairs the device only when every such program has a
     * status id above INITIAL_DATA_UPLOADED_STATUSID. all() on an empty list is true, so a paired
     * kind that appears in no program is also unpaired.
     */
    fun removePairedDevicesFromInactiveProgram(response: Programs) {

        if (RPMState.isHypertensionPaired()) {
            val inactivePrograms = response.programs.filter {
                it.measurement_types.any { mt -> mt.name == ProgramMeasurementType.HYPERTENSION.typeName }
            }
            val isAllInactive = inactivePrograms.all { it.current_status.status_id > Constants.INITIAL_DATA_UPLOADED_STATUSID }
            if (isAllInactive) {
                // Nothing happens when no matching bonded device is found or Bluetooth is off,
                // because findPairedDeviceByName then returns null.
                findPairedDeviceByName(ProgramMeasurementType.HYPERTENSION.typeName)?.also {
                    RPMUtilFunctions.unpairHypertensionDevice(it)
                }
            }
        }

        if (RPMState.isDiabetesPaired()) {
            val inactivePrograms = response.programs.filter {
                it.measurement_types.any { mt -> mt.name == ProgramMeasurementType.DIABETES.typeName }
            }
            val isAllInactive = inactivePrograms.all { it.current_status.status_id > Constants.INITIAL_DATA_UPLOADED_STATUSID }
            if (isAllInactive) {
                findPairedDeviceByName(ProgramMeasurementType.DIABETES.typeName)?.also {
                    RPMUtilFunctions.unpairDiabetesDevice(it)
                }
            }
        }

        if (RPMState.isWeightPaired()) {
            val inactivePrograms = response.programs.filter {
                it.measurement_types.any { mt -> mt.name == ProgramMeasurementType.WEIGHT.typeName }
            }
            val isAllInactive = inactivePrograms.all { it.current_status.status_id > Constants.INITIAL_DATA_UPLOADED_STATUSID }
            if (isAllInactive) {
                findPairedDeviceByName(ProgramMeasurementType.WEIGHT.typeName)?.also {
                    RPMUtilFunctions.unpairWeightDevice(it)
                }
            }
        }
    }

    /**
     * Launched in GlobalScope on the main dispatcher, so the check is not cancelled when this
     * activity is destroyed.
     */
    fun loadProgramsOrUser(eventHandler: UserEnrollmentProgram) {
        GlobalScope.launch(Dispatchers.Main) { LoginUserCheck(this@LoginScreen, eventHandler).checkUser() }
    }

    fun loadBelnovelProgramInfo(rPM: UserEnrollmentProgram) {
        KPLog.d(TAG, "Program API call initiating")
        // Stored programs are cleared before the request; ProgramObserver handles the response.
        userViewModel.deletePrograms()
        userViewModel.loadBelnovelProgramInfo(rPM).observe(this, ProgramObserver(this))
    }

    fun loadBelnovelUserInfo(rPM: UserEnrollmentProgram) {
        KPLog.d(TAG, "User API call initiating")
        // The stored user is cleared first. UserApiObserver receives rPM so it can continue the
        // flow with the same enrollment data.
        userViewModel.deleteUser()
        userViewModel.loadBelnovelUserInfo(rPM).observe(this, UserApiObserver(this, rPM))
    }

    /**
     * Takes two database lookups, first by measurement type and then by that entity's peripheral
     * ID, to get a device name. It returns null when the first lookup finds nothing or Bluetooth
     * is disabled. Otherwise it returns the first bonded device whose whole name matches that name
     * used as a regex; for example, "BP.*" matches "BP123" but not "XBP1".
     */
    fun findPairedDeviceByName(measurementName: String): BluetoothDevice? {

        val device: DeviceEntity = userViewModel.getDeviceByMeasurementType(measurementName)
            ?: return null

        val deviceEntity: DeviceEntity = userViewModel.getDeviceByPeripheralID(
            device
                .peripheralID
        )
        val deviceName = deviceEntity.deviceName

        if (!isBluetoothEnabled()) return null
        val pairedDevices = bluetoothAdapter?.bondedDevices
        if (pairedDevices != null) {
            for (dev in pairedDevices) {
                // A bonded device with a null name gives null here, which is not equal to true, so
                // it is skipped.
                if (dev.name?.let { name -> Regex(deviceName).matches(name) } == true) return dev
            }
        }
        return null
    }

    /**
     * Observes authentication results and forwards them to processAuthentication.
     * Source 0 is the biometric login, source 1 the user login.
     */
    private class LoginResultObserver(
        private val source: Int,
        private val LoginScreen: LoginScreen
    ) : Observer<Resource<*>> {

        /**
         * Source 0 means a biometric result and any other value means a user login; userName is
         * read when the result is delivered, not when the observer was created.
         */
        override fun onChanged(resource: Resource<*>) {
            LoginScreen.processAuthentication(resource, LoginScreen.userName, source == 0)
        }
    }

    /**
     * Loading shows the spinner and Failure shows an error dialog. Success requires data to be a
     * UserEnrollmentProgram, stamps it with the username and then continues with the locale
     * request.
     */
    fun processAuthentication(
        resource: Resource<*>,
        username: String,
        isBiometric: Boolean
    ) {
        when (resource) {
            is Resource.Loading -> showLoadingSpinner(this, TAG)
            is Resource.Success -> {
                val rPM: UserEnrollmentProgram = (resource.data as UserEnrollmentProgram)
                KPLog.d(TAG, "authenticate > Success : $rPM")
                rPM.username = username
                val isRemember: Boolean =
                    preferences.getBoolean("REMEMBER_ME", false)
                KPLog.d(TAG, "authenticate > isRemember :  $isRemember")
                // The remembered name is chosen in order: a biometric login stores the biometric
                // user name ("" when none is found), a checked remember-me stores the typed name,
                // and otherwise "" is stored.
                if (isBiometric) {
                    val biometricUserName =
                        SessionController.getBiometricUserName(RPMApplication.appContext)
                    rememberUser(biometricUserName ?: "")
                } else if (isRemember) {
                    rememberUser(rPM.username)
                } else {
                    rememberUser("")   //remove user if unchecked
                }
                // The language tag is rewritten with underscores and then collapsed by language
                // prefix. For example, "en-GB" becomes "en_GB" and then "en_US", and "es-ES"
                // becomes "es_MX", while "fr-FR" stays "fr_FR". A bare "en" has no underscore, so
                // it is sent unchanged.
                var locale = Locale.getDefault().toLanguageTag().replace("-", "_")
                val params = JsonObject()
                when (locale.take(3)) {
                    "en_" -> {
                        locale = "en_US"
                    }
                    "es_" -> {
                        locale = "es_MX"
                    }
                }
                params.addProperty("locale", locale)
                KPLog.d(TAG, "loadLocaleToBelnovel API -> locale >params - $locale")
                // LocalApiObserver receives rPM and continues the login flow once the locale call
                // reports back.
                userViewModel.loadValdicLocale(rPM, params)
                    .observe(this, LocalApiObserver(this, rPM))
            }
            is Resource.Failure -> {
                KPLog.d(TAG, "Authenticate API -> Resource.Failure()")
                KPAnalytics.recordEvent(getString(R.string.analytics_login_error))
                // A null server message is replaced with a generic resource string, so the dialog
                // always has text.
                var message: String? = resource.errorMessage
                if (message == null) {
                    message = getString(R.string.unkonwn_login_error)
                }
                showErrorDialog(message)
            }
        }
    }

    /**
     * processAuthentication calls this after every successful login; passing "" is how it stops
     * remembering a user.
     */
    fun rememberUser(name: String) {
        KPLog.d(TAG, "rememberUser > name : $name")
        PreferenceHelper.set(
            preferences,
            "REMEMBER_USER_NAME", name
        )
    }

    fun startSession(user: User) {
        KPLog.d(TAG, "Starting Session for user $user")
        userViewModel.startSession(user)
    }

    /**
     * A single listener object shared by every error dialog's OK button.
     */
    object DismissButtonListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    /**
     * Action 1 dismisses the dialog and opens the Play Store, and action 0 only dismisses it.
     */
    @JvmField val updateClickListener = DialogButtonListener(1, LoginScreen = this)
    @JvmField val cancelClickListener = DialogButtonListener(0, LoginScreen = this)

    class DialogButtonListener(
        private val action: Int,
        private val LoginScreen: LoginScreen
    ) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            when (action) {
                0 -> {
                    KPLog.d(
                        LoginScreen.TAG,
                        "Clicking Cancel -> Dismissing dialog"
                    )
                    di.dismiss()
                    return
                }
                1 -> {
                    KPLog.d(
                        LoginScreen.TAG,
                        "updateDialogListner click -> Navigating to Playstore"
                    )
                    di.dismiss()
                    RPMUtilFunctions.navigateToPlayStore()
                     return
                }
                else ->{
                  throw NullPointerException()
                }
            }
        }
    }

    /**
     * If no display names are held yet, it first gathers the distinct measurement display names
     * across initial-data-upload programs and appends them; a null list is replaced by an empty
     * one. Pending programs take priority and open enrollment. Otherwise it navigates using the
     * programs whose status lies between PATIENT_CONSENT_STATUSID and
     * INITIAL_DATA_UPLOADED_STATUSID inclusive.
     */
    fun navigateTo(response: Programs) {

        KPLog.d(TAG, "Navigating to  -> $response")

        if (RPMState.displayNames.length == 0) {
            val dataUploadProgramsExist = userViewModel.getIntialDataUploadProgramExist()
            var measurementtList: List<String>? = null

            dataUploadProgramsExist?.also {
                val measurementTypes = ArrayList<MeasurementType>()
                it.forEach { measurementTypes.addAll(it.measurement_types) }
                measurementtList = measurementTypes.map { mt -> mt.display_name }.distinct()
            }
            RPMUtilFunctions.appendProgramNames(measurementtList ?: ArrayList())
        }

        val pendingPrograms = userViewModel.getPendingPrograms()
        if (pendingPrograms != null && pendingPrograms.isNotEmpty()) {
            KPLog.d(TAG, "Navigating to  Pending program")
            // The last program is cleared before enrollment so no earlier program stays selected.
            RPMState.clearLastProgram()
            openEnrollmentWelcome(false)
        } else {
            val activeAndTransitioningPrograms = ArrayList(response.programs.filter {
                it.current_status
                    .status_id in Constants.PATIENT_CONSENT_STATUSID..Constants.INITIAL_DATA_UPLOADED_STATUSID
            })

            if (activeAndTransitioningPrograms.isNotEmpty()) {
                var program: Program? =
                    activeAndTransitioningPrograms.findMostRecentProgram()

                if (program == null) {
                    program = activeAndTransitioningPrograms.findMostRecentProgram()
                }
                // Falls back to the first program in the list when findMostRecentProgram returns
                // null.
                if (program == null && activeAndTransitioningPrograms.isNotEmpty()) {
                    program = activeAndTransitioningPrograms.get(0)
                }

                // An empty Program() is stored if no program was found at all.
                RPMState.setCurrentProgram(program ?: Program())
                KPLog.d(
                    TAG,
                    "Navigating to  latest uploaded time based program $program"
                )

                openWelcomeToProgramPriority()
            }

            // Enrollment opens with the inactive flag only when the pending list is non-null and
            // empty and no program falls in the status range.
            if (pendingPrograms != null && pendingPrograms.isEmpty() && activeAndTransitioningPrograms.isEmpty()) {
                KPLog.d(TAG, "Navigating to  no program")
                openEnrollmentWelcome(true)
            }
        }
    }

    override fun didAcceptBiometricTerms() {
        KPLog.d(
            TAG,
            "EventHandler TriggereddidAcceptBiometricTerms"
        )
    }

    override fun didDeclineBiometricTerms() {
        KPLog.d(
            TAG,
            "EventHandler TriggereddidAcceptBiometricTerms"
        )
    }

    /**
     * The application context has no task of its own, so NEW_TASK is required. CLEAR_TASK removes
     * every existing activity, leaving a fresh login screen.
     */
    override fun didBecomeUnauthenticated() {
        KPLog.d(
            TAG,
            "EventHandler TriggereddidBecomeUnauthenticated"
        )
        KPAnalytics.recordEvent(getString(R.string.analytics_session_timeout))
        val intent = Intent(RPMApplication.appContext, LoginScreen::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        RPMApplication.appContext.startActivity(intent)
    }

    override fun didUpdateSession(session: org.kp.mdk.kpconsumerauth.model.Session) {
        KPLog.d(
            TAG,
            "EventHandler TriggereddidUpdateSession"
        )
        // Only a non-null token is stored; a null token leaves the stored one as it was.
        val sessionToken = session.token
        if (sessionToken != null) {
            SessionUtility.storeToken(sessionToken)
        }
    }

    override fun didFindUserID(userID: String?) {
        KPLog.d(
            TAG,
            "EventHandler TriggereddidFindUserID"
        )
    }

    override fun willDisplayError() {
        KPLog.d(
            TAG,
            "EventHandler TriggeredwillDisplayError"
        )
        // The spinner is hidden while the library shows its error and restored in
        // willFinishDisplayingError.
        dismissLoadingSpinner(TAG)
    }

    override fun willFinishDisplayingError() {
        KPLog.d(
            TAG,
            "EventHandler TriggeredwillFinishDisplayingError"
        )
        KPAnalytics.recordEvent(getString(R.string.analytics_login_interrupt))
        showLoadingSpinner(this, TAG)
    }

    override fun willDisplayInterrupt() {
        KPLog.d(
            TAG,
            "EventHandler TriggeredwillDisplayInterrupt"
        )
        // The interrupt callbacks mirror the error callbacks: the spinner is hidden here and shown
        // again in willFinishDisplayingInterrupt.
        KPAnalytics.recordEvent(getString(R.string.analytics_login_interrupt))
        dismissLoadingSpinner(TAG)
    }

    override fun willFinishDisplayingInterrupt() {
        KPLog.d(
            TAG,
            "EventHandler TriggeredwillFinishDisplayingInterrupt"
        )
        showLoadingSpinner(this, TAG)
    }

    fun showErrorDialog(message: String) {
        // Any spinner is hidden first so only the dialog remains.
        dismissLoadingSpinner(TAG)
        AlertDialog.Builder(this)
            .setMessage(message)
            .setCancelable(true)
            .setNeutralButton(getString(R.string.okay), DismissButtonListener)
            .show()
    }

    override fun onResume() {
        super.onResume()
        KPLog.d(TAG, "onResume is called")
        // Clears any spinner left from an earlier step when the screen comes back.
        dismissLoadingSpinner(TAG)
    }

    fun openEnrollmentWelcome(isInActive: Boolean) {
        val welcome = Intent(this, EnrollmentWelcomeActivity::class.java)
        if (isInActive) {
            // The extra is added only when true, so an active-enrollment launch carries no such
            // key.
            welcome.putExtra("allProgramsAreInactive", true)
        }
        // finish() only marks the activity to close, so the startActivity call below still runs.
        finish() //Finishing this activity
        startActivity(welcome)
    }
}
