/*
 * Fetches the list of secret questions with a new request handler that supports cookies and wraps
 * the response body in a SecretQuestionsListResult. A response that is not successful, and a
 * missing response, are both logged and yield null.
 */
package org.kp.mdk.kpconsumerauth.repository

import android.util.Log

import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.SecretQuestionsListResult
import org.kp.mdk.kpconsumerauth.request.SecretQuestionRequest
import org.kp.kpnetworking.dispatcher.RequestHandler

open class SecretQuestionRepository {

    private val tag = SecretQuestionRepository::class.java.simpleName


    /**
     * A new handler is built on every call; the method is open so that subclasses can supply
     * another handler.
     */
    open fun getRequestHandler(): RequestHandler {
        val builder = RequestHandler.RequestHandlerBuilder()
        builder.supportCookies(true)
        return RequestHandler(builder)
    }


    open suspend fun getSecretQuestions(
        environmentConfig: EnvironmentConfig,
        clientInfo: ClientInfo
    ): SecretQuestionsListResult? {
        val response =
            getRequestHandler().makeRequest(SecretQuestionRequest(environmentConfig, clientInfo))
        // Both failure paths return null, so the caller can tell them apart only through the log.
        if (response != null) {
            return if (response.wasSuccessful()) {
                SecretQuestionsListResult(response.getResponse())
            } else {
                Log.e(tag, " http status code: " + response.getHTTPStatusCode())
                null
            }
        } else {
            Log.e(tag, " null response received")
        }
        return null
    }
}
