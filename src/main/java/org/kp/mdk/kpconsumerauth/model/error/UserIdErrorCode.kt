/*
 * Maps server error keys to enum cases, matching keys case-insensitively and falling back to
 * ERROR_UNKNOWN.
 */
package org.kp.mdk.kpconsumerauth.model.error

enum class UserIdErrorCode constructor(val value: String) {
    ERROR_ACCOUNT_LOCKED("ACCOUNT_LOCKED"),
    ERROR_USER_NOT_FOUND("forgotuserid.usernotfound"),
    ERROR_REGION_INVALID("region.invalid.format"),
    ERROR_MRN_INVALID("mrn.invalid"),
    ERROR_DOB_INVALID("dob.invalid"),
    ERROR_NAME_INVALID("name.invalid.format"),
    ERROR_IDENTIFYING_ACCOUNT_INFORMATION("TROUBLE_IDENTIFYING_ACCOUNT_INFORMATION"),
    ERROR_PASSWORD_EASY_TO_GUESS("password.easyToGuess"),
    ERROR_PASSWORD_LENTH_FAILURE("password.lengthfailure"),
    ERROR_PASSWORD_CONTAIN_REPEATED_CHARS("password.contain.repeatedchars"),
    ERROR_PASSWORD_INVALID_CHARS("password.invalidchars"),
    ERROR_PASSWORD_CONTAIN_SEQUENCE("password.contain.sequence"),
    ERROR_EMAIL_ADDRESS_INVALID_CHARS("emailaddress.invalidchars"),
    ERROR_UNKNOWN("UNKNOWN");

    /**
     * Returns the server key, so string templates print, for example, "mrn.invalid" rather than
     * the case name.
     */
    override fun toString(): String {
        return value
    }

    companion object {
        /**
         * "MRN.INVALID" resolves to ERROR_MRN_INVALID. Any unlisted key, such as "foo", yields
         * ERROR_UNKNOWN instead of null, so callers need no null check.
         */
        fun getEnum(value: String): UserIdErrorCode {
            return values().firstOrNull {
                it.value.equals(value, true)
            } ?: ERROR_UNKNOWN
        }
    }
}
