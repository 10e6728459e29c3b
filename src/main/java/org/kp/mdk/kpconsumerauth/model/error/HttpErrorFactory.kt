/*
 * Turns a networking Response into an HttpError whose code is chosen from the HTTP status and
 * whose title and description are localized strings read from the given Context. getHttpErrorWith
 * is the entry point. It tests the 4xx range first, then the 5xx range, and hands 4xx statuses to
 * populateClientError for a finer split by exact code. The factory keeps no state, so one instance
 * can serve any number of calls.
 */
package org.kp.mdk.kpconsumerauth.model.error

import android.content.Context
import org.kp.kpnetworking.response.Response
import org.kp.mdk.kpconsumerauth.R

class HttpErrorFactory {

    /**
     * Both range ends are inclusive, so 400 and 499 each count as client errors.
     */
    private fun Response.isClientError(): Boolean {
        val httpStatusCode = this.getHTTPStatusCode()
        return httpStatusCode in 400..499
    }

    private fun Response.isServerError(): Boolean {
        val httpStatusCode = this.getHTTPStatusCode()
        return httpStatusCode in 500..599
    }

    /**
     * Called only with a 4xx status. Statuses 400 and 405 share INVALID_REQUEST, and any other 4xx
     * such as 404 falls through to UNEXPECTED_HTTP_CLIENT_STATUS.
     */
    private fun populateClientError(context: Context, statusCode: Int): HttpError {
        return when (statusCode) {
            400, 405 -> HttpError(
                code = HttpErrorCode.INVALID_REQUEST,
                title = context.getString(R.string.sign_in_error),
                description = context.getString(R.string.settings_login_fail_bad_request)
            )
            401 -> HttpError(
                code = HttpErrorCode.AUTHENTICATION_ERROR,
                title = context.getString(R.string.sign_in_error),
                description = context.getString(R.string.settings_login_fail_credentials)
            )
            403 -> HttpError(
                code = HttpErrorCode.FORBIDDEN,
                title = context.getString(R.string.sign_in_error),
                description = context.getString(R.string.settings_login_forbidden)
            )
            else -> HttpError(
                code = HttpErrorCode.UNEXPECTED_HTTP_CLIENT_STATUS,
                title = context.getString(R.string.sign_in_error),
                description = context.getString(R.string.settings_login_fail_connect)
            )
        }
    }

    fun getHttpErrorWith(context: Context, response: Response): HttpError {
        // Statuses outside 400..599, such as 302 or 200, reach the else branch and get
        // UNEXPECTED_HTTP_RESPONSE_STATUS with the same texts as a server error.
        return when {
            response.isClientError() -> populateClientError(context, response.getHTTPStatusCode())
            response.isServerError() -> HttpError(
                    code = HttpErrorCode.SYSTEM_ERROR,
                    title = context.getString(R.string.error_general_service),
                    description = context.getString(R.string.http_server_error)
            )
            else -> HttpError(
                    code = HttpErrorCode.UNEXPECTED_HTTP_RESPONSE_STATUS,
                    title = context.getString(R.string.error_general_service),
                    description = context.getString(R.string.http_server_error)
            )
        }
    }

}
