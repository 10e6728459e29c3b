/*
 * Turns the body and headers of a successful auth call into a Result holding either a Session or
 * an AuthError. handle parses the JSON with a Gson that uses InterruptDeserializer, copies session
 * headers into the KPCookieJar singleton and reads back the ssosession value. It then runs the
 * business-error, system-error and interrupt checks in that order. Each non-null result overwrites
 * the one before it, so an interrupt outranks a system error, which outranks a business error;
 * when none apply, the user gets a plain Session. The business-error check first rewrites
 * authResponse.businessError from the account roles.
 */
package org.kp.mdk.kpconsumerauth.handler

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.google.gson.GsonBuilder
import java.net.HttpCookie
import javax.inject.Inject
import org.kp.kpnetworking.httpclients.okhttp.KPCookieJar
import org.kp.kpnetworking.response.Response
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt
import org.kp.mdk.kpconsumerauth.interrupt.InterruptType
import org.kp.mdk.kpconsumerauth.model.AuthResponse
import org.kp.mdk.kpconsumerauth.model.Err
import org.kp.mdk.kpconsumerauth.model.OptionalBusinessError
import org.kp.mdk.kpconsumerauth.model.Result
import org.kp.mdk.kpconsumerauth.model.Session
import org.kp.mdk.kpconsumerauth.model.Success
import org.kp.mdk.kpconsumerauth.model.error.AuthError
import org.kp.mdk.kpconsumerauth.model.error.BusinessError
import org.kp.mdk.kpconsumerauth.model.error.BusinessErrorCode
import org.kp.mdk.kpconsumerauth.model.error.HttpErrorCode
import org.kp.mdk.kpconsumerauth.util.InterruptDeserializer
import org.kp.mdk.kpconsumerauth.util.StringUtils

/**
 * Handles successful resp which could encompass
 * 1. interrupts
 * 2. outages
 * 3. business errors
 * 4. 365 mandates
 */

class SuccessHandler @Inject constructor(private val optionalBizErrors: Array<OptionalBusinessError>?) {
  /**
   * Returns an Err only when a business error name is set, a user is present and BusinessError
   * recognizes the name together with the user's activation and disabled codes; otherwise it
   * returns null.
   */
  private fun getBusinessError(authResponse: AuthResponse, context: Context): Result<Session, AuthError>? {

    optionalBizErrors?.let { setOptionalBusinessErrors(authResponse, it) }
    // Runs after the optional-role scan, so a first role of UNM replaces whatever that scan set.
    setCareGiverBusinessError(authResponse)

    authResponse.businessError?.let { errorName ->
      authResponse.user?.apply {
        BusinessError.getBusinessErrorWith(context, errorName, activationStatusCode, disabledReasonCode)
          ?.let { businessError ->
            return Err(AuthError(businessError.errorCode.name, businessError.title, businessError.errorDescription, this))
          }
      }
    }
    return null
  }

  private fun getInterrupt(authResponse: AuthResponse, ssoSession: String?): Result<Session, AuthError>? {
    if (authResponse.interrupts.isNullOrEmpty()) {
      return null
    }

    //right now we handle just one interrupt
    val interruptTypeEnum = InterruptType.parseString(authResponse.interrupts!!.first())
    // A missing or blank session cookie makes the interrupt mandatory. The flag is stored on the
    // enum constant itself, which every holder of that constant shares.
    interruptTypeEnum.isInterruptMandatory = StringUtils.isBlank(ssoSession)
    val authInterrupt = AuthInterrupt(authResponse.user, interruptTypeEnum)
    return Success(Session(authResponse.user, ssoSession, authInterrupt))
  }

  private fun getSystemError(authResponse: AuthResponse, context: Context): Result<Session, AuthError>? {
    authResponse.systemError?.apply {
      return Err(AuthError(HttpErrorCode.SYSTEM_ERROR.name, context.getString(R.string.error_general_service), context.getString(R.string.general_service_error_body)))
    }
    return null
  }

  private fun setOptionalBusinessErrors(authResponse: AuthResponse, optionalBizErrors: Array<OptionalBusinessError>): Unit {
    authResponse.user?.bizAccountRoles?.forEach { role ->
      if (optionalBizErrors.any { it.name == role }) {
        // The first role found in the optional list wins and stops the scan; a role that is not an
        // OptionalBusinessError is skipped.
        authResponse.businessError = OptionalBusinessError.valueOf(role).name
        return
      }
    }
  }

  fun addHeaderCookies(response: Response, cookieJar: KPCookieJar = KPCookieJar.getInstance()): String? {
    // Each header that is present is stored with its first value, domain kp.org and path /, in the
    // singleton jar fetched on each pass of the loop. The return value is read from cookieJar,
    // which defaults to that same singleton.
    val allCookies = arrayOf(
      "ssosession",
      "SessionToken",
      "X-sessionId")


    //storing cookies in cookie jar
    for (cookie in allCookies) {
      val jar = KPCookieJar.getInstance()
      response.getHeaderValue(cookie)?.also { value ->
        val httpCookie = HttpCookie(cookie, value.first()).apply {
          domain = "kp.org"
          path = "/"
        }
        jar.addCookie(httpCookie)
      }
    }
    return cookieJar.getCookie("ssosession")?.value
  }

  /**
   * Checks for interrupts, 365 mandates, outages, business errors in the response
   */
  fun handle(response: Response, context: Context): Result<Session, AuthError> {
    //add interrupt deserialization
    val gson = GsonBuilder()
      .registerTypeAdapter(AuthResponse::class.java, InterruptDeserializer())
      .create()

    val authResponse = gson.fromJson(response.response, AuthResponse::class.java)
    // Gson yields null for an empty body, and that case is reported as the generic system error.
    authResponse ?: return Err(AuthError(HttpErrorCode.SYSTEM_ERROR.name, context.getString(R.string.error_general_service), context.getString(R.string.general_service_error_body)))

    val sessionCookie = addHeaderCookies(response)
    var loginResult: Result<Session, AuthError>? = null

    getBusinessError(authResponse, context)?.apply {
      loginResult = this
    }

    getSystemError(authResponse, context)?.apply {
      loginResult = this
    }

    getInterrupt(authResponse, sessionCookie)?.apply {
      loginResult = this
    }

    // Reached only when there is no business error, system error or interrupt.
    return loginResult ?: Success(Session(authResponse.user, sessionCookie))
  }

  @VisibleForTesting
  internal fun setCareGiverBusinessError(authResponse: AuthResponse) {
    // Only the first role is compared: roles [UNM, X] set businessError to UNM, while [X, UNM]
    // leave it unchanged.
    authResponse.user?.bizAccountRoles?.let { roles ->
      if (roles.first() == BusinessErrorCode.UNM.name) {
        authResponse.businessError = BusinessErrorCode.UNM.name
      }
    }
  }

}
