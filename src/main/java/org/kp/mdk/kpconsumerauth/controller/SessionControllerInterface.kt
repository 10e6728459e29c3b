package org.kp.mdk.kpconsumerauth.controller

import android.content.Context
import java.io.Serializable
import org.kp.mdk.kpconsumerauth.model.AuthenticationHandler
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.EventHandler
import org.kp.mdk.kpconsumerauth.model.LoginMode
import org.kp.mdk.kpconsumerauth.model.SignOutHandler
import org.kp.mdk.kpconsumerauth.model.User
import org.kp.mdk.kpconsumerauth.ui.OnUserIDFoundListener

/**
 * SessionController provides an interface to the Authentication Android UI View Controller sub library.
 *
 * It contains functions for controlling the authentication flow, including showing PEM and Modal Sign In
 */
interface SessionControllerInterface : Serializable {

    /**
     * Initialising Session Controller
     * returns SessionController.
     */
    fun initialize(
            context: Context,
            environmentConfig: EnvironmentConfig,
            clientInfo: ClientInfo,
            eventHandler: EventHandler?
    ) : SessionController

    /**
     * Starts sign-in with the given credentials and mode; the result is delivered through the
     * handler.
     */
    fun authenticate(credentials: Credentials, loginMode: LoginMode, handler: AuthenticationHandler)

    
    /***
     * This particular call is specific to one client app and should generally not
     * be used except in specific circumstances.
     *
     * @param fingerprintCheckboxValue Should the Fingerprint Checkbox be 'Checked' when the
     * interrupt screen appears?
     */
    @Deprecated(
            message = "This particular call is specific to PartnerApp and should generally not\n" +
            "be used except in specific circumstances. Consult with Platform Group if in doubt."
    )
    fun authenticate(credentials: Credentials, loginMode: LoginMode, handler: AuthenticationHandler,
                     fingerprintCheckboxValue: Boolean)

    /**
     * Logs out the current session, then calls the handler's completion on the main thread.
     */
    fun signOut(signOutHandler: SignOutHandler)

    /**
     * Show SignInHelpFragment with result callback
     * @param userIDFoundCallback callback interface that passes the found User ID back to the client.
     */
    fun showSignInHelpView(userIDFoundCallback: OnUserIDFoundListener)
    /**
     * Show ModalSignInView of Authentication View Controller
     * Displays ModalSignInFragment
     */
    fun showModalSignIn(handler: AuthenticationHandler)

    /**
     * Same as showModalSignIn(handler), with a custom title shown on the sign-in screen.
     */
    fun showModalSignIn(handler: AuthenticationHandler, title: String)

    /**
     * Show PreEffectiveMemberFragment of Authentication View Controller
     * Displays PreEffectiveMemberFragment
     */
    fun showPEM(user: User)

    /**
     * Shows the self-registration web screen using the configured environment and client info.
     */
    fun showRegistrationWebView()

    /**
     * Shows the CAFH screen.
     */
    fun showCAFH()

    /**
     * Shows the KPWa screen.
     */
    fun showKPWa()

    /**
     * Returns the user name stored for biometric sign-in, or null if none is stored.
     */
    fun getBiometricUserName(context: Context): String?
    
    fun saveBiometricUserName(context: Context, username: String?)
    
    /**
     * Reports whether the device has biometric hardware, which is separate from whether biometrics
     * are ready to use.
     */
    fun isBiometricHardwareAvailable(context: Context): Boolean
    
    fun isBiometricsReadyToUse(context: Context): Boolean
    
    /**
     * The username defaults to null, so callers may pass only the handler by name.
     */
    fun authenticateWithBiometrics(username: String? = null, handler: AuthenticationHandler)
    
    fun resetBiometricTermsAnswer()

    fun biometricOptIn()
    
    fun biometricOptOut()

    /**
     * Reports whether a biometric sign-in attempt can be made now.
     */
    fun canAuthenticateWithBiometrics(): Boolean

    /**
     * Show the Privacy Policy web screen in the calling context
     */
    fun showPrivacyPolicyWebView(context: Context)

    /**
     * Show the Terms & Conditions web screen in the calling context
     */
    fun showTermsAndConditionsWebView(context: Context)

    /**
     * Save the user name if the client app wants to use "Remember Me"
     * functionality.
     */
    fun saveRememberMeUserName(context: Context, username: String?)

    /**
     * Get the "Remember Me" user name
     */
    fun getRememberMeUserName(context: Context): String?

    fun getOBSSOCookie(): String

    /**
     * Returns the LTPA2 token, or null when none is available.
     */
    fun getLTPATwoToken(): String?

    fun getFormattedLTPATwoToken(): String?
}
