/*
 * Small string helpers: blank checks that treat null as blank, and a parser that turns a URL's
 * query string into a map from parameter names to values.
 */
package org.kp.mdk.kpconsumerauth.util

import android.net.Uri
import java.io.UnsupportedEncodingException
import java.util.HashMap

object StringUtils {

    fun isBlank(string: String?): Boolean {
        return string == null || string.isBlank()
    }

    fun isKpBlank(string: String?): Boolean {
        // Also treats the four-letter text "null" as blank, so it counts as empty too.
        return isBlank(string) || string == "null"
    }

    /*
   * This function will parse the url and create a Map called parameters of query parameter key-value pairs
   *
   */
    @Throws(UnsupportedEncodingException::class)
    fun processUrlParameters(url: String): HashMap<String, String> {
        val parameters = HashMap<String, String>()
        val uri = Uri.parse(url)
        // Opaque URIs such as mailto:x have no readable query, and asking for their parameter
        // names throws, so they yield an empty map.
        if (uri.isHierarchical) {
            val parameterNames = uri.queryParameterNames
            for (parameterName in parameterNames) {
                // Only the first value of a repeated name is kept, and a missing value becomes an
                // empty string.
                val parameterValue = uri.getQueryParameter(parameterName)
                val value = parameterValue.orEmpty()
                parameters[parameterName] = value
            }
        }
        return parameters
    }

}
