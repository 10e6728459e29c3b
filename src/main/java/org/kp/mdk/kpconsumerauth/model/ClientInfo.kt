/*
 * Serializable app identity. appNameAndVersion joins name and version with one space, e.g. "App
 * 1.2".
 */
package org.kp.mdk.kpconsumerauth.model

import java.io.Serializable

data class ClientInfo(var appName: String, var appVersion: String, var apiKey: String) :
    Serializable {
  val appNameAndVersion: String
    get() = "$appName $appVersion"
}
