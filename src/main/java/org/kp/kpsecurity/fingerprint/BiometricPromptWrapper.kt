package org.kp.kpsecurity.fingerprint

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.concurrent.Executor
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import kotlin.jvm.JvmOverloads
import org.kp.kpsecurity.KPSecurity
import org.kp.kpsecurity.security.UnableToRetreivePasswordException

/**
 * BiometricPromptWrapper
 * Initializes BiometricPrompt fow Android Fingerprint.
 */
class BiometricPromptWrapper {

    private var biometricPrompt: BiometricPrompt
    private lateinit var mPromptInfo: BiometricPrompt.PromptInfo
    private var sharedPreferences: SharedPreferences?
    private var context : Context
    private var enrolling: Boolean

    /**
     *
     * @param fragment The [Fragment] to use for the lifecycle
     * @param authenticationCallback The [BiometricPrompt.AuthenticationCallback].
     * @param isEnrolling Whether the setup is for enrollment, and not for authentication.
     */
    @JvmOverloads constructor(fragment: Fragment, authenticationCallback: BiometricPrompt.AuthenticationCallback
                              , isEnrolling: Boolean = false) {

        biometricPrompt = BiometricPrompt(fragment, MainThreadExecutor(), authenticationCallback)
        // This throws if the fragment is not yet attached to a context.
        context = fragment.context!!
        enrolling = isEnrolling
        // Stored values, including the IV read in authenticate, come from these encrypted
        // preferences.
        sharedPreferences = KPSecurity.getEncryptedSharedPreferences(context)
        buildPromptInfo(fragment.context, isEnrolling)
    }

    /**
     *
     * @param activity The [FragmentActivity] to use for the lifecycle
     * @param authenticationCallback The [BiometricPrompt.AuthenticationCallback].
     * @param isEnrolling Whether the setup is for enrollment, and not for authentication.
     */
    @JvmOverloads constructor(activity: FragmentActivity, authenticationCallback: BiometricPrompt.AuthenticationCallback
                          , isEnrolling: Boolean = false) {

        biometricPrompt = BiometricPrompt(activity, MainThreadExecutor(), authenticationCallback)
        context = activity
        enrolling = isEnrolling
        sharedPreferences = KPSecurity.getEncryptedSharedPreferences(activity)
        buildPromptInfo(activity, isEnrolling)
    }

    /**
     * Build prompt info based on enroll or authentication mode.
     * Changes header and UI label based on setting, to maintain custom label based on app flow
     */
    private fun buildPromptInfo(context: Context?, enrolling: Boolean){
        val promptBuilder = BiometricPrompt.PromptInfo.Builder()
            .setDescription(context!!.getString(R.string.fingerprint_description_header))
            .setNegativeButtonText(context.getString(R.string.fingerprint_cancel))

        if (enrolling) {
            promptBuilder.setTitle(context.getString(R.string.fingerprint_enroll_description))
        } else {
            promptBuilder.setTitle(context.getString(R.string.fingerprint_sign_in_description))
        }

        // Requests an explicit confirmation tap after a passive biometric match.
        promptBuilder.setConfirmationRequired(true)
        mPromptInfo = promptBuilder.build()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    @Throws(InvalidAlgorithmParameterException::class, UnrecoverableKeyException::class, UnableToRetreivePasswordException::class)
    @JvmOverloads fun authenticate(username: String? = "") {

        //to auto trigger user to re enroll biometrics
        if(username != null && KPSecurity.isPasswordUpdateNeededForBiometricSecurity(username, context))
            enrolling = true

        // Without saved credentials there is nothing to decrypt, so the user only gets a notice
        // and no prompt.
        if (!enrolling && !KPSecurity.isCredentialSaved()) {
            var dialog: AlertDialog
            val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.DialogTheme))
            builder.setMessage(R.string.no_user_name_pwd_enrolled)
                .setPositiveButton(R.string.fingerprint_ok, null)
            // Create the AlertDialog object and show it
            dialog = builder.create()
            dialog.show()

        } else {
            val cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
                    KeyProperties.BLOCK_MODE_CBC + "/" +
                    KeyProperties.ENCRYPTION_PADDING_PKCS7)

            // getSecretKey throws NullPointerException when no key exists under the alias, since the
            // null result cannot be cast; that case creates the key once and reads it again.
            val secretKey = try {
                getSecretKey()
            } catch (e: NullPointerException) {
                val keyGenSpec = KeyGenParameterSpec.Builder(
                    "secretKey",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .build()

                val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                keyGenerator.init(keyGenSpec)
                keyGenerator.generateKey()
                getSecretKey()
            }
            if (enrolling) {
                // Encrypt mode lets the cipher pick a fresh IV; it must be saved under
                // BIOMETRIC_PASSWORD_IV_KEY for later decryption.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)
                biometricPrompt.authenticate(mPromptInfo, BiometricPrompt.CryptoObject(cipher))
            } else {
                // Decryption needs the IV from enrollment; a missing entry means nothing can be
                // decrypted and is raised to the caller.
                val password = sharedPreferences?.getString("BIOMETRIC_PASSWORD_IV_KEY", null)
                        ?: throw UnableToRetreivePasswordException("No password saved")
                val encryptionIV = Base64.decode(password, Base64.DEFAULT)
                // The IV must be the same one used at encryption, or the decrypted data will not
                // match.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(encryptionIV))
                biometricPrompt.authenticate(mPromptInfo, BiometricPrompt.CryptoObject(cipher))
            }
        }
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class, CertificateException::class)
    private fun getSecretKey():SecretKey{
        // The Keystore that contains the secret key.
        val androidKeyStore = "AndroidKeyStore"
        // Name of your generated secret key.
        val keyName = "secretKey"

        // The Android keystore needs load(null) before use; it takes no stream or password.
        return KeyStore.getInstance(androidKeyStore).apply{
            load(null)
        }.getKey(keyName,null) as SecretKey
    }

    /**
     * Delivers BiometricPrompt callbacks on the main thread so callers may touch the UI from them.
     */
    inner class MainThreadExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())

        override fun execute(r: Runnable) {
            handler.post(r)
        }
    }

    companion object
}
