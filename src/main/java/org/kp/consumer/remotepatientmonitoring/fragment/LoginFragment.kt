/*
 * Runs the login screen: it inflates the layout, attaches click listeners to the sign-in controls,
 * restores a remembered user id from shared preferences and initializes SessionController for the
 * current environment. A biometrics button is shown only when the device checks pass, and it
 * prefills the stored biometric user id. In non-production builds, an environment card shows the
 * environment name, version and the current date and time. Environment change events arrive on the
 * default EventBus only between onStart and onStop, and each one starts the session again.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import app.rpm.data.LoginRegisterClickListener
import app.rpm.data.LoginTermsClickListener
import app.rpm.data.PrivacyPolicyClickListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.LoginScreen
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.environment.UpdatedKPEnvironmentEvent
import org.kp.consumer.remotepatientmonitoring.network.RPMRetrofitClient
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.kpsecurity.KPSecurity
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.ui.OnUserIDFoundListener
import unnamed.LoginClickListener
import unnamed.LoginEnvironmentClickListener

class LoginFragment : Fragment() {

    /**
     * Assigned in onCreateView and read again at the end of onViewCreated, so it holds the same
     * view that onViewCreated receives.
     */
    private lateinit var mView: View
    /**
     * Assigned only in onEnvironmentChanged, so reading it before the first event throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentDate: String
    private lateinit var currentTime: String
    /**
     * Created on first access from the application context, so it does not depend on the fragment
     * being attached.
     */
    private val prefs by lazy {
        PreferenceHelper.customPrefs(RPMApplication.appContext, "RPM_PREF")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(
            R.layout.fragment_login, container, false
        )
        return mView
    }

    /**
     * Needs a created view (requireView throws otherwise) and a LoginScreen host, because the cast
     * fails for any other activity. The date uses a fixed yyyy-MM-dd pattern in Locale.US, while
     * the time uses the default locale's time format.
     */
    fun displayEnvironmentInfo() {
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val time = SimpleDateFormat.getTimeInstance().format(Date())
        requireView().findViewById<CardView>(R.id.environment_card_view).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.environment_info_input).text =
            (activity as LoginScreen).environmentManager.currentEnvironment?.displayName
        requireView().findViewById<TextView>(R.id.version_name_input).text = 10501002.toString()
        requireView().findViewById<TextView>(R.id.version_info_input).text = "1.5.1"
        requireView().findViewById<TextView>(R.id.time_info_input).text = time
        requireView().findViewById<TextView>(R.id.date_info_input).text = date
    }

    fun hideEnvironmentInfo() {
        // INVISIBLE keeps the card's layout space, unlike GONE.
        requireView().findViewById<CardView>(R.id.environment_card_view).visibility = View.INVISIBLE
    }

    /**
     * If biometrics cannot be used yet, a dialog that cannot be cancelled asks the user to choose.
     * OK still goes on to fillBiometricUser, and Cancel only dismisses. Nothing is shown while the
     * fragment is detached.
     */
    private fun onBiometricsButtonClick(v: View) {
        if (!SessionController.canAuthenticateWithBiometrics()) {
            activity?.let {
                AlertDialog.Builder(it)
                    .setTitle(getString(R.string.enable_biometrics_title))
                    .setMessage(getString(R.string.enable_biometrics_message))
                    .setPositiveButton(getString(R.string.ok)) { _, _ -> fillBiometricUser(v) }
                    .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                    .setCancelable(false)
                    .show()
            }
        } else {
            fillBiometricUser(v)
        }
    }

    /**
     * Runs from the checkbox listener attached in onViewCreated. When the box is unchecked, it
     * also passes an empty string to LoginScreen.rememberUser.
     */
    private fun storeIsRememberMeEnabled(isEnabled: Boolean) {
        with(PreferenceHelper) {
            prefs.set("REMEMBER_ME", isEnabled)
        }
        if (!isEnabled) {
            (activity as LoginScreen).rememberUser("")
        }
    }

    // Prefills the user id stored for biometric login and clears the password.
    private fun fillBiometricUser(v: View) {
        val userName = SessionController.getBiometricUserName(RPMApplication.appContext)
        // With no stored biometric user, nothing on the form changes.
        if (userName != null) {
            (activity as LoginScreen).biometricsViewModel.initBiometrics()
            v.findViewById<AppCompatEditText>(R.id.user_id_input).setText(userName)
            val passwordView = v.findViewById<AppCompatEditText>(R.id.password_input)
            passwordView.text?.clear()
            // This fires the checked-change listener when the state changes, which stores
            // REMEMBER_ME as true, because the listener is attached before any call to this method
            // from onViewCreated.
            v.findViewById<CheckBox>(R.id.remember_user_id_checkbox).isChecked = true
        }
    }

    /**
     * Reads its config from RPMRetrofitClient.environmentManager, not from the activity's manager.
     * It runs once when the view is created and again on every environment change event.
     */
    private fun initializeSession() {
        val envConfig: EnvironmentConfig = RPMRetrofitClient.environmentManager.createEnvironmentConfig()
        val clientInfo: ClientInfo = RPMRetrofitClient.environmentManager.createClientInfo()
        SessionController.initialize(
            RPMApplication.appContext,
            envConfig,
            clientInfo,
            activity as LoginScreen
        )
    }

    /**
     * EventBus delivers to this method only while the fragment is registered. It refreshes the
     * card fields, initializes the session for the new environment and then hides the card.
     */
    @Subscribe
    fun onEnvironmentChanged(environmentEvent: UpdatedKPEnvironmentEvent) {
        val environment = environmentEvent.environment
        // Shows environment.toString(), whereas displayEnvironmentInfo uses displayName.
        requireView().findViewById<TextView>(R.id.environment_info_input).text =
            environment.toString()
        requireView().findViewById<TextView>(R.id.version_name_input).text =
            10501002.toString()
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        currentDate = format.format(Date())
        currentTime = SimpleDateFormat.getTimeInstance().format(Date())
        requireView().findViewById<TextView>(R.id.time_info_input).text = currentTime
        requireView().findViewById<TextView>(R.id.date_info_input).text = currentDate
        initializeSession()

        requireView().findViewById<CardView>(R.id.environment_card_view).visibility = View.INVISIBLE
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with the unregister in onStop, because EventBus throws if the
        // same subscriber is registered twice.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageButton>(R.id.environment_imageButton)
            .setOnClickListener { displayEnvironmentInfo() }
        view.findViewById<TextView>(R.id.environment_imageButton_textview)
            .setOnClickListener { hideEnvironmentInfo() }
        view.findViewById<TextView>(R.id.environment_info_input)
            .setOnClickListener(LoginEnvironmentClickListener(1, this))
        view.findViewById<TextView>(R.id.register_textview)
            .setOnClickListener(LoginRegisterClickListener(this))
        // The password is cleared as soon as the help view is requested, without waiting for a
        // result. The callback calls requireView, so the fragment's view must still exist when a
        // user id is found.
        view.findViewById<TextView>(R.id.sign_in_help).setOnClickListener {
            SessionController.showSignInHelpView(object : OnUserIDFoundListener {
                override fun onUserFound(userId: String) {
                    requireView().findViewById<AppCompatEditText>(R.id.user_id_input)
                        .setText(userId)
                }
            })
            val passwordView = requireView().findViewById<AppCompatEditText>(R.id.password_input)
            passwordView.text?.clear()
        }
        view.findViewById<Button>(R.id.sign_in_button)
            .setOnClickListener(LoginClickListener(0, this))
        view.findViewById<TextView>(R.id.user_id_textview)
            .setOnClickListener(LoginClickListener(1, this))
        view.findViewById<TextView>(R.id.password_textview)
            .setOnClickListener(LoginClickListener(2, this))
        view.findViewById<TextView>(R.id.terms_and_condition).also {
            // The OR adds the underline and keeps any paint flags already set.
            it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }.setOnClickListener(LoginTermsClickListener(this))
        view.findViewById<TextView>(R.id.privacy_policy).also {
            it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }.setOnClickListener(PrivacyPolicyClickListener)

        // A missing REMEMBER_ME key counts as false, and a missing stored name fills an empty
        // string.
        val isRememberChecked = prefs.getBoolean("REMEMBER_ME", false)
        if (isRememberChecked) {
            requireView().findViewById<AppCompatEditText>(R.id.user_id_input).setText(
                prefs.getString(
                    "REMEMBER_USER_NAME", ""
                )
            )
        }
        // The box is checked before its listener is attached below, so restoring the saved state
        // does not write the preference back.
        requireView().findViewById<CheckBox>(R.id.remember_user_id_checkbox).isChecked = isRememberChecked
        view.findViewById<CheckBox>(R.id.remember_user_id_checkbox)
            .setOnCheckedChangeListener { _, isChecked -> storeIsRememberMeEnabled(isChecked) }

        // The session is initialized before any biometric call later in this method.
        initializeSession()

        val biometricsView = view.findViewById<ImageButton>(R.id.biometrics_button)
        // The button is VISIBLE only when hardware is present, the prompt is ready and the view
        // model reports fingerprint available. If any check fails, it is GONE.
        if (KPSecurity.isBiometricHardwareAvailable(RPMApplication.appContext) && KPSecurity.isBiometricPromptReadyToUse(
                RPMApplication.appContext
            )
        ) {
            if ((activity as LoginScreen).biometricsViewModel.isFingerprintAvailable(
                    RPMApplication.appContext
                )
            ) {
                biometricsView.visibility = View.VISIBLE
                biometricsView.setOnClickListener { onBiometricsButtonClick(view) }
            } else {
                biometricsView.visibility = View.GONE
            }
        } else {
            biometricsView.visibility = View.GONE
        }
        // In production the environment button keeps its visibility from the layout.
        if(RPMUtilFunctions.isNotProd()){
            requireView().findViewById<ImageButton>(R.id.environment_imageButton).visibility =
                View.VISIBLE
        }

        // On first initialization, when the button is visible and biometrics can authenticate, the
        // form is prefilled without a tap. A GONE button skips this step.
        if(RPMState.isFirstTimeInit() && mView.findViewById<ImageButton>(R.id.biometrics_button).visibility == View.VISIBLE) {
            if(SessionController.canAuthenticateWithBiometrics()) fillBiometricUser(mView)
        }
    }

    override fun onDestroyView() {
        // Adds nothing beyond the superclass behaviour.
        super.onDestroyView()
    }
}
