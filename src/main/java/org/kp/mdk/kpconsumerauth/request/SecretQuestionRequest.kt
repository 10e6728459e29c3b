/*
 * Configures a GET request to the secret-questions path under the environment's base URL,
 * attaching client identity and device headers at construction so callers only create it and pass
 * it on.
 */
package org.kp.mdk.kpconsumerauth.request

import android.os.Build
import org.kp.kpnetworking.request.BaseRequestConfig
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig

class SecretQuestionRequest internal constructor(environmentConfig: EnvironmentConfig, clientInfo: ClientInfo) :
    BaseRequestConfig(REQUEST_TYPE.GET, environmentConfig.baseURL + "/care/v2.0/secretquestions") {
    init {
        addHeader("X-apiKey", clientInfo.apiKey)
        addHeader("X-appName", clientInfo.appNameAndVersion)
        addHeader("X-useragentcategory", "A")
        addHeader("X-useragenttype", Build.MANUFACTURER + Build.MODEL + "(" + Build.PRODUCT + ")")
        // RELEASE may be null, so a fixed fallback text is sent instead.
        addHeader("X-osversion", Build.VERSION.RELEASE ?: "Not Available")
    }
}
