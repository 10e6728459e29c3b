/*
 * Builds a GET request to the forgot-user-ID path under the base URL. The app name, the SSO cookie
 * and the member's record number, birth date, region and last name go as headers.
 */
package org.kp.mdk.kpconsumerauth.request

import org.kp.kpnetworking.httpclients.okhttp.KPCookieJar
import org.kp.kpnetworking.request.BaseRequestConfig
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.ForgotUserInfo

const val FORGOT_USER_ID_URL = "/care/v2.0/user/id"

class ForgotUserIdRequest(forgotUserInfo: ForgotUserInfo, clientInfo: ClientInfo, environmentConfig: EnvironmentConfig) : StandardRequest(BaseRequestConfig.REQUEST_TYPE.GET, clientInfo, environmentConfig.baseURL + FORGOT_USER_ID_URL) {

    init {
        addHeader("X-appName", clientInfo.appName)
        // An empty ssosession header is sent when the jar has no such cookie.
        addHeader("ssosession", KPCookieJar.getInstance().getCookie("ssosession")?.value ?: "")
        addHeader("X-mrn",  forgotUserInfo.medicalRecordNumber)
        addHeader("X-ismbr","Y")
        addHeader("X-hsse","true")
        addHeader("X-dob",forgotUserInfo.dateOfBirth)
        addHeader("X-regioncode",forgotUserInfo.regionCode)
        addHeader("X-lastname", forgotUserInfo.lastName)
   }
}
