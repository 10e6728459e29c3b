/*
 * Callback with one method for cookie receipt and one for error responses.
 */
package org.kp.mdk.kpconsumerauth.model

import org.kp.kpnetworking.response.Response

interface KeepAliveCallback {
    fun onSSOCookieReceived()
    fun onErrorResponseReceived(response:Response)
}
