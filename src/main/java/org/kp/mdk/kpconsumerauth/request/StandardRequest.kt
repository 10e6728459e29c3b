/*
 * Base request that stamps every call with client identity, JSON content headers and device
 * descriptors, and keeps the ClientInfo so subclasses can reach it after construction.
 */
package org.kp.mdk.kpconsumerauth.request

import android.os.Build
import org.kp.kpnetworking.request.BaseRequestConfig
import org.kp.mdk.kpconsumerauth.model.ClientInfo

open class StandardRequest(requestType: REQUEST_TYPE, info: ClientInfo, url: String) :
    BaseRequestConfig(requestType, url) {
    val clientInfo: ClientInfo

    init {
        clientInfo = info
        addHeader("X-apiKey", info.apiKey)
        addHeader("X-appName", info.appNameAndVersion)
        addHeader("User-Agent", System.getProperty("http.agent"))
        addHeader("Accept", "application/json")
        addHeader("Content-Type", "application/json")
        addHeader("X-osversion", Build.VERSION.RELEASE ?: "Not Available")
        addHeader("X-useragentcategory", "A")
        // Manufacturer, model and product are joined with no separator before the parenthesized
        // product, e.g. maker X, model Y1, product Z gives XY1(Z).
        addHeader("X-useragenttype", Build.MANUFACTURER + Build.MODEL + "(" + Build.PRODUCT + ")")
    }
}
