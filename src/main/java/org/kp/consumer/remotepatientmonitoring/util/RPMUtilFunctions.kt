package org.kp.consumer.remotepatientmonitoring.util

import android.app.NotificationManager
import android.content.Context
import org.kp.consumer.remotepatientmonitoring.BuildConfig

/**
 * App-wide helpers of the build, the notifications and the screens.
 */
object RPMUtilFunctions {

    /** Every build but the release build talks to the non-production environments. */
    fun isNotProd(): Boolean = BuildConfig.BUILD_TYPE != Constants.BUILD_PROD

    fun getAppVersion(): String = BuildConfig.VERSION_NAME

    /** Whether the background-read notification (id 123321, see RPMBluetoothUtil) is showing. */
    fun isNotificationAlreadyShowing(context: Context): Boolean =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .activeNotifications.any { it.id == 123321 }
}
