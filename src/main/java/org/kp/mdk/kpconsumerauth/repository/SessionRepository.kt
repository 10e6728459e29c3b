/*
 * Keeps a pre-login (open) or post-login (secured) session alive by sending keep-alive calls on a
 * schedule, with a separate executor for each kind. startKeepAlive stores the callback, configs
 * and interval, then schedules executeKeepAliveTask on the open or secured executor. Starting a
 * secured run first shuts the open one down. Each run builds a fresh KeepAliveRequest, sends it,
 * and passes the result to handleSuccess, a log line or the callback. Shutting a tracker down
 * swaps in a new executor, because a shut-down executor rejects new tasks, and clears the running
 * flag that startKeepAlive and stopKeepAlive read.
 */
package org.kp.mdk.kpconsumerauth.repository

import android.util.Log
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import org.kp.kpnetworking.dispatcher.RequestHandler
import org.kp.kpnetworking.httpclients.okhttp.KPCookieJar
import org.kp.kpnetworking.response.Response
import org.kp.mdk.kpconsumerauth.handler.SuccessHandler
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.KeepAliveCallback
import org.kp.mdk.kpconsumerauth.model.OptionalBusinessError
import org.kp.mdk.kpconsumerauth.request.KPRequestDecorator
import org.kp.mdk.kpconsumerauth.request.KeepAliveRequest
import org.kp.mdk.kpconsumerauth.request.RequestFactory

/*
    ScheduledThreadPoolExecutor allows keep-alive task to execute at fixed intervals of time.
    In this implementation, we keep the thread alive in the openKeepAliveSessionTracker &
    secureKeepAliveSessionTracker objects. For pre-login and post-login, we create separate instances of ScheduledThreadPoolExecutor.
 */
class SessionRepository  @Inject constructor( private val optionalBizErrors: Array<OptionalBusinessError>?,
                                              private val decorator: KPRequestDecorator,
                                              private var secureKeepAliveSessionTracker: ScheduledThreadPoolExecutor,
                                              private var openKeepAliveSessionTracker: ScheduledThreadPoolExecutor) {
    private val tag: String = SessionRepository::class.java.simpleName
    /**
     * Default interval in seconds (300 = five minutes), used until startKeepAlive supplies a
     * timeout.
     */
    private val FIVE_MIN_IN_SECONDS_LONG: Long = 300
    /**
     * Compared case-insensitively with the body of a failed response.
     */
    private val INTERRUPTED = "interrupted"
    /**
     * These three are set by startKeepAlive before anything is scheduled, and each run reads their
     * current values, so a later startKeepAlive call changes what running tasks use.
     */
    private lateinit var callback: KeepAliveCallback
    private lateinit var clientInfo: ClientInfo
    private lateinit var envConfig: EnvironmentConfig
    /**
     * Read only when a task is scheduled, so changing it later leaves the delay of a running
     * schedule unchanged.
     */
    private var sessionTimeOutInterval: Long = FIVE_MIN_IN_SECONDS_LONG
    /**
     * Volatile because startKeepAlive and stopKeepAlive read these flags on the caller's thread
     * while the shutdown methods write them.
     */
    @Volatile
    private var isOpenKeepAliveTaskRunning = false
    @Volatile
    private var isSecuredKeepAliveTaskRunning = false

    /**
     * Runs on the executor thread once per period. A failed response whose body is "interrupted"
     * is only logged, and other failures reach the callback only for secured runs.
     */
    private fun executeKeepAliveTask(isSecured: Boolean) {
        Log.d(tag, "Refreshing SessionToken")
        val requestFactory = RequestFactory()
        // The cast holds because RequestFactory maps KEEPALIVE to KeepAliveRequest. For an open
        // run with no X-sessionId cookie, setContent throws, and an exception escaping a
        // fixed-delay task stops its later runs.
        val keepAliveRequest: KeepAliveRequest = requestFactory.getRequest(RequestFactory.RequestAction.KEEPALIVE, clientInfo, envConfig) as KeepAliveRequest
        keepAliveRequest.setContent(isSecured, KPCookieJar.getInstance())
        val requestHandler: RequestHandler = decorator.decorateRequestHandler()
        // The response comes back as a return value, so the next run's delay counts from when this
        // call returns.
        val response = requestHandler.makeRequest(keepAliveRequest)
        if(response.wasSuccessful()) {
            handleSuccess(response, isSecured)
        } else {
            if(response.response.equals(INTERRUPTED, true)) {
                Log.d(tag, "Overlapping keep-alive requests occurred")
            } else {
                if(isSecured) { callback.onErrorResponseReceived(response) }
            }
        }
    }

    /**
     * A secured run notifies the callback only when the shared cookie jar holds a non-empty
     * ssosession value. An open run hands the response to a SuccessHandler built with
     * optionalBizErrors.
     */
    private fun handleSuccess(response: Response, isSecured: Boolean) {
        if(isSecured) {
            val ssoCookie = KPCookieJar.getInstance().getCookie("ssosession")
            ssoCookie.value?.let{
                if(it.isNotEmpty()) {callback.onSSOCookieReceived()}
            }
        } else {
            SuccessHandler(optionalBizErrors).addHeaderCookies(response)
        }
    }

    /**
     * Synchronized so two shutdowns cannot interleave their executor swap. shutdownNow tries to
     * interrupt a run in progress, and the new single-thread executor lets startKeepAlive schedule
     * again.
     */
    @Synchronized
    private fun shutDownOpenKeepAliveTracker() {
        Log.d(tag, "Shutting down openKeepAliveSessionTracker")
        openKeepAliveSessionTracker?.let{
            it.shutdownNow()
            isOpenKeepAliveTaskRunning = false
            openKeepAliveSessionTracker = ScheduledThreadPoolExecutor(1)
        }
    }

    /**
     * Same steps as shutDownOpenKeepAliveTracker, applied to the secured executor.
     */
    @Synchronized
    private fun shutDownSecureKeepAliveTracker() {
        Log.d(tag, "Shutting down secureKeepAliveSessionTracker")
        secureKeepAliveSessionTracker?.let{
            it.shutdownNow()
            isSecuredKeepAliveTaskRunning = false
            secureKeepAliveSessionTracker = ScheduledThreadPoolExecutor(1)
        }
    }

    /**
     * An initial delay of 0 runs the first request at once. Later runs start
     * sessionTimeOutInterval seconds after the previous one finishes, so 300 leaves five minutes
     * between runs.
     */
    private fun startOpenKeepAlive() {
        openKeepAliveSessionTracker?.let {
            it.scheduleWithFixedDelay(
                    { executeKeepAliveTask(false)},
                    0,
                    sessionTimeOutInterval,
                    TimeUnit.SECONDS)
            isOpenKeepAliveTaskRunning = true
        }
    }

    private fun startSecuredKeepAlive() {
        secureKeepAliveSessionTracker?.let {
            it.scheduleWithFixedDelay(
                    { executeKeepAliveTask(true)},
                    0,
                    sessionTimeOutInterval,
                    TimeUnit.SECONDS)
            isSecuredKeepAliveTaskRunning = true
        }
    }

    /**
     * Returns false and schedules nothing when the requested tracker is already running, yet the
     * interval, callback and configs are still overwritten. A secured request stops a running open
     * tracker before it starts, while an open request checks only the open flag.
     */
    fun startKeepAlive(timeOut: Long, needsAuthenticatedSession: Boolean, env: EnvironmentConfig, info: ClientInfo, cb: KeepAliveCallback): Boolean {
        var taskAssigned = true
        sessionTimeOutInterval = timeOut
        callback = cb
        envConfig = env
        clientInfo = info
        if(needsAuthenticatedSession) {
            if (isSecuredKeepAliveTaskRunning) {
                taskAssigned = false
            } else {
                if (isOpenKeepAliveTaskRunning) {shutDownOpenKeepAliveTracker()}
                startSecuredKeepAlive()
            }
        } else {
            if (isOpenKeepAliveTaskRunning) {
                taskAssigned = false
            } else {
                startOpenKeepAlive()
            }
        }
        return taskAssigned
    }

    /**
     * Calling stopKeepAlive(false) while a secured task runs shuts down the secured tracker, not
     * the open one. The result is true on every path.
     */
    fun stopKeepAlive(needsAuthenticatedSession: Boolean): Boolean {
        var taskStopped = true
        if(needsAuthenticatedSession || isSecuredKeepAliveTaskRunning) {
            shutDownSecureKeepAliveTracker()
        } else { shutDownOpenKeepAliveTracker() }
        return taskStopped
    }
}
