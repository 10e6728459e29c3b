/*
 * Creates keys in the Android Keystore, builds ciphers from them, and stores one UTF-8 string
 * encrypted in a file named APPSecurity in the app's internal files directory. Callers get an
 * initialized Cipher from cipherInit and pass it to writeCipher to encrypt and save, or to
 * readCipher to load and decrypt. Both file methods build the same path, so each write replaces
 * the previous contents. Most failures are logged and turned into null, false or an empty string
 * rather than thrown.
 */
package org.kp.kpsecurity.security

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import org.kp.kpsecurity.KPSecurityLog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

object Crypto {
    const val TAG = "Crypto"

    /**
     * Picks AES/GCM or RSA/OAEP by a case-insensitive match on alg and initializes it with
     * secretKey. Any other alg returns null, and a cipherMode other than 0 or 1 returns an
     * uninitialized Cipher. If init throws anything except KeyPermanentlyInvalidatedException, the
     * caller still gets the Cipher that getInstance created, uninitialized.
     */
    @JvmStatic
    @TargetApi(Build.VERSION_CODES.M)
    @Throws(KeyPermanentlyInvalidatedException::class)
    fun cipherInit(secretKey: Key?, alg: String, cipherMode: Int): Cipher? {
        // Encryption and decryption must use these same OAEP settings, SHA-256 for the digest and
        // SHA-1 inside MGF1, or the padding check fails on decrypt.
        val spec = OAEPParameterSpec(
                "SHA-256",
                "MGF1",
                MGF1ParameterSpec("SHA-1"),
                PSource.PSpecified.DEFAULT
        )
        var cipher: Cipher? = null
        try {
            when {
                alg.equals("AES", ignoreCase = true) -> {
                    cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    when (cipherMode) {
                        // These mode codes belong to this method: 0 encrypts and 1 decrypts. They
                        // are not the Cipher.ENCRYPT_MODE and DECRYPT_MODE constants.
                        0 ->
                            //in encrypt mode
                            cipher!!.init(Cipher.ENCRYPT_MODE, secretKey)
                        1 ->
                            // in decrypt mode
                            cipher!!.init(Cipher.DECRYPT_MODE, secretKey)
                    }
                }
                alg.equals("RSA", ignoreCase = true) -> {
                    // This padding has to be one the key allows; generateKeyPair permits only OAEP
                    // with SHA-256 or SHA-512 digests.
                    cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
                    when (cipherMode) {
                        0 ->
                            //in encrypt mode
                            cipher!!.init(Cipher.ENCRYPT_MODE, secretKey, spec)
                        1 ->
                            // in decrypt mode
                            cipher!!.init(Cipher.DECRYPT_MODE, secretKey, spec)
                    }
                }
            }
        } catch (err: KeyPermanentlyInvalidatedException) {
            KPSecurityLog.i(TAG, "Key Permanent Invalid Exception thrown:" + KPSecurityLog.getStackTraceString(err))
            // Only a fixed message is rethrown, so callers can still catch an invalidated key and
            // create a new one; the original stack trace survives only in the log.
            throw KeyPermanentlyInvalidatedException("KeyPermanentlyInvalidatedException")
        } catch (err: Exception) {
            KPSecurityLog.i(TAG, "Unable to write Cipher:" + KPSecurityLog.getStackTraceString(err))
        }

        return cipher
    }


    /**
     * Creates an AES key under the alias KPSecurityKey that can be used for GCM encryption and
     * decryption only after the user authenticates.
     */
    @JvmStatic
    @TargetApi(Build.VERSION_CODES.M)
    fun generateKey() {
        var keyGenerator: KeyGenerator?
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        } catch (e: NoSuchAlgorithmException) {
            KPSecurityLog.i(TAG, "Failed to get KeyGenerator instance" + KPSecurityLog.getStackTraceString(e))
            keyGenerator = null
        } catch (e: NoSuchProviderException) {
            KPSecurityLog.i(TAG, "Failed to get KeyGenerator instance" + KPSecurityLog.getStackTraceString(e))
            keyGenerator = null
        }

        try {
            keyGenerator!!.init(
                    KeyGenParameterSpec.Builder(
                            "KPSecurityKey",
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            // Require the user to authenticate to authorize every use
                            // of the key
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(false)
                            .build())
            keyGenerator!!.generateKey()
        } catch (err: InvalidAlgorithmParameterException) {
            KPSecurityLog.i(TAG, "Unable to generate Key:" + KPSecurityLog.getStackTraceString(err))
        }

    }

    /**
     * Creates an RSA key pair under the given alias, and the private half may only decrypt.
     * KeyStoreManager.encryptValue later takes the public key from this alias's certificate.
     * Errors are logged and swallowed, so a failed generation shows up only when the alias is
     * missing later.
     */
    @JvmStatic
    @TargetApi(Build.VERSION_CODES.M)
    fun generateKeyPair(key: String?) {
        try {
            val keyPairGenerator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            val spec = KeyGenParameterSpec.Builder(
                    key,
                    KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256,
                            KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .build()
            keyPairGenerator.initialize(spec)
            val keyPair = keyPairGenerator.generateKeyPair()
            cipherInit(keyPair.private, "RSA", Cipher.ENCRYPT_MODE)
        } catch (err: Exception) {
            KPSecurityLog.i(TAG, "Unable to generate Key Pair:" + KPSecurityLog.getStackTraceString(err))
        }

    }

    /**
     * Decrypts the whole APPSecurity file in internal storage and decodes it as UTF-8. On failure
     * it logs the error and returns an empty string, not throwing.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readCipher(outCipher: Cipher?, context: Context): String {
        var fileinputStream: FileInputStream? = null
        var inputStream: CipherInputStream? = null
        var fileName = ""
        try {
            fileName = context.getFilesDir().absolutePath + File.separator + "APPSecurity"
            fileinputStream = java.io.FileInputStream(fileName)
            inputStream = CipherInputStream(fileinputStream, outCipher)

            val values = ArrayList<Byte>()
            var nextByte: Int
            // Reads one byte at a time until read() returns -1. The decrypted bytes are collected
            // as boxed values before being copied into a plain array.
            do {
                nextByte = inputStream.read()
                if (nextByte == -1) break
                values.add(nextByte.toByte())
            } while (true)

            val bytes = ByteArray(values.size)
            var i = 0
            while (i < bytes.size) {
                bytes[i] = values[i]
                i++
            }

            val msg = String(bytes, 0, bytes.size, Charset.forName("UTF-8"))
            fileinputStream.close()
            return msg
        } catch (err: Exception) {
            KPSecurityLog.i(TAG, "Unable to read Cipher:" + KPSecurityLog.getStackTraceString(err))
            // A stored empty value also decrypts to an empty string, so this result alone does not
            // tell failure from success.
            return ""
        } finally {
            fileinputStream?.close()
            inputStream?.close()
        }
    }

    //Perform Encrypt Operation
    @JvmStatic
    @Throws(IOException::class)
    fun writeCipher(cipher: Cipher?, value: String, context: Context): Boolean {
        var fileOutputStream: FileOutputStream? = null
        var outputStream: CipherOutputStream? = null
        var fileName = ""
        try {
            fileName = context.getFilesDir().absolutePath + File.separator + "APPSecurity"
            fileOutputStream = FileOutputStream(fileName)
            outputStream = CipherOutputStream(fileOutputStream, cipher)
            // write to file
            val charset = Charset.forName("UTF-8")
            // With RSA the whole encoded value must fit in one OAEP block; for a 2048-bit key that
            // is 256 − 2·32 − 2 = 190 bytes.
            val bytes = value.toByteArray(charset)
            outputStream!!.write(bytes)
            // Closing the cipher stream runs doFinal, which writes the RSA output (buffered until
            // then) or the GCM tag; if the streams are not closed, the file stays incomplete.
            outputStream!!.close()
            fileOutputStream!!.close()
        } catch (err: Exception) {
            KPSecurityLog.i(TAG, "Unable to write Cipher:" + KPSecurityLog.getStackTraceString(err))
            return false
        } finally {
            fileOutputStream?.close()
            outputStream?.close()
        }

        return true
    }
}
