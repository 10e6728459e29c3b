/*
 * Logs an uncaught throwable's message, then passes the same thread and throwable on to the
 * handler that was the default when this object was built. It also keeps liveActivity pointing at
 * the activity between its resume and its pause; the other lifecycle callbacks only log.
 */
package org.kp.consumer.remotepatientmonitoring.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

class AppCrashHandler(application: Application) : Thread.UncaughtExceptionHandler {
    var defaultHandler: Thread.UncaughtExceptionHandler? = null
    var TAG = "AppCrashHandler"
    var liveActivity: Activity? = null

    init {
        // Captured once, at construction; if no default was set it is null, and crashes are then
        // only logged.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                KPLog.d(TAG, "onActivityStarted")
            }

            override fun onActivityDestroyed(activity: Activity) {
                KPLog.d(TAG, "onActivityDestroyed")
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                KPLog.d(TAG, "onActivitySaveInstanceState")
            }

            override fun onActivityPaused(activity: Activity) {
                // Clearing on pause, not on stop or destroy, keeps liveActivity non-null only from
                // a resume until the next pause.
                liveActivity = null
            }

            override fun onActivityStopped(activity: Activity) {
                KPLog.d(TAG, "onActivityStopped")
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                KPLog.d(TAG, "onActivityCreated")
            }

            override fun onActivityResumed(activity: Activity) {
                liveActivity = activity
            }
        })
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        // Falls back to localizedMessage, then to fixed text, so a throwable with no message still
        // logs a line.
        KPLog.d("CRASH", ex.message ?: ex.localizedMessage ?: "Random Crash")
        // Hand the crash on to the previously installed handler, if any
        defaultHandler?.uncaughtException(thread, ex)
    }
}
