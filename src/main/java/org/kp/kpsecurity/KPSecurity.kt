package org.kp.kpsecurity

import android.annotation.TargetApi
import android.app.FragmentManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.io.IOException
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.UnrecoverableKeyException
import java.util.Arrays
import org.kp.kpsecurity.fingerprint.BiometricPromptWrapper
import org.kp.kpsecurity.fingerprint.FingerPrintWrapper
import org.kp.kpsecurity.fingerprint.ui.FingerprintDialogFragment
import org.kp.kpsecurity.security.KeyStoreManager
import org.kp.kpsecurity.security.UnableToRetreivePasswordException

/**
 * Generic Security Library for credential and fingerprint authentication using Android
 * implementation of Secure Key Store.
 *
 */
object KPSecurity {

    private const val BIOMETRIC_PASSWORD_KEY = "BIOMETRIC_PASSWORD_KEY"
    private const val BIOMETRIC_PASSWORD_IV_KEY = "BIOMETRIC_PASSWORD_IV_KEY"
    private const val androidKeyStore = "AndroidKeyStore"
    private const val timeFingerPrint = "TIME_FINGERPRINT_IS_ENABLED"
    private const val keyForBoolean = "Key_Bool"
    private const val keyForCount = "Key"
    private const val serviceCounter = "ServiceCounter"
    private const val serviceTime = "Service"
    private const val androidFragment = "FingerprintFragment"

    /**
     * FingerPrint attempts allowed before timer is set to disable finger print id.
     *
     * return 5.
     **/
    @Deprecated("no longer needed with new Biometric API\n     \n      ")
    val fingerPrintAttempts: Int = 5

    /**
     * FingerPrint Timer used to reset to the number of sec to disable fingerprint scanner after too many attempts
     *
     * return default of 40,000 (40 sec).
     **/
    var counterTimer: Long = 40000L
        @Deprecated("no longer needed with new Biometric API.\n      ")
        get
        @Deprecated("no longer needed with new Biometric API\n     \n      ")
        set(counterTimer) {
            // Only values strictly greater than the current one are accepted. Starting at 40000,
            // setting 30000 or 40000 is ignored and logged. Setting 60000 is accepted, and after
            // that 50000 is also ignored.
            if (counterTimer > field)
                field = counterTimer
            else
                KPSecurityLog.i(KPSecurity::class.java.simpleName, "Counter Timer cannot be less then 40 seconds")
        }

    /**
     * FingerPrintCallBack : Instance of the FingerPrint Callback.
     **/
    @Deprecated("no longer needed with new Biometric API\n     \n      ")
    var fingerPrintCallBack: FingerPrintCallBack? = null

    internal var biometricPromptWrapper: BiometricPromptWrapper? = null

    /**
     * Decrypt the password stored for biometric authentication.
     *
     * Be sure to call BiometricPrompt.authenticate() before calling any other
     * methods in this class to ensure functionality works properly.
     *
     * Also note that this method requires authentication for previously encrypted credentials
     * and will re-encrypt after successful authentication.
     *
     * username : String - Username or key label for the stored credential(s).
     *
     * context : Context - Application context.
     *
     * result : BiometricPrompt.AuthenticationResult - Result from the BiometricPrompt.AuthenticationCallback.
     *
     * return val: return : String? - Password if any, otherwise null.
     */
    @JvmStatic
    fun biometricDecryptPassword(username: String, context: Context?, result: BiometricPrompt.AuthenticationResult): String? {
        // When credentials still exist in the Android Key Store we:
        //   a) migrate them from Android Key Store to the encrypted shared prefs and
        //   b) delete them so they're no longer stored in Android Key Store and are stored only in shared prefs.

        return if (isPasswordUpdateNeededForBiometricSecurity(username, context)) {
            //Retrieve credentials:
            val password = decryptCredentials(username, context)
            // On the migration path the Key Store password is re-encrypted into the encrypted
            // prefs before its key is deleted. After that,
            // isPasswordUpdateNeededForBiometricSecurity finds nothing, and later calls take the
            // shared-prefs branch.
            if (password != null) {
                // Add the previously encrypted password to encrypted shared prefs using Biometric Prompt methods.
                // The Key Store entry is deleted only when biometricEncryptPassword succeeded.
                if (biometricEncryptPassword(username, password, context, result)) {
                    deleteKey(username)
                }
            }
            // The returned password is the one read from the Key Store, not a value read back from
            // the encrypted prefs.
            password
        } else {
            // Retrieve credentials using EncryptedSharedPreferences.
            // First we must retrieve the String representation of byte array and then convert it and pass to decrypt method.
            // This method needs the cipher from the result to decrypt the input data, and return String of the decrypted password
            val sharedPref = context?.let { getEncryptedSharedPreferences(it) }
            // A missing BIOMETRIC_PASSWORD_KEY entry, or a null context, gives null bytes here, so
            // the method returns null.
            val inputBytes = convertStringToByteArray(sharedPref?.getString(BIOMETRIC_PASSWORD_KEY, null))
            val decryptedBytes = decryptPasswordToBytes(inputBytes, result)
            decryptedBytes?.let {
                String(decryptedBytes, Charset.defaultCharset())
            }
        }
    }

    /**
     * Save encrypted password in encrypted shared preferences.
     *
     * username : String - Username or key label for the stored credential.
     *
     * password : String - Password in clear text.
     *
     * context : Context - Application context
     *
     * result : BiometricPrompt.AuthenticationResult - Result from the BiometricPrompt.AuthenticationCallback
     *
     * return true if Credential entry is successful otherwise false.
     */
    @JvmStatic
    fun biometricEncryptPassword(username: String, password: String, context: Context?, result: BiometricPrompt.AuthenticationResult): Boolean {

        // Every exception from the cipher or the prefs editor becomes a logged false. No exception
        // reaches the caller.
        return try {
            // This method needs the cipher from the result and plain text for the data that needs to be encrypted
            // and returns ByteArray of the encrypted text
            val cipher = result.cryptoObject?.cipher
            // When the result carries no cipher, encryptedPass is null and Arrays.toString gives
            // "null".
            val encryptedPass = cipher?.doFinal(password.toByteArray(Charsets.UTF_8))
            // Arrays.toString writes the bytes as signed decimals, for example "[12, -3, 127]".
            // convertStringToByteArray depends on exactly this bracket and ", " format to rebuild
            // the array, so both sides must change together.
            val encryptedString = Arrays.toString(encryptedPass)

            // Get cipher IV for decryption:
            val ivString: String? = Base64.encodeToString(cipher?.iv, Base64.DEFAULT)

            //Store encrypted data (stored as a String representation of byte array)
            val sharedPref = context?.let { getEncryptedSharedPreferences(it) }
            // apply writes asynchronously. Both entries are queued in one edit, so they land
            // together.
            sharedPref?.edit()?.apply {
                putString(BIOMETRIC_PASSWORD_KEY, encryptedString)
                putString(BIOMETRIC_PASSWORD_IV_KEY, ivString)
                apply()
            }
            // true is also returned when context is null and nothing was written.
            true
        } catch (error: Exception) {
            Log.e(KPSecurity::class.java.simpleName, "biometricEncryptPassword ${error.message}")
            false
        }
    }

    /**
     * Decrypt credentials stored in the Android Key Store.
     *
     * username : String - Username or key label for the stored credential(s).
     *
     * context : Context - Application context.
     *
     * return val: return : String? - Password if any, or an empty string if username is empty.
     */
    @Deprecated("Use {@link #biometricDecryptPassword(username: String, context: Context?, result: BiometricPrompt.AuthenticationResult)}  instead.")
    @JvmStatic
    fun decryptCredentials(username: String, context: Context?): String? {
        // Trimming removes leading and trailing characters up to and including space, control
        // characters among them. So " bob " and "bob" reach the same Key Store entry. The
        // context!! throws NullPointerException when the username is non-empty and the context is
        // null.
        return if (username.isNotEmpty()) KeyStoreManager.decryptString(username.trim { it <= ' ' }, context!!) else ""
    }

    /**
     * Decrypt data using encrypted shared preferences.
     *
     * key: The key string to look up
     *
     * context: Application context
     *
     * return val: return : String- Decrypted value string or an empty string if there is none.
     */
    @JvmStatic
    fun decryptData(key: String?, context: Context): String {
        // A null from createEncryptedPreferences makes the !! throw NullPointerException.
        val sharedPref = createEncryptedPreferences(context)
        // A missing key yields "".
        return sharedPref!!.getString(key, "") ?: ""
    }

    /**
     * Deletes a specific key used to access credential value.
     *
     * username : String - Username or key label for the stored credential(s).
     *
     * return true if deletion is successful and false otherwise.
     */
    @JvmStatic
    fun deleteKey(username: String): Boolean = if (username.isNotEmpty()) KeyStoreManager.deleteKey(username.trim { it <= ' ' }) else false

    /**
     * This method disables fingerprint for a period of time
     * and stores the disabled flag in SharedPreferences.
     *
     * isDisabled : Boolean - This is to tell if application needs to be reset.
     *
     * context :  Context - Application context.
     *
     * lengthOfDisable : Long - (Optional) Can be sent null. Provide the length to disable fingerprint scanning.
     *
     *
     * This method is being @Deprecated due to the new BiometricPrompt class taking over this functionality.
     */
    @Deprecated("no longer needed with new Biometric API\n     \n      ", level = DeprecationLevel.WARNING)
    @JvmStatic
    fun disableFingerprint(isDisabled: Boolean, context: Context, lengthOfDisable: Long?) {
        // default is the counter timer in seconds.
        val default = counterTimer / 1000
        // counterTimer is in milliseconds, while disableCounter is in seconds: 40000 gives 40.
        var disableCounter: Long = default

        // Plain, unencrypted prefs in a file named "AndroidKeyStore". The disable flag, the enable
        // time, the attempt count and the service counter/time all live in this file.
        val sharedPref = context.getSharedPreferences(androidKeyStore, MODE_PRIVATE)
        val currentTime = System.currentTimeMillis()

        val editor = sharedPref.edit()
        if (null != lengthOfDisable)
            // A requested length shorter than the default is ignored. With the default 40, a
            // request of 10 still disables for 40 seconds, and 120 disables for 120.
            if (lengthOfDisable >= default)
                disableCounter = lengthOfDisable

        // The stored value is the wall-clock time, in milliseconds, at which fingerprint becomes
        // usable again. For a 120-second disable this is now + 120000.
        editor.putLong(timeFingerPrint, currentTime + (disableCounter * 1000))
        editor.putBoolean(keyForBoolean, isDisabled)
        editor.apply()
    }

    /**
     * @param key  : String - Key label for string to be stored.
     * @param value : String  - Value that the key label represents.
     * @param context :  Context - Application context.
     *
     * return true if Credential entry is successful otherwise false.
     */
    @Deprecated("Use {@link #biometricEncryptPassword(username: String, password: String, context: Context?, result: BiometricPrompt.AuthenticationResult)} instead.")
    @JvmStatic
    fun encryptCredentials(key: String, value: String, context: Context?): Boolean {
        // Empty keys or values are rejected with false before the Key Store is touched. The key is
        // trimmed the same way as in decryptCredentials and deleteKey, so all three address the
        // same entry.
        return if (key.isNotEmpty() && value.isNotEmpty()) KeyStoreManager.initKeyStore(key.trim { it <= ' ' }, value, context!!) else false
    }

    /**
     * Encrypt data using encrypted shared preferences.
     *
     * key: The key string to be stored
     *
     * value: The value string to be stored
     *
     * context: Application context.
     *
     * return true if Credential entry is successful otherwise false.
     */
    @JvmStatic
    fun encryptData(key: String?, value: String?, context: Context): Boolean {
        val sharedPref = createEncryptedPreferences(context)
        // commit writes synchronously and returns whether the write succeeded. If the prefs could
        // not be created, the chain is null and !! throws.
        return sharedPref?.edit()?.putString(key, value)?.commit()!!
    }

    /**
     * Retrieves encrypted shared preferences for management of key-value pairs outside of biometric encryption.
     *
     * context: Application context.
     *
     * return an instance of [SharedPreferences] that encrypts keys and values.
     */
    @JvmStatic
    fun getEncryptedSharedPreferences(context: Context): SharedPreferences? {
        return createEncryptedPreferences(context)
    }

    /**
     * Creates the encrypted shared preferences, or returns null if they could not be created.
     *
     * context: Application context.
     */
    fun createEncryptedPreferences(context: Context): SharedPreferences? {
        try {
            // Every call opens the same "encrypted_shared_prefs" file. MasterKeys.getOrCreate
            // reuses an existing master key under its alias rather than making a new one each
            // time.
            return EncryptedSharedPreferences.create(
                "encrypted_shared_prefs",
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: GeneralSecurityException) {
            // Both failure kinds are only logged, and the method falls through to return null.
            e.printStackTrace()
            KPSecurityLog.i(KPSecurity::class.java.simpleName, "GeneralSecurityException for MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)")
        } catch (e: IOException) {
            e.printStackTrace()
            KPSecurityLog.i(KPSecurity::class.java.simpleName, "IOException for EncryptedSharedPreferences")
        }
        return null
    }

    /**
     * DialogFragment that shows up by taking custom colors based on
     * the specification from product design and an instance of the
     * Fingerprint callback.
     *
     * fragmentManager : FragmentManager - this is needed to start the DialogFragment Fragment.
     *
     * fingerPrintListener : FingerPrintCallBack  - Implementation of the callback for getting data from fingerprint.
     *
     * context :  Context - Application context.
     *
     */
    @Deprecated("Use {@link #initBiometric(boolean, Fragment, BiometricPrompt.AuthenticationCallback)} or {@link #initBiometric(boolean, FragmentActivity, BiometricPrompt.AuthenticationCallback)}\n      to setup BiometricPrompt and {@link #biometricAuthenticate()} to show the Biometric UI.\n     \n      ", level = DeprecationLevel.WARNING)
    @TargetApi(Build.VERSION_CODES.M)
    fun initFingerprint(fragmentManager: FragmentManager, fingerPrintListener: FingerPrintCallBack?, context: Context) {
        // The tag lookup keeps a second dialog from opening while one is already shown. The
        // callback is stored only when the dialog is actually shown.
        if (isFingerprintAvailable(context) && null == fragmentManager.findFragmentByTag(androidFragment)) {
            // Show the fingerprint dialog if it is not already showing.
            fingerPrintCallBack = fingerPrintListener
            FingerPrintWrapper.showFragment(fragmentManager, FingerprintDialogFragment.Stage.FINGERPRINT, false, fingerPrintListener)
        }
    }

    /**
     * DialogFragment that shows up by taking custom colors based on
     * the specification from product design and an instance of the
     * Fingerprint callback.
     *
     * fragmentManager : FragmentManager - this is needed to start the DialogFragment Fragment.
     *
     * fingerPrintListener : FingerPrintCallBack  - Implementation of the callback for getting data from fingerprint.
     *
     * isEnrolling : Boolean - Parameter to determine if it's for enrollment or authentication.
     *
     * context :  Context - Application context.
     *
     */
    @Deprecated("Use {@link #initBiometric(boolean, Fragment, BiometricPrompt.AuthenticationCallback)} or {@link #initBiometric(boolean, FragmentActivity, BiometricPrompt.AuthenticationCallback)}\n      to setup BiometricPrompt and {@link #biometricAuthenticate()} to show the Biometric UI.\n     \n      ", level = DeprecationLevel.WARNING)
    @TargetApi(Build.VERSION_CODES.M)
    fun initFingerprint(fragmentManager: FragmentManager, fingerPrintListener: FingerPrintCallBack?, isEnrolling: Boolean, context: Context) {
        // Same guard as the overload above. Here the enrolling flag is passed through to the
        // dialog.
        if (isFingerprintAvailable(context) && null == fragmentManager.findFragmentByTag(androidFragment)) {
            fingerPrintCallBack = fingerPrintListener
            FingerPrintWrapper.showFragment(fragmentManager, FingerprintDialogFragment.Stage.FINGERPRINT, isEnrolling, fingerPrintListener)
        }
    }

    /**
     * Initialize biometric with prompt.
     *
     * isEnrolling: Boolean - Parameter to determine if it's for enrollment or authentication.
     *
     * fragment : Fragment - Fragment from where we need to prompt for biometric.
     *
     * authenticationCallback: BiometricPrompt.AuthenticationCallback Callback to be initialized for Biometrics.
     */
    @JvmStatic
    fun initBiometric(isEnrolling: Boolean, fragment: Fragment, authenticationCallback: BiometricPrompt.AuthenticationCallback) {
        // When the prompt is not ready, the previous wrapper is kept, or stays null.
        // biometricAuthenticate then uses that older wrapper, or does nothing.
        if (isBiometricPromptReadyToUse(fragment.context)) {
            biometricPromptWrapper = BiometricPromptWrapper(fragment, authenticationCallback, isEnrolling)
        }
    }

    /**
     * Initialize biometric with prompt.
     *
     * isEnrolling: Boolean - Parameter to determine if it's for enrollment or authentication.
     *
     * fragmentActivity : FragmentActivity - FragmentActivity from where we need to prompt for biometric.
     *
     * authenticationCallback: BiometricPrompt.AuthenticationCallback Callback to be initialized for Biometrics.
     */
    @JvmStatic
    fun initBiometric(isEnrolling: Boolean, fragmentActivity: FragmentActivity, authenticationCallback: BiometricPrompt.AuthenticationCallback) {
        if (isBiometricPromptReadyToUse(fragmentActivity)) {
            // Each successful call replaces the single shared wrapper, so only the most recently
            // initialised screen and callback are used.
            biometricPromptWrapper = BiometricPromptWrapper(fragmentActivity, authenticationCallback, isEnrolling)
        }
    }

    /**
     * Authenticate biometric.
     *
     * username : Username or key label for the stored credential(s).
     */
    @JvmStatic
    @Throws(InvalidAlgorithmParameterException::class, UnrecoverableKeyException::class, UnableToRetreivePasswordException::class)
    fun biometricAuthenticate(username: String? = null) {
        // When no wrapper has been created, this is a no-op and nothing is thrown.
        biometricPromptWrapper?.authenticate(username)
    }

    /**
     * Check if the BiometricPrompt can be used on this device.
     *
     * context: Context
     *
     * return val: return : Boolean val- if true: we can use Biometric Prompt on this device.
     */
    @JvmStatic
    fun isBiometricPromptReadyToUse(context: Context?): Boolean {
        // A null context throws NullPointerException here. The result is true only for
        // BIOMETRIC_SUCCESS, so enrolment is also required.
        val biometricManager = BiometricManager.from(context!!)
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Use this method to check if the biometric hardware is available.
     *
     * context: Context
     */
    fun isBiometricHardwareAvailable(context: Context?):Boolean {
        // A null context throws NullPointerException.
        val biometricManager = BiometricManager.from(context!!)
        // Only the two hardware errors count as unavailable. Hardware with nothing enrolled still
        // returns true.
        return biometricManager.canAuthenticate() != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE &&
                biometricManager.canAuthenticate() != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
    }

    /**
     * Check if a credential is saved in the key store.
     */
    fun isCredentialSaved(): Boolean = KeyStoreManager.isCredentialSaved()

    /**
     * Check if the fingerprint hardware is detected.
     *
     * context :  Context - Application context.
     */
    @Deprecated("Use {@link #isBiometricPromptReadyToUse(Context)} instead.\n     \n      ")
    @JvmStatic
    @TargetApi(Build.VERSION_CODES.M)
    fun isFingerprintAvailable(context: Context): Boolean {
        return try {
            // A SecurityException from the fingerprint service is logged and reported as no
            // hardware.
            val fingerprintManager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
            fingerprintManager.isHardwareDetected
        } catch (e: SecurityException) {
            KPSecurityLog.i(KPSecurity::class.java.simpleName, "Security Exception for Fingerprint permission${KPSecurityLog.getStackTraceString(e)}")
            false
        }
    }

    /**
     * Check if at least one fingerprint is enrolled.
     *
     * context :  Context - Application context.
     */
    @Deprecated("Use {@link #isBiometricPromptReadyToUse(Context)} or {@link #isBiometricHardwareAvailable(Context)} instead.\n     \n      ")
    @JvmStatic
    @TargetApi(Build.VERSION_CODES.M)
    fun isFingerprintEnrolled(context: Context): Boolean {
        val fingerprintManager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        // Only hasEnrolledFingerprints is guarded. A failure in the getSystemService cast above is
        // not caught here.
        return try {
            fingerprintManager.hasEnrolledFingerprints()
        } catch (e: SecurityException) {
            KPSecurityLog.i(KPSecurity::class.java.simpleName, "Security Exception for Fingerprint permission${KPSecurityLog.getStackTraceString(e)}")
            false
        }
    }

    /**
     * Check if the lock screen is secured.
     *
     * context :  Context - Application context.
     */
    @Deprecated("Use {@link #isBiometricPromptReadyToUse(Context)} or {@link #isBiometricHardwareAvailable(Context)} instead.\n     \n      ")
    fun isLockScreenSecured(context: Context): Boolean {
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return keyguardManager.isKeyguardSecure
    }

    /**
     * Check if fingerprint is disabled, re-enabling it once the disable time has passed.
     *
     * context :  Context - Application context.
     */
    @Deprecated("no longer needed with new Biometric API\n     \n      ")
    @JvmStatic
    fun isDisabledInvalidAttempts(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences(androidKeyStore, MODE_PRIVATE)
        val isDisabled = sharedPref.getBoolean(keyForBoolean, false)
        val enableTime = sharedPref.getLong(timeFingerPrint, 0L)
        val currentTime = System.currentTimeMillis()
        // An enable time of 0 means no timer is set. Once the time is reached, both the flag and
        // the time are cleared, so later calls return false without checking the clock again.
        return if (enableTime != 0L && currentTime >= enableTime) {
            sharedPref.edit().putBoolean(keyForBoolean, false).putLong(timeFingerPrint, 0L).apply()
            false
        } else {
            // Before the enable time passes, the stored flag is returned as is. That flag can be
            // false if disableFingerprint was called with isDisabled = false.
            isDisabled
        }
    }

    /**
     * Check if fingerprint is disabled.
     *
     * context :  Context - Application context.
     */
    @Deprecated("no longer needed with new Biometric API\n     \n      ")
    @JvmStatic
    fun isDisabledPasswordChanged(context: Context): Boolean {
        // Unlike isDisabledInvalidAttempts, this reads the flag without checking or clearing the
        // enable time.
        return context.getSharedPreferences(androidKeyStore, MODE_PRIVATE).getBoolean(keyForBoolean, false)
    }

    /**
     * Check if credentials are still stored in the Android Key Store and need to be moved.
     */
    internal fun isPasswordUpdateNeededForBiometricSecurity(username: String, context: Context?): Boolean {
        // decryptCredentials returns "" for an empty username, so an empty username never counts
        // as needing migration.
        return !decryptCredentials(username, context).isNullOrEmpty()
    }

    /**
     * Converts the String representation of a byte array back into a byte array.
     */
    @VisibleForTesting
    internal fun convertStringToByteArray(encryptedPasswordString: String?): ByteArray? {
        var bytes: ByteArray? = null
        // A null string and "[]" (an empty array, length 2) both skip parsing and give null. For
        // "[12, -3, 127]" the brackets are stripped, the rest is split on ", ", and each piece
        // becomes one signed byte: 12, -3, 127.
        if (encryptedPasswordString != null && encryptedPasswordString.length > 2) {
            val values = encryptedPasswordString.replace("[", "").replace("]", "")
            if (values.isNotEmpty()) {
                val split = values.split(", ")
                if (split.isNotEmpty()) {
                    val converted = ByteArray(split.size)
                    for (i in 0 until split.size) {
                        // toByte accepts only -128..127, which is the range Arrays.toString
                        // produces for bytes. Any other text throws NumberFormatException out of
                        // this method.
                        converted[i] = split[i].toByte()
                    }
                    bytes = converted
                }
            }
        }
        return bytes
    }

    /**
     * Decrypts the password bytes with the cipher from the authentication result.
     */
    internal fun decryptPasswordToBytes(encryptedPassword: ByteArray?, result: BiometricPrompt.AuthenticationResult): ByteArray? {
        var decrypted: ByteArray? = null
        if (encryptedPassword != null) {
            val blockSize = result.cryptoObject?.cipher?.blockSize
            // The stored bytes are decrypted only when they fill whole cipher blocks, as CBC with
            // padding writes them. Any other length, or a missing cipher, returns null without
            // calling doFinal.
            if (blockSize != null && blockSize > 0 && encryptedPassword.size % blockSize == 0) {
                decrypted = result.cryptoObject?.cipher?.doFinal(encryptedPassword)
            }
        }
        return decrypted
    }

    /**
     * List all the saved credentials.
     *
     * return mutableList :  List<String> - list of all credentials
     */
    @JvmStatic
    fun listKeys(): List<String> {
        return KeyStoreManager.listKeys() as ArrayList<String>
    }

    /**
     * This is a static method to use calling the App when the log in password is changed
     * so the finger print setup needs to be reset. If the value for isDisabled is TRUE
     * then entry into the keystore will be blocked.
     *
     * isDisabled : Boolean - This is to tell if application needs to be reset.
     *
     * context :  Context - Application context.
     *
     * This method is being @Deprecated due to the new BiometricPrompt class taking over this functionality.
     * If password has changed call {@see KPSecurity#purgeKeyStore}
     */
    @Deprecated("Errors are no longer supported in FingerPrint Dialog UI. Call {@link #purgeKeyStore()} if password has changed.\n     \n      ", level = DeprecationLevel.WARNING)
    @JvmStatic
    fun passwordChanged(isDisabled: Boolean, context: Context) {
        // A null length means the default counterTimer period is used.
        disableFingerprint(isDisabled, context, null)
    }

    /**
     * Deletes all of the saved credentials.
     *
     * return true if deletion is successful
     */
    @JvmStatic
    fun purgeKeyStore(): Boolean= KeyStoreManager.deleteAllKey()

    /**
     * Reset the attempts of the fingerprint that has been counted in SharedPreferences
     *
     * context : Context - Application context.
     *
     * This method is being @Deprecated due to the new BiometricPrompt class taking over this functionality.
     */
    @Deprecated("no longer needed with new Biometric API.\n     \n       ", level = DeprecationLevel.WARNING)
    @JvmStatic
    fun resetFingerPrintAttempts(context: Context) {
        // Writing 0 to the count key is the reset. retrieveCount also returns 0 when nothing was
        // ever stored.
        updateCount(0, context)
    }

    /**
     * Retrieves the fingerprint attempt count stored in SharedPreferences.
     */
    @Deprecated("no longer needed with new Biometric API\n      ")
    fun retrieveCount(context: Context): Int {
        return context.getSharedPreferences(androidKeyStore, MODE_PRIVATE).getInt(keyForCount, 0)
    }

    /**
     * Stores the fingerprint attempt count in SharedPreferences.
     */
    @Deprecated("no longer needed with new Biometric API\n     \n      ")
    fun updateCount(data: Int, context: Context) {
        // apply is asynchronous, so a retrieveCount right after may be served from the in-memory
        // copy before the disk write finishes.
        val editor = context.getSharedPreferences(androidKeyStore, MODE_PRIVATE).edit()
        editor.putInt(keyForCount, data)
        editor.apply()
    }

    /**
     * Retrieves the counter of the count down service.
     */
    @Deprecated("no longer needed with new Biometric API\n     \n      ")
    fun getCounterForCountDownService(context: Context): Int {
        return context.getSharedPreferences(androidKeyStore, MODE_PRIVATE).getInt(serviceCounter, 0)
    }

    /**
     * Retrieves the time of the count down service.
     */
    @Deprecated("no longer needed with new Biometric API\n     \n      ")
    fun getTimeForCountDownService(context: Context): Long {
        return context.getSharedPreferences(androidKeyStore, MODE_PRIVATE).getLong(serviceTime, 0L)
    }

    /**
     * Stores the time and counter of the count down service.
     */
    @Deprecated("no longer needed with new Biometric API.\n     \n      ")
    fun saveCountDownServiceInfo(currentTime: Long, counter: Int, context: Context) {
        // Counter and time are written in one edit, so they are stored together.
        val editor = context.getSharedPreferences(androidKeyStore, MODE_PRIVATE).edit()
        editor.putInt(serviceCounter, counter)
        editor.putLong(serviceTime, currentTime)
        editor.apply()
    }
}
