/*
 * Categories of failed HTTP calls, with a case-insensitive check of whether a string names one of
 * them.
 */
package org.kp.mdk.kpconsumerauth.model.error

enum class HttpErrorCode {
    UNEXPECTED_HTTP_RESPONSE_STATUS,
    UNEXPECTED_HTTP_CLIENT_STATUS,
    INVALID_REQUEST,
    AUTHENTICATION_ERROR,
    SYSTEM_ERROR,
    FORBIDDEN,
    NOT_FOUND,
    NO_INTERNET,
    UNKNOWN_HOST,
    USER_DEFINED,
    ;

    companion object {
        /**
         * Null or unmatched names give false, while "not_found" matches NOT_FOUND.
         */
        fun enumContains(name: String?): Boolean {
            return values().any { it.name.equals(name, true) }
        }
    }
}
