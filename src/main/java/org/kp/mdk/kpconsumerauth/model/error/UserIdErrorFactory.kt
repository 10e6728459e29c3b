/*
 * Builds a UserIdError from a server error key. The key is resolved to a UserIdErrorCode, a title
 * is picked from the resolved key, and a description is chosen per code from the Context's string
 * resources. Unknown keys become ERROR_UNKNOWN and receive the general service error text. The
 * factory keeps no state, so calls can happen in any order.
 */
package org.kp.mdk.kpconsumerauth.model.error

import android.content.Context
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.model.error.UserIdErrorCode.*

class UserIdErrorFactory {

    // Pairs the caller's title with the shared general service description.
    private fun buildGeneralServiceError(errorTitle: String, context: Context): UserIdError {
        val errorDescription = context.getString(R.string.general_service_error)
        return UserIdError(errorTitle, errorDescription)
    }

    // Matching here is exact and case-sensitive. Only the email key gets the data-entry title, and
    // every other key gets the invalid-entry title.
    private fun getTitleForErrorMessage(context: Context, errorCode: String): String {
        val resource = when (errorCode) {
            "password.easyToGuess",
            "password.lengthfailure",
            "password.contain.repeatedchars",
            "password.invalidchars",
            "password.contain.sequence" -> R.string.error_invalid_entry

            "emailaddress.invalidchars" -> R.string.error_data_entry_error

            else -> R.string.error_invalid_entry
        }

        return context.resources.getString(resource)

    }

    fun getUserIdError(context: Context, errorCode: String): UserIdError {
        val userIdError: UserIdError
        val userIdErrorCode = UserIdErrorCode.getEnum(errorCode)
        // The normalized enum value is passed rather than errorCode, so
        // "EMAILADDRESS.INVALIDCHARS" still gets the data-entry title. An unknown key passes
        // "UNKNOWN" and gets the invalid-entry title.
        val errorTitle = getTitleForErrorMessage(context, userIdErrorCode.value)
        when (userIdErrorCode) {
            ERROR_ACCOUNT_LOCKED -> {
                userIdError = UserIdError(errorTitle, context.getString(R.string.error_account_locked_kpl))
            }
            ERROR_USER_NOT_FOUND -> {
                userIdError = UserIdError(errorTitle, context.getString(R.string.error_user_not_found))
            }

            ERROR_REGION_INVALID -> {
                userIdError = UserIdError(errorTitle, context.getString(R.string.error_invalid_region))
            }

            ERROR_MRN_INVALID -> {
                userIdError = UserIdError(errorTitle, context.getString(R.string.error_invalid_mrn))
            }

            ERROR_DOB_INVALID -> {
                userIdError = UserIdError(errorTitle, context.getString(R.string.error_invalid_dob))
            }

            ERROR_NAME_INVALID -> {
                userIdError = UserIdError(errorTitle, context.getString(R.string.error_invalid_name))
            }

            ERROR_IDENTIFYING_ACCOUNT_INFORMATION -> {
                userIdError = UserIdError(errorTitle, context.getString(R.string.error_trouble_identifying_information))
            }

            // All five password rule failures share one description.
            ERROR_PASSWORD_EASY_TO_GUESS,
            ERROR_PASSWORD_LENTH_FAILURE,
            ERROR_PASSWORD_CONTAIN_REPEATED_CHARS,
            ERROR_PASSWORD_INVALID_CHARS,
            ERROR_PASSWORD_CONTAIN_SEQUENCE -> {
                userIdError = UserIdError(errorTitle, context.getString(R.string.error_forgot_pw_invalid))
            }
            ERROR_EMAIL_ADDRESS_INVALID_CHARS -> {
                userIdError = UserIdError(errorTitle, context.getString(R.string.error_change_email_invalid))
            }
            else -> {
                // Only ERROR_UNKNOWN reaches this branch, because every other case is listed
                // above.
                userIdError = buildGeneralServiceError(errorTitle, context)
            }
        }

        return userIdError
    }
}
