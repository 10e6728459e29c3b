/*
 * Base of the reminder services: a subclass passes its id and supplies the text. onStartCommand
 * posts one notification and stops at once, so the service lives only for that start.
 */
package org.kp.consumer.remotepatientmonitoring.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.LoginScreen

/**
 * A reminder alarm starts its service, which shows the reminder under the alarm's id and stops.
 */
abstract class ReminderNotificationService(private val notificationID: Int) : Service() {

    abstract fun message(): String

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The id doubles as the channel id; for example, 3002 gives channel "3002", one channel
        // per reminder kind.
        val channelId = notificationID.toString()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O, and creating an existing channel again does not add
        // a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(channelId,
                getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The request code is the id, so each reminder kind keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its notificationQueue extra.
        val open = PendingIntent.getActivity(this, notificationID, Intent(this, LoginScreen::class.java).putExtra("notificationQueue", notificationID),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Posting under the same id replaces an earlier reminder of that kind instead of stacking.
        notificationManager.notify(notificationID, NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.reminder_title))
            .setContentText(message())
            .setContentIntent(open)
            .setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true).build())
        // stopSelf(startId) stops only if no newer start has arrived, and START_NOT_STICKY keeps
        // the system from restarting the service after a kill.
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
