/*
 * Requests a forgotten user ID and maps the outcome to a success holding the parsed response, or
 * to an error. The body of a successful response is parsed with Gson. A body with an errors field
 * becomes a business error from the user ID error factory, keyed by the first error code.
 * Unsuccessful responses, missing responses and bodies that fail to parse become HTTP errors from
 * the HTTP error factory.
 */
package org.kp.mdk.kpconsumerauth.repository

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import javax.inject.Inject

import org.kp.kpnetworking.response.Response
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.Err
import org.kp.mdk.kpconsumerauth.model.Errors
import org.kp.mdk.kpconsumerauth.model.ForgotUserIdResponse
import org.kp.mdk.kpconsumerauth.model.ForgotUserInfo
import org.kp.mdk.kpconsumerauth.model.Result
import org.kp.mdk.kpconsumerauth.model.Success
import org.kp.mdk.kpconsumerauth.model.error.Error
import org.kp.mdk.kpconsumerauth.model.error.HttpErrorFactory
import org.kp.mdk.kpconsumerauth.model.error.UserIdErrorFactory
import org.kp.mdk.kpconsumerauth.request.ForgotUserIdRequest
import org.kp.mdk.kpconsumerauth.request.KPRequestDecorator

class ForgotUserIdRepository @Inject constructor(
    private val context: Context,
    private val envConfig: EnvironmentConfig,
    private val clientInfo: ClientInfo,
    private val decorator: KPRequestDecorator,
    private val userIdErrorFactory: UserIdErrorFactory,
    private val httpErrorFactory: HttpErrorFactory
) {

    companion object {
        const val UNKNOWN = "UNKNOWN"
    }

    private fun getBusinessError(errors: Errors, context: Context): Error {
        // A null error list or a null first code falls back to UNKNOWN, so the factory always
        // receives a code.
        val errorCode = errors.error?.first()?.code?: UNKNOWN
        return userIdErrorFactory.getUserIdError(context, errorCode)
    }

    private fun handleSuccess(response: Response): Result<ForgotUserIdResponse, Error> {
        var responseObj: ForgotUserIdResponse = ForgotUserIdResponse(null, null, null)
        return try {
            responseObj = Gson().fromJson(
                response.getResponse(),
                ForgotUserIdResponse::class.java
            )
            // Any errors object in a parsed body turns the result into Err, even when the HTTP
            // status was successful.
            if (responseObj.errors != null) {
                Err(getBusinessError(responseObj.errors!!, context))
            } else
                Success(responseObj)
        } catch (e: JsonSyntaxException) {
            // Malformed JSON is handled like a failed HTTP response, not as a business error.
            handleFailure(response)
        }
    }

    private fun handleFailure(response: Response): Result<ForgotUserIdResponse, Error> {
        return Err(httpErrorFactory.getHttpErrorWith(context, response))
    }


    fun getUserId(forgotUserInfo: ForgotUserInfo): Result<ForgotUserIdResponse, Error> {
        val request = ForgotUserIdRequest(forgotUserInfo,clientInfo, envConfig)
        // A null response becomes an empty one with status 500, so it passes through the same
        // status check.
        val response =
            decorator.decorateRequestHandler().makeRequest(request) ?: Response(null, 500)
        return when {
            response.wasSuccessful() -> handleSuccess(response)
            else -> handleFailure(response)
        }
    }
}
