/*
 * Builds the GET token request used to log in, and setHeaders adds the credentials and auth mode.
 */
package org.kp.mdk.kpconsumerauth.request

import android.util.Base64
import org.kp.kpnetworking.request.BaseRequestConfig
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.LoginMode

class LoginRequest(clientInfo: ClientInfo, environmentConfig : EnvironmentConfig)
    : StandardRequest(BaseRequestConfig.REQUEST_TYPE.GET, clientInfo, environmentConfig.baseURL + "/care/v2.0/token") {


    fun setHeaders(credentials: Credentials, loginMode : LoginMode) {
        // NO_WRAP keeps the Base64 text on one line, so username a with password b gives "Basic
        // YTpi".
        addHeader("Authorization", "Basic ${Base64.encodeToString("${credentials.username}:${credentials.password}".toByteArray(), Base64.NO_WRAP)}")
        // Only FINGERPRINT changes the mode, and every other LoginMode sends BasicAuth.
        addHeader("X-authMode", if (loginMode == LoginMode.FINGERPRINT) "BasicAuth_FINGERPRINT" else "BasicAuth")
        addHeader("X-AddlAuthn", "KPWA")
    }

}
