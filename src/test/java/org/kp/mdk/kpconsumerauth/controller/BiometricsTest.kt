/*
 * Tests biometric sign-in through the auth controller in Robolectric. Opting in during a password
 * sign-in keeps the password encrypted under an AES key in the Android keystore, and a later
 * biometric sign-in decrypts it. Opting in from settings signs in again through the modal screen,
 * while opt-out and reset clear the stored state. BiometricSensor accepts the prompt with a cipher
 * the test builds from the same keystore key, named secretKey.
 */
package org.kp.mdk.kpconsumerauth.controller

import android.util.Base64
import android.widget.Button
import android.widget.EditText
import androidx.biometric.BiometricSensor
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.kpsecurity.KPSecurity
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport.app
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport.awaitFragment
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport.drive
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.LoginMode
import org.kp.mdk.kpconsumerauth.ui.BiometricTermsFragment
import org.kp.mdk.kpconsumerauth.ui.ModalSignInFragment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BiometricsTest {

    /**
     * Loading with null opens the Android keystore that SignInTestSupport.initialize installs.
     */
    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Encrypt mode lets the key choose a fresh IV. Decrypt mode reads back the IV saved in
     * encrypted preferences, so it only works after an encryption has stored one.
     */
    private fun cipher(mode: Int): Cipher {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val key = keyStore().getKey("secretKey", null)
        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(mode, key)
        } else {
            val iv = KPSecurity.getEncryptedSharedPreferences(app)!!.getString("BIOMETRIC_PASSWORD_IV_KEY", null)
            cipher.init(mode, key, IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)))
        }
        return cipher
    }

    @Test
    fun optInKeepsThePasswordBehindTheBiometricKeyAndBiometricSignInUsesIt() {
        val controller = SignInTestSupport.initialize()
        SignInTestSupport.biometrics(true)
        val signIn = SignInTestSupport.Handler()
        // With biometrics available, a successful manual sign-in leads to the biometric terms
        // screen before the session is delivered.
        controller.authenticate(Credentials("rpmuser", "Passw0rd!"), LoginMode.MANUAL, signIn)
        awaitFragment(BiometricTermsFragment::class.java).requireView().findViewById<Button>(R.id.agree_button).performClick()
        drive { BiometricSensor.isPromptShown(SessionController.activity) }
        // Accepting with an encrypt cipher lets the library store the password and its IV under
        // the biometric key.
        BiometricSensor.accept(SessionController.activity, cipher(Cipher.ENCRYPT_MODE))
        drive { signIn.session != null }
        assertTrue(controller.canAuthenticateWithBiometrics())
        assertTrue(SignInTestSupport.events.contains("didAcceptBiometricTerms"))

        val biometric = SignInTestSupport.Handler()
        controller.authenticateWithBiometrics(null, biometric)
        // Waits until an error arrives or a live host activity shows the prompt. runCatching
        // covers the time when no host activity exists yet.
        drive { biometric.error != null || runCatching { !SessionController.activity.isFinishing && BiometricSensor.isPromptShown(SessionController.activity) }.getOrDefault(false) }
        assertEquals(null, biometric.error)
        BiometricSensor.accept(SessionController.activity, cipher(Cipher.DECRYPT_MODE))
        drive { biometric.session != null || biometric.error != null }
        // The GUID matches the password sign-in, so the decrypted password signed in the same
        // user.
        assertEquals("G1001", biometric.session!!.user!!.guid)
    }

    @Test
    fun optInFromSettingsSignsInAgainAndEnrolls() {
        val controller = SignInTestSupport.initialize()
        SignInTestSupport.biometrics(true)
        controller.biometricOptIn()
        val modal = awaitFragment(ModalSignInFragment::class.java).requireView()
        modal.findViewById<EditText>(R.id.user_name_edit_text).setText("rpmuser")
        modal.findViewById<EditText>(R.id.password_edit_text).setText("Passw0rd!")
        modal.findViewById<Button>(R.id.sign_in_button).performClick()
        awaitFragment(BiometricTermsFragment::class.java).requireView().findViewById<Button>(R.id.agree_button).performClick()
        drive { BiometricSensor.isPromptShown(SessionController.activity) }
        BiometricSensor.accept(SessionController.activity, cipher(Cipher.ENCRYPT_MODE))
        // The settings flow ends by finishing its host activity, which drive then destroys.
        drive { SessionController.activity.isDestroyed }
        assertTrue(controller.canAuthenticateWithBiometrics())
        assertEquals("rpmuser", controller.getBiometricUserName(app))
    }

    @Test
    fun optOutAndResetEndBiometricSignIn() {
        val controller = SignInTestSupport.initialize()
        controller.saveBiometricUserName(app, "rpmuser")
        controller.getPreferenceController(app).saveBiometricOptIn(true)
        assertTrue(controller.canAuthenticateWithBiometrics())
        // Opting out stops biometric sign-in but keeps the stored user name. Only resetting the
        // terms answer clears it.
        controller.biometricOptOut()
        assertFalse(controller.canAuthenticateWithBiometrics())
        assertEquals("rpmuser", controller.getBiometricUserName(app))
        controller.resetBiometricTermsAnswer()
        assertEquals(null, controller.getBiometricUserName(app))
    }
}
