package org.kp.kpsecurity.fingerprint

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import org.kp.kpsecurity.KPSecurity
import org.kp.kpsecurity.fingerprint.service.CountDownTimerService

object FingerprintUtility {
    /**
     * This method is used to calculate the time based on the counter remaining value
     * @return the remaining time in milliseconds
     */
    fun calculatePassedTime(activity: Activity): Long {
        // Elapsed time since the stored start time of the countdown service.
        val wentTime = System.currentTimeMillis() - KPSecurity.getTimeForCountDownService(activity)
        val wentSeconds = wentTime / 1000
        // Only the seconds within the last day count; for example 90,000 s elapsed gives 3,600.
        val passedTime = wentSeconds % (24 * 60 * 60)
        // Result is in ms, e.g. counter 30 s and 10 s passed give 20,000; it goes negative once
        // the counter has run out.
        return (KPSecurity.getCounterForCountDownService(activity) - passedTime) * 1000
    }

    /**
     * This method is used to check whether the service is previously running or not
     */
    fun checkIfServiceRunning(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Compares class names as plain strings, so renaming CountDownTimerService breaks this
        // check.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("org.kp.kpsecurity.fingerprint.service.CountDownTimerService" == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * This method is used to start the CountDownTimerService with the given timer.
     */
    fun startIntentService(activity: Activity, timer: Long) {
        val intent = Intent(activity, CountDownTimerService::class.java)
        intent.putExtra("org.kp.kpsecurity.fingerprint.service.CountDownTimerService.ACTION_START", timer)
        // Started through the application context so the service is not tied to the activity.
        activity.applicationContext.startService(intent)
    }
}
