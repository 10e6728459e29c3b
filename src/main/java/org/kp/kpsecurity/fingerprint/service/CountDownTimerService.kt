/*
 * Runs a countdown whose length in milliseconds comes from the ACTION_START long extra. Every 500
 * ms it broadcasts the whole seconds left to COUNT_DOWN_TIMER_RECEIVER, sends one final broadcast
 * at the end, then stops itself. secondsLeft is shared by the timer callbacks and onTaskRemoved,
 * which saves it with the current wall-clock time through KPSecurity.
 */
package org.kp.kpsecurity.fingerprint.service

import android.app.Service
import android.content.Intent
import android.os.CountDownTimer
import android.os.IBinder
import org.kp.kpsecurity.KPSecurity
import org.kp.kpsecurity.KPSecurityLog

class CountDownTimerService : Service() {
    var timer: CountDownTimer? = null
    var intent: Intent? = null
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        stopSelf()
        // Requires countDownTimer to have created a timer first; otherwise the !! throws.
        timer!!.cancel()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        try {
            // Without the extra the duration defaults to 1 ms, so the timer finishes almost at
            // once.
            val time = intent.getLongExtra(ACTION_START, 1L)
            countDownTimer(time)
        } catch (e: Exception) {
            KPSecurityLog.i(TAG, "Unable to start CountDownTimerService${KPSecurityLog.getStackTraceString(e)}")
        }
        // After the system kills the service, it is not recreated, so the countdown is not resumed
        // automatically.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        stopSelf()
        val targetTime = System.currentTimeMillis()
        // Pairs the last broadcast seconds with the moment the task was removed.
        KPSecurity.saveCountDownServiceInfo(targetTime, secondsLeft, applicationContext)
        timer!!.cancel()
    }

    fun countDownTimer(time: Long) {
        timer = object : CountDownTimer(time, 500) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 2999 ms remaining gives 2.
                secondsLeft = (millisUntilFinished / 1000).toInt()
                try {
                    intent = Intent(COUNT_DOWN_TIMER_RECEIVER)
                    intent!!.putExtra(COUNT_DOWN_TIMER, secondsLeft)
                    sendBroadcast(intent)
                } catch (e: Exception) {
                    KPSecurityLog.i(TAG, "Exception in broadcast reciever${KPSecurityLog.getStackTraceString(e)}")
                }
            }

            override fun onFinish() {
                try {
                    intent = Intent(COUNT_DOWN_TIMER_RECEIVER)
                    // Sends the value from the last tick rather than zero.
                    intent!!.putExtra(COUNT_DOWN_TIMER, secondsLeft)
                    sendBroadcast(intent)
                } catch (e: Exception) {
                    KPSecurityLog.i(TAG, "Exception in broadcast reciever${KPSecurityLog.getStackTraceString(e)}")
                }
                stopSelf()
            }
        }
        timer!!.start()
    }

    var secondsLeft = 0

    companion object {
        const val TAG = "CountDownTimerService"
        const val COUNT_DOWN_TIMER_RECEIVER = "org.kp.kpsecurity.fingerprint.service.receiver"
        const val COUNT_DOWN_TIMER = "org.kp.kpsecurity.fingerprint.service.CountDownTimerService.COUNT_DOWN_TIMER"
        const val ACTION_START = "org.kp.kpsecurity.fingerprint.service.CountDownTimerService.ACTION_START"
    }
}
