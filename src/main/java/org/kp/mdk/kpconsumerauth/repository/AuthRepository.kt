/*
 * Runs login, logout and interrupt calls against the auth service and turns each response into a
 * session result or an auth error. Each call asks the injected factory for a request for one
 * action and casts it to the concrete request type. It then fills the request in and sends it
 * through the decorator's request handler. Successful responses go to the success handler and all
 * others to the failure handler, both given the Android context. A missing response is replaced by
 * an empty one with status 500 before this routing. Logout returns nothing.
 */
package org.kp.mdk.kpconsumerauth.repository

import android.content.Context

import androidx.annotation.VisibleForTesting

import java.util.HashMap

import javax.inject.Inject

import org.json.JSONArray
import org.json.JSONObject
import org.kp.kpnetworking.httpclients.okhttp.KPCookieJar
import org.kp.kpnetworking.response.Response
import org.kp.mdk.kpconsumerauth.handler.FailureHandler
import org.kp.mdk.kpconsumerauth.handler.SuccessHandler
import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.LoginMode
import org.kp.mdk.kpconsumerauth.model.Result
import org.kp.mdk.kpconsumerauth.model.Session
import org.kp.mdk.kpconsumerauth.model.error.AuthError
import org.kp.mdk.kpconsumerauth.request.InterruptRequest
import org.kp.mdk.kpconsumerauth.request.KPRequestDecorator
import org.kp.mdk.kpconsumerauth.request.LoginRequest
import org.kp.mdk.kpconsumerauth.request.LogoutRequest
import org.kp.mdk.kpconsumerauth.request.RequestFactory

class AuthRepository @Inject
internal constructor(
    private val context: Context,
    private val envConfig: EnvironmentConfig, private val clientInfo: ClientInfo,
    private val decorator: KPRequestDecorator,
    private val successHandler: SuccessHandler,
    private val failureHandler: FailureHandler,
    private val requestFactory: RequestFactory
) {

    private val tag = AuthRepository::class.java.simpleName

    // Routing depends only on wasSuccessful(); the handlers decide how the session or the error is
    // built.
    private fun buildResponse(response: Response): Result<Session, AuthError> {
        return when {
            response.wasSuccessful() -> successHandler.handle(response, context)
            else -> failureHandler.handle(response, context)
        }
    }

    // A HashMap is wrapped by createRequestPayload; any other value is cast straight to
    // JSONObject, so a value of another type throws ClassCastException here.
    private fun buildUserResponse(userResponse: Any?): JSONObject {
        return when (userResponse) {
            is HashMap<*, *> -> createRequestPayload(userResponse as HashMap<String, String>)
            else -> userResponse as JSONObject
        }
    }

    fun authenticate(credentials: Credentials, loginMode: LoginMode): Result<Session, AuthError> {
        // The cast throws ClassCastException if the factory returns a different request type for
        // LOGIN.
        val request = requestFactory.getRequest(
            RequestFactory.RequestAction.LOGIN,
            clientInfo, envConfig
        ) as LoginRequest
        // The headers carry both the credentials and the login mode, so they must be set before
        // the request is sent.
        request.setHeaders(credentials, loginMode)
        val response = decorator.decorateRequestHandler().makeRequest(request)
        return buildResponse(response ?: Response(null, 500))
    }

    @VisibleForTesting
    internal fun createRequestPayload(requestMap: HashMap<String, String>): JSONObject {
        val requestPayload = JSONObject()
        val ja = JSONArray()
        // Example: a map {a=1} becomes {"requestMetaData":[{"a":"1"}]}, a one-element array
        // holding the map as an object.
        ja.put(JSONObject(requestMap))
        requestPayload.put("requestMetaData", ja)
        return requestPayload
    }

    fun logout(session: Session?) {
        // A null session sends nothing; otherwise the logout response is discarded.
        session?.run {
            decorator.decorateRequestHandler()
                .makeRequest(
                    (requestFactory.getRequest(
                        RequestFactory.RequestAction.LOGOUT,
                        clientInfo, envConfig
                    ) as LogoutRequest).apply { setSession(session) }
                )
        }
    }

    fun processInterrupt(
        userResponse: Any,
        authInterrupt: AuthInterrupt
    ): Result<Session, AuthError> {
        val payloadResponse = buildUserResponse(userResponse)
        val request = requestFactory.getRequest(
            RequestFactory.RequestAction.INTERRUPT,
            clientInfo, envConfig
        ) as InterruptRequest
        // The shared cookie jar instance goes into the request together with the payload and the
        // interrupt.
        request.setContent(payloadResponse, authInterrupt, KPCookieJar.getInstance())
        val response = decorator.decorateRequestHandler().makeRequest(request)
        return buildResponse(response ?: Response(null, 500))
    }


}
