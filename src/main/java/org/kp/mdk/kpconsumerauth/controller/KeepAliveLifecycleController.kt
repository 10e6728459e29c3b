/*
 * Ties a session keep-alive in SessionRepository to whether the whole app is in the foreground or
 * the background. After startKeepAlive(Boolean), going to the background stops the keep-alive and
 * arms a fifteen-minute timer that clears cookies and marks the session invalid. Coming back
 * cancels that timer and then either restarts the keep-alive or reports the lost session.
 */
package org.kp.mdk.kpconsumerauth.controller

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import javax.inject.Inject
import org.kp.kpnetworking.httpclients.okhttp.KPCookieJar
import org.kp.kpnetworking.response.Response
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.EventHandler
import org.kp.mdk.kpconsumerauth.model.KeepAliveCallback
import org.kp.mdk.kpconsumerauth.repository.SessionRepository

class KeepAliveLifecycleController @Inject constructor(
    private val clientContext: Context,
    private val envConfig: EnvironmentConfig,
    private val clientInfo: ClientInfo,
    private val eventHandler: EventHandler? = null,
    private val sessionRepository: SessionRepository
) : LifecycleObserver {
    private val tag = KeepAliveLifecycleController::class.java.simpleName
    private val fiveMinutes : Long = 300
    private val fifteenMinutes : Long = 900
    /**
     * 900 seconds times 1000 gives 900000 ms, the delay for the background timer.
     */
    private val fifteenMinutesMillis = 1000 * fifteenMinutes

    /**
     * A new Handler is created on each move to the background, so this is uninitialized until the
     * first ON_STOP; onMoveToForeground checks for that.
     */
    private lateinit var backgroundTimer : Handler
    private var isLoggedIn = false
    var invalidSession = false
    /**
     * Stays false until startKeepAlive(Boolean) runs, which keeps the lifecycle methods from
     * touching the repository before then.
     */
    private var keepAliveRequested = false

    init {
        // Registering with the process lifecycle makes ON_START and ON_STOP mean the whole app
        // entering the foreground or background, not a single activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    private fun invalidateKeepAlive() {
        Log.d(tag, "Invalidating KeepAlive")
        KPCookieJar.getInstance().clearCookies()
        backgroundTimer.removeCallbacksAndMessages(null)
        invalidSession = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        // The keep-alive stops while the app is in the background and starts again in
        // onMoveToForeground; stopKeepAlive does nothing until keepAliveRequested is set.
        stopKeepAlive()
        // Invalidate the session if the app stays in the background for fifteen minutes
        backgroundTimer = Handler()
        backgroundTimer.postDelayed(
            { invalidateKeepAlive() },
            fifteenMinutesMillis
        )
        Log.d(tag, "Moving to background…")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        if (this::backgroundTimer.isInitialized) {
            backgroundTimer.removeCallbacksAndMessages(null)
        }
        if (keepAliveRequested) {
            // This branch is reached only after the timer fired. The failure is reported once and
            // the keep-alive is not restarted here; since keepAliveRequested stays true, a later
            // foreground move restarts it.
            if (invalidSession) {
                updateSessionFailed()
                invalidSession = false
            } else {
                stopKeepAlive()
                startKeepAlive()
            }
        }
        Log.d(tag, "Moving to foreground…")
    }

    private fun updateSession() {
        val session = SessionController.session
        // Nothing happens without a current session. With one, the token is replaced only if an
        // ssosession cookie exists, but didUpdateSession fires either way.
        session?.let {
            val ssoCookie = KPCookieJar.getInstance().getCookie("ssosession")
            ssoCookie?.let {
                session.mToken = it.value
            }
            eventHandler?.didUpdateSession(session)
        }
    }

    private fun updateSessionFailed() {
        KPCookieJar.getInstance().clearCookies()
        eventHandler?.didBecomeUnauthenticated()
        val broadcastIntent = Intent()
        broadcastIntent.action = "org.kp.mdk.kpconsumerauth.action.INVALID_KEEPALIVE"
        clientContext.sendBroadcast(broadcastIntent)
    }

    fun startKeepAlive(isLoggedIn: Boolean) {
        // isLoggedIn must be stored before the private startKeepAlive reads it; keepAliveRequested
        // is set afterwards and from then on enables stopKeepAlive and foreground restarts.
        this.isLoggedIn = isLoggedIn
        startKeepAlive()
        keepAliveRequested = true
    }

    private fun startKeepAlive() {
        sessionRepository.startKeepAlive(
            fiveMinutes,
            isLoggedIn,
            envConfig,
            clientInfo,
            object: KeepAliveCallback {
                override fun onSSOCookieReceived() {
                    updateSession()
                }

                override fun onErrorResponseReceived(response: Response) {
                    // A status code of 0 leaves the session alone; any other code ends it.
                    if (response.getHTTPStatusCode() != 0) {
                        updateSessionFailed()
                    }
                }
            }
        )
    }

    fun stopKeepAlive() {
        if (keepAliveRequested) {
            // Uses the isLoggedIn value saved by the last startKeepAlive(Boolean).
            sessionRepository.stopKeepAlive(isLoggedIn)
        }
    }
}
