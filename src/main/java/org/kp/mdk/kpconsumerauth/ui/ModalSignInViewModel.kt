/*
 * Holds the sign-in screen's state and passes each request on to the SessionController object.
 * authenticate sets loading to true before it hands the credentials to the controller, while the
 * remember-me, biometric user name and biometric readiness methods pass straight through to it.
 * The mutable LiveData fields back the read-only isLoading and hasBiometricError views that the
 * fragment observes.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.LoginMode

class ModalSignInViewModel(application: Application) : AndroidViewModel(application) {
    private val tag = ModalSignInViewModel::class.java.simpleName
    /**
     * A getter that returns the SessionController object, so every call reaches the same shared
     * controller.
     */
    private val controller: SessionController get() = SessionController
    var isLoadingLiveData = MutableLiveData<Boolean>()
    var hasBiometricErrorLiveData = MutableLiveData<Boolean>()

    fun authenticate(userName: String, password: String, loginMode: LoginMode) {
        // Uses setValue, so this must be called on the main thread; observers see true before the
        // controller call starts.
        isLoadingLiveData.value = true
        SessionController.authenticateModally(Credentials(userName, password), loginMode)
    }

    /**
     * A null userName is passed through unchanged; the fragment passes null to clear the saved
     * name.
     */
    fun addRememberMeUserName(context: Context, userName: String?) {
        controller.saveRememberMeUserName(context, userName)
    }

    fun authenticateWithBiometrics(context: Context) {
        controller.authenticateWithBiometricsModally()
    }

    fun hasSavedRememberMeUserName(): Boolean {
        // Checks the remember-me user name using the application context.
        return controller.getRememberMeUserName(getApplication<Application>()) != null
    }

    fun getSavedRememberMeUserName(context: Context): String? {
        return controller.getRememberMeUserName(context)
    }

    fun getUserName(context: Context): String? {
        return controller.getBiometricUserName(context)
    }

    fun isBiometricsAvailable(context: Context): Boolean {
       return controller.isBiometricsReadyToUse(context)
    }

    /**
     * Read-only views of the mutable fields, so observers cannot set values through them.
     */
    val isLoading: LiveData<Boolean> get() = isLoadingLiveData
    val hasBiometricError: LiveData<Boolean> get() = hasBiometricErrorLiveData
}
