/*
 * Holds a base URL and a locale-chosen web URL as strings, checked at construction to use https
 * unless insecure protocols are allowed.
 */
package org.kp.mdk.kpconsumerauth.model

import java.io.Serializable
import java.net.URL
import kotlin.jvm.JvmOverloads
import org.kp.mdk.kpconsumerauth.util.LocaleUtils

data class EnvironmentConfig
@JvmOverloads
constructor(
    private val mBaseURL: URL,
    private val mEnglishWebURL: URL,
    private val mSpanishWebURL: URL,
    private val allowInsecureProtocol: Boolean = false
) : Serializable {
  // A non-https URL throws IllegalArgumentException here, so an invalid config is never built.
  var baseURL: String = validate(mBaseURL).toString()

  // The language is read once at construction, so a later language change leaves webURL unchanged.
  var webURL: String = validate(localeBasedURL).toString()

  private val localeBasedURL: URL
    get() = if (LocaleUtils.getAppLanguage() == "es") mSpanishWebURL else mEnglishWebURL

  private fun validate(url: URL): URL {
    if (allowInsecureProtocol) {
      return url
    }

    require(url.protocol == "https") { "URL must be set with a secure ('https') protocol" }
    return url
  }
}
