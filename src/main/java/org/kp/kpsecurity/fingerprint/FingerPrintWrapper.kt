/*
 * Drives the older fingerprint flow. initFingerPrint reads the AES key stored under a fixed alias
 * in the Android keystore and wraps the cipher from Crypto.cipherInit in a
 * FingerprintManager.CryptoObject. It then hands that object to a new dialog fragment, and both
 * are kept in shared object state. showFragment separately builds and shows a dialog, passing its
 * stage and enrolling flag as bundle arguments. Any key or keystore failure makes initFingerPrint
 * return false instead of throwing.
 */
package org.kp.kpsecurity.fingerprint

import android.app.DialogFragment
import android.app.FragmentManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.security.keystore.KeyPermanentlyInvalidatedException
import org.kp.kpsecurity.FingerPrintCallBack
import org.kp.kpsecurity.KPSecurityLog
import org.kp.kpsecurity.fingerprint.ui.FingerprintDialogFragment
import org.kp.kpsecurity.security.Crypto
import java.security.KeyStore
import javax.crypto.SecretKey

/**
 * Finger Print wrapper class for initializing fingerprint key alias,  fingerprint service verification etc...
 */
object FingerPrintWrapper {

    /**
     * Loaded by initFingerPrint and null until then.
     */
    private var keyStore: KeyStore? = null
    /**
     * Set only after initFingerPrint gets a cipher, and readable outside but writable only here.
     */
    var cryptoObject: FingerprintManager.CryptoObject? = null
        private set
    private var dialogFragment: FingerprintDialogFragment? = null

    /**
     * Shows the fingerprint dialog for the given stage.
     */
    @JvmStatic
    fun showFragment(fragmentManager: FragmentManager?, stage: FingerprintDialogFragment.Stage?, isEnrolling: Boolean, listener: FingerPrintCallBack?) {
        val dialogFragment: DialogFragment = FingerprintDialogFragment()
        val bundle = Bundle()
        bundle.putSerializable("FingerprintDialogFragment.FINGERPRINT_STAGE", stage)
        bundle.putBoolean("FingerprintDialogFragment.FINGERPRINT_INIT_MODE", isEnrolling)
        dialogFragment.arguments = bundle
        dialogFragment.show(fragmentManager, "FingerprintFragment")
    }

    /**
     * initialize Key derivation.
     */
    @Deprecated("Use {@link #initBiometric(boolean, Fragment, BiometricPrompt.AuthenticationCallback)} or {@link #initBiometric(boolean, FragmentActivity, BiometricPrompt.AuthenticationCallback)}\n" +
            "      to setup BiometricPrompt and {@link #biometricAuthenticate()} to show the Biometric UI.\n" +
            "     \n" +
            "      ")
    fun initFingerPrint() = try {
        keyStore = KeyStore.getInstance("AndroidKeyStore")


        keyStore?.load(null)
        // A missing key makes getKey return null, and the cast to SecretKey then throws, which the
        // generic catch logs as no key under the alias.
        var key =
            keyStore?.getKey("KPSecurityKey", null) as SecretKey
        val cipher = Crypto.cipherInit(key, "AES", 0)
        if (cipher != null) {
            cryptoObject = FingerprintManager.CryptoObject(cipher)
            dialogFragment = FingerprintDialogFragment()
            dialogFragment!!.setCryptoObject(cryptoObject)
            true
        } else {
            false
        }
    } catch (e: KeyPermanentlyInvalidatedException) {
        // A key that the platform has invalidated ends in false like any other failure, only with
        // its own log message.
        KPSecurityLog.i("FingerPrintWrapper", "Key Permanent Invalid Exception thrown:" + KPSecurityLog.getStackTraceString(e))
        false

    } catch (e: Exception) {
        KPSecurityLog.i("FingerPrintWrapper", "No key found under alias: " + KPSecurityLog.getStackTraceString(e))
        false
    }
}
