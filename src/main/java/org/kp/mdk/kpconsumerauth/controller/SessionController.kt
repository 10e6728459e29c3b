/*
 * Runs consumer sign-in as one process-wide singleton that holds the configuration, the app
 * context, the host FragmentHostActivity and the pending login continuations. initialize builds
 * the auth repository and the keep-alive controller from the given config, and most public entry
 * points are wrapped in requireInitialization, which throws until that has run. Screens are shown
 * by starting FragmentHostActivity through an intent, suspending in startActivity until
 * activityReady hands the activity back, and then swapping fragments into its container. Login
 * results travel through Continuation objects (cont, sessionCont) that the success, error,
 * interrupt, biometric-terms and enrollment paths resume, and sendResultToClientCallback routes
 * them to the client handler on Main. Biometric paths use KPSecurity to store or unlock the
 * password, and PreferenceController keeps the saved usernames and the opt-in answer.
 */
package org.kp.mdk.kpconsumerauth.controller

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.util.Log
import android.widget.Toast

import androidx.annotation.VisibleForTesting
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import java.security.InvalidAlgorithmParameterException
import java.security.UnrecoverableKeyException
import java.util.HashMap

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import org.kp.kpnetworking.httpclients.okhttp.KPCookieJar
import org.kp.kpsecurity.KPSecurity
import org.kp.kpsecurity.security.UnableToRetreivePasswordException
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.di.CoreModule
import org.kp.mdk.kpconsumerauth.di.DaggerMainComponent
import org.kp.mdk.kpconsumerauth.di.DaggerWrapper
import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt
import org.kp.mdk.kpconsumerauth.interrupt.InterruptFactory
import org.kp.mdk.kpconsumerauth.interrupt.InterruptHandler
import org.kp.mdk.kpconsumerauth.interrupt.InterruptJsonMap
import org.kp.mdk.kpconsumerauth.interrupt.InterruptType
import org.kp.mdk.kpconsumerauth.model.AuthenticationHandler
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.Err
import org.kp.mdk.kpconsumerauth.model.EventHandler
import org.kp.mdk.kpconsumerauth.model.LoginMode
import org.kp.mdk.kpconsumerauth.model.OptionalBusinessError
import org.kp.mdk.kpconsumerauth.model.Result
import org.kp.mdk.kpconsumerauth.model.Session
import org.kp.mdk.kpconsumerauth.model.SignInFrom
import org.kp.mdk.kpconsumerauth.model.SignOutHandler
import org.kp.mdk.kpconsumerauth.model.Success
import org.kp.mdk.kpconsumerauth.model.User
import org.kp.mdk.kpconsumerauth.model.error.AuthError
import org.kp.mdk.kpconsumerauth.model.error.HttpErrorCode
import org.kp.mdk.kpconsumerauth.repository.AuthRepository
import org.kp.mdk.kpconsumerauth.ui.BiometricTermsFragment
import org.kp.mdk.kpconsumerauth.ui.FragmentHostActivity
import org.kp.mdk.kpconsumerauth.ui.InterruptFragment
import org.kp.mdk.kpconsumerauth.ui.OnUserIDFoundListener
import org.kp.mdk.kpconsumerauth.ui.PrivacyPolicyFragment
import org.kp.mdk.kpconsumerauth.ui.TNCFragment

/**
 * Entry point for access to authentication.
 * Carries out user authentication, keeps the session alive and informs the
 * client app if the login session becomes unauthenticated.
 */
@SuppressLint("StaticFieldLeak")
object SessionController : SessionControllerInterface {

    internal val tag = SessionController::class.java.simpleName
    const val ACTION_INVALID_KEEPALIVE = "org.kp.mdk.kpconsumerauth.action.INVALID_KEEPALIVE"
    /**
     * Set to true only at the very end of initialize and never reset here; both
     * requireInitialization and signOut check it.
     */
    internal var isInitialized = false
    /**
     * Handed to both CoreModule instances that initialize builds.
     */
    private var optionalBizErrors: Array<OptionalBusinessError>? = null
    internal var mEventHandler: EventHandler? = null
    internal lateinit var mEnvironmentConfig: EnvironmentConfig
    internal lateinit var mClientInfo: ClientInfo
    /**
     * Replaced by showPrivacyPolicyWebView and showTermsAndConditionsWebView, so
     * startFragmentHostActivity launches from whichever context was set most recently.
     */
    internal lateinit var mContext: Context
    /**
     * Set by activityReady and by startActivity. Many paths call finish or use
     * supportFragmentManager on it, so reading it before any host activity has started throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var activity: FragmentHostActivity
    /**
     * Cleared to null at the end of signOut; biometricAnswerCallback dereferences it with !!, so
     * it must hold the logged-in session by then.
     */
    var session: Session? = null
        internal set
    /**
     * Stored when a successful login shows the biometric terms, and resumed later by the terms
     * answer, the enrollment and the sign-out paths; those paths touch it only after that.
     */
    internal lateinit var sessionCont: Continuation<Result<Session, AuthError>>
    /**
     * Replaced on every non-first-time interrupt, so it always refers to the credentials and
     * continuation of the latest interrupt.
     */
    internal lateinit var interruptHandler: InterruptHandler
    @VisibleForTesting
    internal lateinit var waitForActivity: CancellableContinuation<FragmentHostActivity>
    internal lateinit var authRepository: AuthRepository
        private set
    /**
     * showEnrollInBiometricDialog reads only its username.
     */
    internal lateinit var credentialsToSaveWithBiometrics: Credentials
    /**
     * Read by authenticateWithBiometricsModally, so it must be assigned before a modal biometric
     * sign-in.
     */
    internal lateinit var authenticationHandler: AuthenticationHandler
    /**
     * Filled lazily by getPreferenceController or injected through setPreferenceController.
     */
    private lateinit var preferenceController: PreferenceController
    internal lateinit var keepAliveController: KeepAliveLifecycleController

    /**
     * Can be called again. Each call rebuilds the repository and the keep-alive controller from
     * the new arguments, stops the previous keep-alive controller and removes it from the process
     * lifecycle, then returns this object so calls can be chained.
     */
    override fun initialize(
        context: Context,
        environmentConfig: EnvironmentConfig,
        clientInfo: ClientInfo,
        eventHandler: EventHandler?
    ): SessionController {
        // Fields are stored before the Dagger builds because each CoreModule is constructed from
        // them.
        mContext = context
        mEnvironmentConfig = environmentConfig
        mClientInfo = clientInfo
        mEventHandler = eventHandler

        // A new component is built on every call, so a re-initialize swaps in a repository made
        // from the current config.
        authRepository = DaggerMainComponent.builder()
            .coreModule(
                CoreModule(
                    mContext, mEnvironmentConfig,
                    mClientInfo, mEventHandler, optionalBizErrors
                )
            )
            .build().authRepository

        // The controller being replaced is stopped and leaves the app's lifecycle, as sign-out
        // stops only the current one.
        if (::keepAliveController.isInitialized) {
            keepAliveController.stopKeepAlive()
            ProcessLifecycleOwner.get().lifecycle.removeObserver(keepAliveController)
        }
        keepAliveController = DaggerMainComponent.builder()
            .coreModule(
                CoreModule(
                    mContext, mEnvironmentConfig,
                    mClientInfo, mEventHandler, optionalBizErrors
                )
            )
            .build().keepAliveLifecycleController

        // Set last, so guarded calls pass only after both the repository and the keep-alive
        // controller exist.
        isInitialized = true

        return this
    }

    override fun authenticate(
        credentials: Credentials,
        loginMode: LoginMode,
        handler: AuthenticationHandler
    ) {
        // The login runs on an IO coroutine behind the host activity; the result reaches the
        // handler on the main thread.
        requireInitialization(AuthenticateTask(handler, credentials, loginMode))
    }

    override fun authenticate(
        credentials: Credentials,
        loginMode: LoginMode,
        handler: AuthenticationHandler,
        fingerprintCheckboxValue: Boolean
    ) {
        // Same flow as the plain overload, but the task also carries the fingerprint checkbox
        // value.
        requireInitialization(
            AuthenticateWithFingerprintTask(handler, credentials, loginMode, fingerprintCheckboxValue)
        )
    }

    /**
     * The repository result is mapped twice: the success handler gets the credentials, the mode,
     * cont and the checkbox flag, and the failure handler gets cont, so either branch can complete
     * the caller's suspended request.
     */
    internal fun authenticateWith(
        credentials: Credentials,
        loginMode: LoginMode,
        cont: Continuation<Result<Session, AuthError>>,
        fingerprintCheckboxValue: Boolean? = null
    ) {
        // Only exceptions thrown synchronously by the repository call or its handlers land here.
        // They close the host activity and resume cont with a SYSTEM_ERROR AuthError built from
        // the general service strings.
        try {
            authRepository.authenticate(credentials, loginMode)
                .map(AuthenticateWithSuccessHandler(credentials, loginMode, cont, fingerprintCheckboxValue))
                .mapFailure(AuthenticateWithErrorHandler(cont))
        } catch (error: Exception) {
            Log.e(tag, "SessionController error $error")
            mEventHandler?.willDisplayError()
            activity.finish()
            cont.resume(
                Err(
                    AuthError(
                        HttpErrorCode.SYSTEM_ERROR.name,
                        mContext.getString(R.string.error_general_service),
                        mContext.getString(R.string.general_service_error_body)
                    )
                )
            )
        }
    }

    /**
     * Guarded by initialization and tagged CLIENT, so the outcome goes to the given handler and
     * not to a modal handler.
     */
    override fun authenticateWithBiometrics(username: String?, handler: AuthenticationHandler) {
        requireInitialization {
            authenticateWithBiometricsWith(username, SignInFrom.CLIENT, handler)
        }
    }

    internal fun checkSavedPassword(
        savedPassword: String?,
        savedUsername: String?,
        signInFrom: SignInFrom,
        handler: AuthenticationHandler
    ) {
        // Blank counts as missing: null, "" and "   " all fail with the not-saved message and
        // close the host activity before any login is attempted.
        if (savedPassword.isNullOrBlank()) {
            handler.failure(
                AuthError(
                    "biometricError",
                    activity.getString(R.string.biometrics_not_saved_title),
                    activity.getString(R.string.biometrics_not_saved_message)
                )
            )
            activity.finish()
            return
        }

        // A null saved username becomes an empty string; the password is non-null here because of
        // the blank check above.
        val credentials = Credentials(savedUsername.orEmpty(), savedPassword)
        // CLIENT reports through the given handler. MODAL goes through authenticateModally, which
        // reports through the modal sign-in's handler.
        when (signInFrom) {
            SignInFrom.CLIENT -> authenticate(
                credentials,
                LoginMode.FINGERPRINT, handler
            )
            SignInFrom.MODAL -> authenticateModally(
                credentials,
                LoginMode.FINGERPRINT
            )
        }
    }

    /**
     * Returns the block's own result, which lets Boolean queries such as
     * canAuthenticateWithBiometrics pass through it.
     */
    private fun <T> requireInitialization(block: () -> T): T {
        return isInitialized(block)
    }

    /**
     * This function shares its name with the Boolean property and reads that property. The
     * exception names the block's class, so calling showKPWa too early reports ShowKPWaAction.
     */
    private fun <T> isInitialized(block: () -> T): T = when (isInitialized) {
        true -> block.invoke()
        false -> throw IllegalStateException(
            "SessionController not initialized." +
                    "  You must first call SessionController.initialize(...)" +
                    " before calling ${block.javaClass}"
        )
    }

    /**
     * When initialized, the keep-alive is stopped and flagged invalid, cookies are cleared and the
     * client is told it is unauthenticated, all on the caller's thread before the IO coroutine
     * starts.
     */
    override fun signOut(signOutHandler: SignOutHandler) {
        if (isInitialized) {
            keepAliveController.stopKeepAlive()
            keepAliveController.invalidSession = true
            KPCookieJar.getInstance().clearCookies()
            mEventHandler?.didBecomeUnauthenticated()
            CoroutineScope(IO).launch {
                try {
                    // If no host activity was ever created, the try does nothing and only the
                    // finally block runs.
                    if (::activity.isInitialized) {
                        // This may launch a new host activity and suspend until activityReady
                        // resumes it.
                        startActivity()
                        if (!activity.isFinishing) {
                            // A pending request still on screen is completed with an AuthError
                            // whose three fields are empty strings.
                            sendResultToClientCallback(Err(AuthError("", "", "")))
                        }
                    }
                } finally {
                    // In finally so the logout is sent and the handler is called even if starting
                    // the activity or sending the result throws.
                    signOutSession(signOutHandler)
                    session = null
                }
            }
        } else {
            // Nothing was set up yet, so there is nothing to clear and the handler is completed at
            // once.
            signOutHandler.onCompletion()
        }
    }

    override fun getBiometricUserName(context: Context): String? {
        return getPreferenceController(context).getSavedBiometricUsername()
    }

    /**
     * A null or empty username removes the stored biometric username instead of saving it; for
     * example, passing "" clears it.
     */
    override fun saveBiometricUserName(context: Context, username: String?) {
        if (!username.isNullOrEmpty()) {
            getPreferenceController(context).saveBiometricUsername(username)
        } else {
            getPreferenceController(context).removeSavedBiometricUsername()
        }
    }

    override fun getRememberMeUserName(context: Context): String? {
        return getPreferenceController(context).getRememberMeUsername()
    }

    /**
     * Same rule as the biometric name: null or empty removes the remember-me username.
     */
    override fun saveRememberMeUserName(context: Context, username: String?) {
        if (!username.isNullOrEmpty()) {
            getPreferenceController(context).saveRememberMeUserName(username)
        } else {
            getPreferenceController(context).removeRememberMeUsername()
        }
    }

    override fun canAuthenticateWithBiometrics(): Boolean =
        requireInitialization(SessionControllerCanAuthenticateWithBiometrics)

    override fun biometricOptIn() {
        requireInitialization(SessionControllerBiometricOptIn)
    }

    override fun resetBiometricTermsAnswer() {
        requireInitialization(SessionControllerResetBiometricTermsAnswer)
    }

    /**
     * Not guarded by initialization; the answer depends only on the given context.
     */
    override fun isBiometricsReadyToUse(context: Context): Boolean {
        return KPSecurity.isBiometricPromptReadyToUse(context)
    }

    override fun isBiometricHardwareAvailable(context: Context): Boolean {
        return KPSecurity.isBiometricHardwareAvailable(context)
    }

    /**
     * Null when the jar has no LtpaToken2 cookie.
     */
    override fun getLTPATwoToken(): String? {
        val cookie = KPCookieJar.getInstance().getCookie("LtpaToken2")
        return cookie?.value
    }

    override fun getFormattedLTPATwoToken(): String? {
        // In "%1s" and "%2s" the digits are minimum widths, not argument positions. A missing
        // token is formatted as the text null, giving "LtpaToken2=null".
        return String.format("%1s=%2s", "LtpaToken2", getLTPATwoToken())
    }

    /**
     * Unlike getLTPATwoToken, this returns an empty string rather than null when the cookie is
     * absent.
     */
    override fun getOBSSOCookie(): String {
        val cookie = KPCookieJar.getInstance().getCookie("ObSSOCookie")
        return cookie?.value ?: ""
    }

    override fun biometricOptOut() {
        requireInitialization(SessionControllerBiometricOptOut)
    }

    /**
     * Not guarded by initialization; it replaces mContext with the given context and then shows
     * the fragment in the host activity.
     */
    override fun showPrivacyPolicyWebView(context: Context) {
        mContext = context
        showFragment(PrivacyPolicyFragment())
    }

    override fun showSignInHelpView(userIDFoundCallback: OnUserIDFoundListener) {
        requireInitialization(ShowSignInHelpAction(userIDFoundCallback))
    }

    /**
     * Same pattern as the privacy policy view: mContext is replaced before the terms fragment is
     * shown.
     */
    override fun showTermsAndConditionsWebView(context: Context) {
        mContext = context
        showFragment(TNCFragment())
    }

    override fun showCAFH() {
        requireInitialization(SessionControllerShowCAFH)
    }

    override fun showPEM(user: User) {
        requireInitialization(ShowPemAction(user))
    }

    override fun showKPWa() {
        requireInitialization(ShowKPWaAction)
    }

    override fun showRegistrationWebView() {
        requireInitialization(ShowRegistrationWebViewAction)
    }

    override fun showModalSignIn(handler: AuthenticationHandler) {
        requireInitialization(ShowModalSignInAction(handler))
    }

    override fun showModalSignIn(handler: AuthenticationHandler, title: String) {
        requireInitialization(ShowModalSignInWithTitleAction(handler, title))
    }

    /**
     * No username is passed, and the result goes to the stored authenticationHandler through the
     * MODAL route.
     */
    internal fun authenticateWithBiometricsModally() {
        authenticateWithBiometricsWith(null, SignInFrom.MODAL, authenticationHandler)
    }

    /**
     * Both the device readiness check and the saved opt-in check must pass.
     * canAuthenticateWithBiometrics is itself guarded, so this throws if initialize has not run.
     */
    internal fun authenticateWithBiometricsWith(
        username: String?,
        signInFrom: SignInFrom,
        handler: AuthenticationHandler
    ) {
        // Both the device readiness and the saved opt-in are required. The biometric prompt that
        // unlocks the stored password is set up from IO in the host activity.
        if (isBiometricsReadyToUse(mContext) && canAuthenticateWithBiometrics()) {
            CoroutineScope(IO).launch {
                // Calls the other overload, which takes the handler first, from an IO coroutine.
                authenticateWithBiometricsWith(handler, signInFrom, username)
            }
        } else {
            handler.failure(
                AuthError(
                    "biometricError",
                    mContext.getString(R.string.biometrics_not_saved_title),
                    mContext.getString(R.string.biometrics_not_saved_message)
                )
            )
        }
    }

    /**
     * The activity is stored first, so code resumed by the continuation sees the new one. The
     * isCompleted check keeps a second ready call from resuming an already completed continuation,
     * which would throw.
     */
    internal fun activityReady(activity: FragmentHostActivity) {
        this.activity = activity
        if (::waitForActivity.isInitialized) {
            if (!waitForActivity.isCompleted) {
                waitForActivity.resume(activity)
            }
        }
    }

    /**
     * On a fresh launch the call suspends until activityReady resumes it. If the coroutine is
     * cancelled while waiting, the suspension is cancelled too.
     */
    @VisibleForTesting
    internal suspend fun startActivity(): FragmentHostActivity {
        // A host activity that is already resumed and not finishing is reused; otherwise a new one
        // is launched and this call waits for it.
        if (::activity.isInitialized && !activity.isFinishing && activity.lifecycle.currentState == Lifecycle.State.RESUMED) {
            return activity
        }
        // The continuation is stored before the intent is sent, so activityReady can always find
        // it, even if the activity reports ready quickly.
        activity = suspendCancellableCoroutine { continuation ->
            waitForActivity = continuation
            startFragmentHostActivity()
        }
        // getPreferenceController returns the existing instance once one is set, so this
        // assignment only changes something on the first launch.
        preferenceController = getPreferenceController(activity.applicationContext)
        return activity
    }

    internal fun startFragmentHostActivity() {
        // FLAG_ACTIVITY_NEW_TASK is required by Android when starting an activity from a
        // non-Activity context such as the application context. NO_ANIMATION suppresses the
        // transition.
        Intent(mContext, FragmentHostActivity::class.java).run {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION

            mContext.startActivity(this)
        }
    }

    /**
    Biometric authentication required using KPSecurity's
    biometricAuthenticate will throw KeyPermanentlyInvalidatedException if user enrolls in
    additional biometrics or removes a registered Biometric credential.  In this case we
    should purge all related prefs and keystore items and have the user sign in with password.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun showBiometricAuthenticateDialog(
        username: String?,
        handler: AuthenticationHandler?
    ) {
        // All four catch branches report failure through the handler. The three key-loss branches
        // also purge the keystore and clear the saved biometric username, and only the
        // KeyPermanentlyInvalidatedException branch closes the host activity.
        try {
            KPSecurity.biometricAuthenticate(username)
        } catch (e: UnrecoverableKeyException) {
            Log.e(
                tag,
                "UnrecoverableKeyException: " + e.localizedMessage
            )
            KPSecurity.purgeKeyStore()
            getPreferenceController(activity).removeSavedBiometricUsername()
            val error = AuthError(
                "UnrecoverableKeyException",
                activity.getString(R.string.biometrics_not_saved_title),
                activity.getString(R.string.biometrics_not_saved_message)
            )
            handler?.failure(error)
        } catch (e: UnableToRetreivePasswordException) {
            //the keystore has the key removed, must re-opt-in by asking user's password
            Log.e(
                tag,
                "UnableToRetreivePasswordException: " + e.localizedMessage
            )
            KPSecurity.purgeKeyStore()
            getPreferenceController(activity).removeSavedBiometricUsername()
            val error = AuthError(
                "UnableToRetreivePasswordException",
                activity.getString(R.string.biometrics_not_saved_title),
                activity.getString(R.string.biometrics_not_saved_message)
            )
            handler?.failure(error)
        } catch (e: KeyPermanentlyInvalidatedException) {
            KPSecurity.purgeKeyStore()
            getPreferenceController(activity).removeSavedBiometricUsername()
            activity.finish()
            val error = AuthError(
                "KeyPermanentlyInvalidatedException",
                activity.getString(R.string.biometrics_not_saved_title),
                activity.getString(R.string.biometrics_not_saved_message)
            )
            handler?.failure(error)
        } catch (e: InvalidAlgorithmParameterException) {
            // The stored key and username are left alone here; the user instead sees the
            // needs-fingerprint strings.
            val error = AuthError(
                "InvalidAlgorithmParameterException",
                activity.getString(R.string.biometrics_needs_fingerprint_title),
                activity.getString(R.string.biometrics_needs_fingerprint_message)
            )
            handler?.failure(error)
        }
    }

    internal fun authenticateModally(
        credentials: Credentials,
        loginMode: LoginMode
    ) {
        // Cookies are cleared both before and after waiting for the host activity, so no cookie
        // set during that wait survives into the modal login.
        CoroutineScope(IO).launch {
            KPCookieJar.getInstance().clearCookies()
            startActivity()
            KPCookieJar.getInstance().clearCookies()
            // The fully qualified name selects the package-level function rather than this method,
            // which would just launch again.
            org.kp.mdk.kpconsumerauth.controller.authenticateModally(credentials, loginMode)
        }
    }

    /**
     * Built once from the given context's component and reused on later calls, whatever context
     * they pass.
     */
    internal fun getPreferenceController(context: Context): PreferenceController {
        if (!::preferenceController.isInitialized) {
            preferenceController = DaggerWrapper.getComponent(context)
                .preferenceController
        }
        return preferenceController
    }

    internal fun showFragment(fragment: Fragment) {
        // Runs on Main, so the fragment transaction happens on the UI thread after the host
        // activity is ready. commitAllowingStateLoss avoids the exception a plain commit throws
        // once the state is saved.
        CoroutineScope(Main).launch {
            startActivity()
            activity.supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss()
        }
    }

    /**
     * The answer is saved before branching, so both agreement and refusal are remembered.
     */
    internal fun biometricAnswerCallback(agreed: Boolean) {
        getPreferenceController(activity).saveBiometricOptIn(agreed)
        if (agreed) {
            mEventHandler?.didAcceptBiometricTerms()
            showEnrollInBiometricDialog()
        } else {
            mEventHandler?.didDeclineBiometricTerms()

            // by calling this the client will stop waiting for user's agreement to T&C
            activity.finish()

            // then call again to return a 'success'
            sessionCont.resume(Success(session!!))
        }
    }


    /**
     * Only reached after the terms were accepted.
     */
    private fun showEnrollInBiometricDialog() {
        // The login already succeeded: on success the callback keeps the password behind the
        // biometric key, and both success and a prompt error resolve the pending request with the
        // session.
        initBiometric(true, activity, EnrollBiometricAuthenticationCallback())
        showBiometricAuthenticateDialog(
            credentialsToSaveWithBiometrics.username,
            EnrollBiometricAuthenticationHandler()
        )
    }

    internal fun initBiometric(
        enrolling: Boolean,
        activity: FragmentActivity,
        callback: BiometricPrompt.AuthenticationCallback
    ) {
        KPSecurity.initBiometric(enrolling, activity, callback)
    }

    /**
     * The entry count is read once and one pop is queued per entry. For example, with 3 entries
     * there are 3 calls to popBackStack, which the FragmentManager carries out asynchronously.
     */
    internal fun popFragments() {
        val fm = activity.supportFragmentManager
        for (i in 0 until fm.backStackEntryCount) {
            fm.popBackStack()
        }
    }

    /**
     * Shows an interrupt screen inside the FragmentHostActivity.
     */
    internal fun showInterrupt(
        authInterrupt: AuthInterrupt,
        credentials: Credentials,
        loginMode: LoginMode,
        cont: Continuation<Result<Session, AuthError>>
    ) {
        // Fired before the branch, so the client hears it even for FIRST_TIME_SIGNON, which shows
        // no screen.
        mEventHandler?.willDisplayInterrupt()
        if (authInterrupt.interruptType == InterruptType.FIRST_TIME_SIGNON) {
            // Logs in again with the same credentials and continuation, leaving the fingerprint
            // flag at its null default.
            authenticateWith(credentials, loginMode, cont)
        } else {
            // The handler keeps the credentials, the mode and cont so the interrupt screen's
            // answer can carry on the same request.
            interruptHandler = SessionInterruptHandler(credentials, loginMode, cont)

            try {
                val interrupt: InterruptFragment = InterruptFactory.getInterrupt(
                    authInterrupt,
                    mEnvironmentConfig, mClientInfo
                )
                activity.supportFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.fragment_container,
                        interrupt
                    )
                    .addToBackStack(null)
                    .commitAllowingStateLoss()
            } catch (e: IllegalStateException) {
            }
        }
    }

    internal fun updateUserCredentials(
        userResponseChangePassword: HashMap<String, String>,
        userResponse: HashMap<String, String>,
        credentials: Credentials
    ): Credentials {
        lateinit var newCredentials: Credentials
        // The key is checked in the change-password map, but the new value is read from
        // userResponse. For example, with a PASSWORD entry present and userResponse holding
        // "new1", the result is the old username with password "new1".
        if (userResponseChangePassword.containsKey(InterruptJsonMap.PASSWORD)) {
            updateCredentialsWithPassword(userResponse[InterruptJsonMap.PASSWORD], credentials)?.let {
                newCredentials = it
            }
        } else {
            // Without a password entry, the result is a new Credentials object with the same
            // username and password.
            newCredentials = Credentials(credentials.username, credentials.password)
        }
        return newCredentials
    }

    internal fun sendResultToClientCallback(result: Result<Session, AuthError>) {
        // Routing to the client's handler and finishing run on Main, so the client callback and
        // the activity close happen on the UI thread.
        CoroutineScope(Main).launch {
            // The fully qualified call targets the package-level router, not this method, which
            // would otherwise call itself.
            org.kp.mdk.kpconsumerauth.controller.sendResultToClientCallback(result)
            activity.finish()
        }
    }

    private fun updateCredentialsWithPassword(
        password: String?, credentials: Credentials
    ): Credentials? {
        // Both null and "" give null.
        return if (password != null && password.isNotEmpty()) {
            Credentials(credentials.username, password)
        } else {
            null
        }
    }

    /**
     * Returns true and saves the username on the first login on a ready device, or when a
     * different user logs in. For example, saved "alice" with login "bob" saves "bob" and returns
     * true, and login "alice" returns false. It returns false and saves nothing when biometrics
     * are not ready.
     */
    internal fun shouldShowBiometricTerms(credentials: Credentials): Boolean {
        if (isBiometricsReadyToUse(mContext)) {
            if (!getPreferenceController(mContext).savedBiometricUsernameExists()) {
                getPreferenceController(mContext).saveBiometricUsername(credentials.username)
                return true
            }
            getPreferenceController(mContext).getBiometricOptIn()
            if (getPreferenceController(mContext).getSavedBiometricUsername() != credentials.username) {
                getPreferenceController(mContext).saveBiometricUsername(credentials.username)
                return true
            }
        }
        return false
    }

    internal fun showBiometricTermsAndConditions() {
        // Replaces the container without adding to the back stack, unlike interrupt screens.
        val biometricTermsFragment = BiometricTermsFragment()
        try {
            activity.let {
                it.supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container, biometricTermsFragment)
                    .commitAllowingStateLoss()
            }
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * On Main, the pending request is resumed with the error and the host activity is closed. The
     * title and description are then set from the unable-to-authenticate strings, with the error
     * code inserted into the status message, and that description is shown as a short toast.
     */
    private fun showInterruptError(authError: AuthError, context: Context) {
        CoroutineScope(Main).launch {
            sessionCont.resume(Err(authError))
            activity.finish()
            authError.title = context.getString(R.string.error_unable_to_authenticate_title)
            authError.description = context.getString(
                R.string.error_unable_to_authenticate_with_status_message,
                authError.code
            )
            mEventHandler?.willDisplayError()
            Toast.makeText(context, authError.description, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Test-helpers
     */

    internal fun setAuthRepository(authRepoForTesting: AuthRepository) {
        // Replaces the repository built by initialize; a later initialize overwrites it again.
        authRepository = authRepoForTesting
    }

    internal fun setKeepAliveLifecycleController(
        keepAliveLifecycleControllerForTesting: KeepAliveLifecycleController
    ) {
        // Only swaps the reference; it does not stop the current controller or change lifecycle
        // observers.
        keepAliveController = keepAliveLifecycleControllerForTesting
    }

    internal fun setPreferenceController(preferenceControllerForTesting: PreferenceController) {
        // Set before first use, so getPreferenceController returns this instance instead of
        // building one.
        preferenceController = preferenceControllerForTesting
    }
}
