/*
 * Shared constants: JCA cipher and algorithm names, the Android keystore provider name, the X.509
 * and TLS type names read by the certificate code, storage key labels, and fingerprint UI delays
 * in milliseconds.
 */
package org.kp.kpsecurity

object AppConstants {
    //Crypto
    const val OAEP_PADDING = "OAEPWithSHA-256AndMGF1Padding"
    const val PROVIDER_KEY = "AndroidKeyStore"
    const val FINGERPRINT_ALIAS = "KPSecurityKey"
    const val ENCRYPT_MODE = 0
    const val DECRYPT_MODE = 1
    const val CERTIFICATE_TYPE = "X.509"
    const val SSL_TYPE = "TLS"
    const val RSA_ECB_0AEPSHA256 = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
    const val ALGORITHM_RSA = "RSA"
    const val AES_GCM_NO_PADDING = "AES/GCM/NoPadding"
    const val SECRET_KEY = "secretKey"
    const val ALGORITHM_AES = "AES"
    const val BIOMETRIC_PASSWORD_KEY = "BIOMETRIC_PASSWORD_KEY"
    const val BIOMETRIC_PASSWORD_IV_KEY = "BIOMETRIC_PASSWORD_IV_KEY"

    //FingerPrint-UI
    const val ERROR_TIMEOUT_MILLIS: Long = 1200
    const val SUCCESS_DELAY_MILLIS: Long = 1300
    const val TIMER_INTERVAL_MILLIS: Long = 1000
}
