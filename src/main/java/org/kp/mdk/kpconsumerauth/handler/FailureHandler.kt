/*
 * Turns a failed auth response into an Err that carries an AuthError. Only HTTP 401 bodies are
 * parsed as AuthResponse and checked, in order, for a locked account, the D1000 error code and a
 * Washington user type. The first match wins, and anything else falls back to the error
 * HttpErrorFactory builds from the response. The optional business error array given at
 * construction changes only the Washington case.
 */
package org.kp.mdk.kpconsumerauth.handler

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.google.gson.Gson
import javax.inject.Inject
import org.kp.kpnetworking.response.Response
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.model.AuthResponse
import org.kp.mdk.kpconsumerauth.model.Err
import org.kp.mdk.kpconsumerauth.model.OptionalBusinessError
import org.kp.mdk.kpconsumerauth.model.Result
import org.kp.mdk.kpconsumerauth.model.Session
import org.kp.mdk.kpconsumerauth.model.error.AuthError
import org.kp.mdk.kpconsumerauth.model.error.BusinessError
import org.kp.mdk.kpconsumerauth.model.error.BusinessErrorCode
import org.kp.mdk.kpconsumerauth.model.error.HttpError
import org.kp.mdk.kpconsumerauth.model.error.HttpErrorCode
import org.kp.mdk.kpconsumerauth.model.error.HttpErrorFactory

class FailureHandler @Inject constructor(private val optionalBizErrors:
                                         Array<OptionalBusinessError>?) {

    private val tag = FailureHandler::class.java.simpleName

    fun handle(response: Response, context: Context): Result<Session, AuthError> {
        return when (val statusCode = response.httpStatusCode) {
            // The HTTP error is built first because the final fallback and the Washington branch
            // may both need it.
            401 -> {
                val authResponse = Gson().fromJson(response.response, AuthResponse::class.java)
                val httpError = HttpErrorFactory().getHttpErrorWith(context, response)
                when {
                    isAccountLocked(authResponse) -> Err(createAccountLockedError(context))
                    isOhioDecommissioned(authResponse) -> createOhioDecommissionError(context)
                    isKPWashington(authResponse) -> {
                        // When WAMSG is listed, the error holds only the code name, with no
                        // localized title or text; a null array, or one without WAMSG, gets the
                        // localized Washington error.
                        optionalBizErrors?.let {
                            if (optionalBizErrors.contains(OptionalBusinessError.WAMSG)) {
                                Err(AuthError(BusinessErrorCode.WAMSG.name))
                            } else {
                                createKPWashingtonError(context, authResponse, httpError)
                            }
                        } ?: createKPWashingtonError(context, authResponse, httpError)
                    }
                    else -> createHttpError(httpError)
                }
            }

            else -> {
                val httpError = HttpErrorFactory().getHttpErrorWith(context, response)
                createHttpError(httpError)
            }
        }
    }

    @VisibleForTesting
    internal fun isAccountLocked(authResponse: AuthResponse): Boolean {
        // Locked only when failureInfo exists, accountlocked is true and errorCode is non-null;
        // for example, accountlocked=true with errorCode=null gives false, and the response moves
        // on to the later checks.
        return if (authResponse.failureInfo == null) {
            false
        } else {
            authResponse.failureInfo!!.accountlocked && authResponse.failureInfo!!.errorCode != null
        }
    }

    @VisibleForTesting
    internal fun isKPWashington(authResponse: AuthResponse): Boolean {
        // userType must be a code that enumContains accepts and also one of WAMSG, WA or BOTH; any
        // other type, or a null one, gives false.
        return BusinessErrorCode.enumContains(authResponse.userType) &&
            (
                authResponse.userType == BusinessErrorCode.WAMSG.name ||
                    authResponse.userType == BusinessErrorCode.WA.name ||
                    authResponse.userType == BusinessErrorCode.BOTH.name
                )
    }

    @VisibleForTesting
    internal fun isOhioDecommissioned(authResponse: AuthResponse): Boolean {
        // A missing failureInfo or errorCode counts as not decommissioned.
        val errorCode = authResponse.failureInfo?.errorCode ?: return false
        return errorCode == "D1000"
    }

    @VisibleForTesting
    internal fun createAccountLockedError(context: Context): AuthError {
        val businessError = BusinessError.getBusinessErrorWith(
            context,
            BusinessErrorCode.ACCOUNT_LOCKED, "", ""
        )
        // The !! throws a NullPointerException if no business error is found for ACCOUNT_LOCKED.
        return AuthError(
            businessError!!.errorCode.name,
            businessError.title,
            businessError.errorDescription
        )
    }

    @VisibleForTesting
    internal fun createKPWashingtonError(
        context: Context,
        authResponse: AuthResponse,
        httpError: HttpError
    ): Result<Session, AuthError> {
        // The lookup is keyed by the userType string, such as WA; a null userType or no matching
        // business error falls back to the plain HTTP error.
        val washingtonBizError = authResponse.userType?.let { userType ->
            BusinessError.getBusinessErrorWith(context, userType, "", "")
        }

        return if (washingtonBizError != null) {
            Err(
                AuthError(
                    washingtonBizError.errorCode.name,
                    washingtonBizError.title,
                    washingtonBizError.errorDescription
                )
            )
        } else {
            createHttpError(httpError)
        }
    }

    @VisibleForTesting
    internal fun createOhioDecommissionError(context: Context): Err<Session, AuthError> {
        // Uses the USER_DEFINED code with the localized sign-in alert and Ohio message strings in
        // place of the server's error.
        return Err(
            AuthError(
                HttpErrorCode.USER_DEFINED.name,
                context.getString(R.string.sign_in_alert),
                context.getString(R.string.settings_login_fail_ohio_message)
            )
        )
    }

    @VisibleForTesting
    internal fun createHttpError(httpError: HttpError): Result<Session, AuthError> {
        // Copies the code name, title and description of the HTTP error unchanged.
        return Err(
            AuthError(
                httpError.code.name,
                httpError.title,
                httpError.errorDescription
            )
        )
    }
}
