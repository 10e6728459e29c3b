/*
 * Keeps RSA key pairs in the Android Keystore and uses them with Crypto to save one secret string
 * to a file and read it back. initKeyStore makes sure a key pair exists for an alias and then
 * calls encryptValue, which encrypts with that alias's public key; decryptString later decrypts
 * with the matching private key. Each public method reloads the shared keyStore field, and
 * encryptValue depends on it having been loaded already.
 */
package org.kp.kpsecurity.security

import android.content.Context
import org.kp.kpsecurity.KPSecurityLog
import java.security.KeyStore
import java.security.PrivateKey

object KeyStoreManager {
    /**
     * Overwritten with a newly loaded instance by every method except encryptValue, which reads it
     * as it was left.
     */
    @JvmField
    var keyStore: KeyStore? = null
    /**
     * Outcome of the latest encryption attempt; only encryptValue and initKeyStore change it.
     */
    @JvmField
    var lastEncryptionSuccess = false

    @JvmStatic
    fun decryptString(alias: String?, ctx: Context): String? {
        return try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore?.load(null)
            val key = keyStore?.getKey(alias, null)
            // mode 1 selects decryption in Crypto.cipherInit
            val cipher = Crypto.cipherInit(key as PrivateKey, "RSA", 1)
            Crypto.readCipher(cipher, ctx)
        } catch (err: Exception) {
            KPSecurityLog.i("KeyStoreManager", "Exception while decryption: " + KPSecurityLog.getStackTraceString(err))
            null
        }
    }

    @JvmStatic
    fun deleteAllKey(): Boolean {
        var success = false
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore?.load(null)
            val aliases = keyStore?.aliases()

            aliases!!.hasMoreElements()
            while (aliases.hasMoreElements()) {
                keyStore?.deleteEntry(aliases.nextElement())
                success = true
            }

        } catch (err: Exception) {
            KPSecurityLog.i("KeyStoreManager", "Unable to delete key:" + KPSecurityLog.getStackTraceString(err))
        }
        return success
    }

    @JvmStatic
    fun deleteKey(key: String?): Boolean {
        var success = false
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore?.load(null)
            if (keyStore?.getEntry(key,null) != null) {
                keyStore?.deleteEntry(key)
                success = true
            }

        } catch (err: Exception) {
            KPSecurityLog.i("KeyStoreManager", "Unable to delete key:" + KPSecurityLog.getStackTraceString(err))
        }
        return success
    }

    @JvmStatic
    fun initKeyStore(alias: String, value: String, ctx: Context): Boolean {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore?.load(null)
            // check if requested key is available or not
            if (keyStore?.getEntry(alias, null) == null) {
                // Key is unavailable, create a new one
                Crypto.generateKeyPair(alias)
            }
            if (alias.isNotEmpty() && value.isNotEmpty()) {
                encryptValue(alias, value, ctx)
            } else {
                lastEncryptionSuccess = false
            }
        } catch (err: Exception) {
            KPSecurityLog.i("KeyStoreManager", "No key found under alias: " + KPSecurityLog.getStackTraceString(err))
            lastEncryptionSuccess = false
        }

        // On an exception this returns false.
        return lastEncryptionSuccess
    }

    @JvmStatic
    fun listKeys(): List<Any> {
        val keys = java.util.ArrayList<Any>()
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore?.load(null)
            val aliases = keyStore?.aliases()

            while (aliases!!.hasMoreElements()) {
                keys.add(aliases.nextElement())
            }
        } catch (err: Exception) {
            KPSecurityLog.i("KeyStoreManager", "Unable to list keys:" + KPSecurityLog.getStackTraceString(err))
        }
        return keys
    }

    /**
     * Precondition: keyStore must already be loaded by another method here; if it is still null,
     * the call falls into the catch and records false. A missing certificate or a null valueToSave
     * also ends with false.
     */
    fun encryptValue(alias: String?, valueToSave: String?, context: Context) {
        try {
            val privateKeyEntry = keyStore!!.getCertificate(alias)

            // mode 0 selects encryption in Crypto.cipherInit
            val cipher = Crypto.cipherInit(privateKeyEntry.getPublicKey(), "RSA", 0)

            // Set to false in the catch below if cipherInit or getCertificate throws before this line.
            lastEncryptionSuccess = Crypto.writeCipher(cipher, valueToSave!!, context)



        } catch (err: Exception) {
            KPSecurityLog.i("KeyStoreManager", "Exception while encryption: " + KPSecurityLog.getStackTraceString(err))
            lastEncryptionSuccess = false
        }
    }

    /**
     * Returns true only if some alias other than KPSecurityKey exists. For example,
     * {KPSecurityKey} or an empty store gives false, while {KPSecurityKey, user} (size 2) or
     * {user} gives true.
     */
    fun isCredentialSaved(): Boolean {

        val keys = java.util.ArrayList<Any>()
        var success = false
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore?.load(null)
            val aliases = keyStore?.aliases()

            while (aliases!!.hasMoreElements()) {
                keys.add(aliases.nextElement())
            }

            if (keys.contains("KPSecurityKey") && (keys.size == 1 || keys.size <= 1)) {
                success = false
            } else if (keys.isEmpty()) {
                success = false
            } else if(keys.isEmpty()) {
                success = false
            } else {
                success = true
            }
        } catch (err: Exception) {
            KPSecurityLog.i("KeyStoreManager", "Unable to list keys:" + KPSecurityLog.getStackTraceString(err))
        }
        return success
    }
}
