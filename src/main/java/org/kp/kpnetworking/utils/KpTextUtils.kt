package org.kp.kpnetworking.utils

object KpTextUtils {
    /**
     * Returns true if the string is null, or 0-length, or only whitespace.
     *
     * @param text string being tested
     */
    @JvmStatic
    fun isNullOrBlank(text: String?): Boolean {
        // Also true for an empty string.
        return text == null || text.isBlank()
    }
}
