/*
 * Returns the device language when it is Spanish, compared case-insensitively, and "en" otherwise,
 * so "fr" gives "en".
 */
package org.kp.mdk.kpconsumerauth.util

import java.util.Locale

object LocaleUtils {
    fun getAppLanguage(): String {
        val language: String
        if (Locale.getDefault().language.equals(LANGUAGE_SPANISH, true)) {
            language = Locale.getDefault().language
        } else {
            language = LANGUAGE_ENGLISH
        }
        return language
    }
}
