/*
 * Stateless helpers that read the build config and the application context, post and schedule
 * notifications, format dates, pick the newest reading, and remove Bluetooth bonds. Reminder
 * scheduling and cancelling share one PendingIntent builder keyed by notification id, so
 * cancelNotification undoes only what initNotification set with the same id. Pairing flags and
 * program names are written through RPMState.
 */
package org.kp.consumer.remotepatientmonitoring.util

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.app.NotificationCompat
import com.fenvevik.devicesync.enumeration.OneTouchLogLevel
import com.fenvevik.devicesync.log.OneTouchLogger
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import org.kp.consumer.remotepatientmonitoring.BuildConfig
import org.kp.consumer.remotepatientmonitoring.R
import ly.count.android.sdk.Countly
import ly.count.android.sdk.UserData
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.consumer.remotepatientmonitoring.model.HyperTensionReading
import org.kp.consumer.remotepatientmonitoring.model.SpO2Reading
import org.kp.consumer.remotepatientmonitoring.model.WeightReading
import org.kp.consumer.remotepatientmonitoring.service.DailyNotificationService
import org.kp.consumer.remotepatientmonitoring.service.InitialDataNotificationService
import org.kp.consumer.remotepatientmonitoring.service.PendingNotificationService
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

/**
 * App-wide helpers of the build, the notifications, the paired devices and the screens.
 */
object RPMUtilFunctions {

    /** Every build but the release build talks to the non-production environments. */
    fun isNotProd(): Boolean = BuildConfig.BUILD_TYPE != Constants.BUILD_PROD

    /**
     * Returns the versionName compiled into BuildConfig.
     */
    fun getAppVersion(): String = BuildConfig.VERSION_NAME

    /** Whether the background-read notification (id 123321, see RPMBluetoothUtil) is showing. */
    fun isNotificationAlreadyShowing(context: Context): Boolean =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .activeNotifications.any { it.id == 123321 }

    /** Tells the user, while the app is in the background, how a background reading went. */
    fun displayReadingInBKNotification(context: Context, message: String) {
        // The channel id is the text "3004", matching the notification id, so a later call
        // replaces the shown notification instead of adding another.
        val channelId = 3004.toString()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; on older versions the builder's channel id
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(channelId,
                context.getString(R.string.notification_fenvevik_background_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Auto-cancel removes the notification when tapped. No content intent is set, so the tap
        // only dismisses it.
        notificationManager.notify(3004, NotificationCompat.Builder(context, channelId)
            .setContentTitle(context.getString(R.string.notification_background_active_title))
            .setContentText(message)
            .setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true).build())
    }

    /** Keeps the display names of the programs' measurement types for the daily reminder. */
    fun appendProgramNames(names: List<String>) = RPMState.setDisplayNames(names.joinToString(", "))

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context, not from an activity.
     */
    fun navigateToPlayStore() = RPMApplication.appContext.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /**
     * Returns true when either the GPS or the network provider is on; other providers are not
     * checked.
     */
    fun isLocationOn(): Boolean = (RPMApplication.appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager).let {
        it.isProviderEnabled(LocationManager.GPS_PROVIDER) || it.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun hideKeyboard(activity: Activity?) {
        // A null activity makes this a no-op.
        activity ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow((activity.currentFocus ?: View(activity)).windowToken, 0)
    }

    /** Marks every number of a text bold for the HTML lists. */
    fun boldDigits(text: String): String = text.replace(Regex("\\d+([.,:]\\d+)*"), "<b>$0</b>")

    /** A date as the user's language writes it: month first in English, day first in Spanish. */
    fun getDateLanguageFormat(date: Date): String = SimpleDateFormat(
        if (Locale.getDefault().language == "es") "dd/MM/yyyy" else Constants.PATTERN_MONTH_DATE_YEAR_SLASH, Locale.getDefault()).format(date)

    /** The same for a date picker's day; the month counts from 0. */
    fun getDateLanguageFormat(month: Int, day: Int, year: Int): String = getDateLanguageFormat(GregorianCalendar(year, month, day).time)

    /** A device's last sync time (UTC, as RPMState keeps it) in the user's time and language. */
    fun getFormattedDateManageDevice(utcTime: String, context: Context): String {
        // The language comes from the first locale in this context's configuration, not from
        // Locale.getDefault() as in getDateLanguageFormat, so the two can differ.
        val spanish = context.resources.configuration.locales[0].language == "es"
        // Text that does not parse with the pattern yields an empty string instead of an
        // exception.
        val date = utcTime.utcToLocalDate(Constants.PATTERN_YEAR_MONTH_DATE_HOUR_MIN_TIME) ?: return ""
        // The Spanish or English pattern is chosen to match the locale that formats the date.
        return SimpleDateFormat(if (spanish) Constants.PATTERN_MONTH_DATE_YEAR_AT_TIME_UTC_SPANISH else Constants.PATTERN_MONTH_DATE_YEAR_AT_TIME_UTC,
            context.resources.configuration.locales[0]).format(date)
    }

    /** The newest of a list of blood pressure readings. */
    fun latestHPReading(readings: List<*>): Serializable? = readings.filterIsInstance<HyperTensionReading>().maxByOrNull { it.systolic.time }

    /**
     * Elements that are not SpO2Reading are skipped. An empty list or no match gives null, and
     * among equal spo2.time values the first one wins.
     */
    fun latestSpO2Reading(readings: List<*>): Serializable? = readings.filterIsInstance<SpO2Reading>().maxByOrNull { it.spo2.time }

    /**
     * Uses the same rule as the SpO2 version, ordered by weight.time over the WeightReading
     * elements only.
     */
    fun latestWeightReading(readings: List<*>): Serializable? = readings.filterIsInstance<WeightReading>().maxByOrNull { it.weight.time }

    /** The glucose-meter SDK logs in full outside production and not at all in production. */
    fun setOneTouchLogLevel() = OneTouchLogger.getInstance()
        .setLogLevel(RPMApplication.appContext, if (isNotProd()) OneTouchLogLevel.DEBUG else OneTouchLogLevel.NONE)

    /** Names the signed-in member in the analytics by its GUID and region only. */
    fun setupCountlyUser(user: UserEnrollmentProgram, context: Context) {
        // A null guid or region is sent as an empty string, so both keys are always set.
        UserData.setData(mapOf("username" to (user.guid ?: ""), "organization" to (user.region ?: "")))
        // If Countly.userData is null, the save is skipped without an error.
        Countly.userData?.save()
    }

    fun removeUserInfoFromCountly(context: Context) {
        // Clearing and then saving mirrors setupCountlyUser, so the cleared values go through the
        // same save path.
        UserData.clear()
        Countly.userData?.save()
    }

    /**
     * The type text appears only in the failure log; the lambda clears the hypertension pairing
     * flag in RPMState.
     */
    fun unpairHypertensionDevice(device: BluetoothDevice) = unpair(device, "HYPERTENSION") { RPMState.setHypertensionPaired(it) }

    fun unpairWeightDevice(device: BluetoothDevice) = unpair(device, "WEIGHT") { RPMState.setWeightPaired(it) }

    fun unpairDiabetesDevice(device: BluetoothDevice) = unpair(device, "DIABETES") { RPMState.setDiabetesPaired(it) }

    // removeBond is not public API, so it is reached by reflection; the paired flag stays set when
    // it fails.
    private fun unpair(device: BluetoothDevice, type: String, setPaired: (Boolean) -> Unit) {
        // Any exception from the lookup or the call, such as NoSuchMethodException, lands in the
        // catch block.
        try {
            device.javaClass.getMethod("removeBond").invoke(device)
            // Runs only when invoke returned without throwing.
            setPaired(false)
        } catch (e: Exception) {
            // The log carries the device type and the exception's message so that failures can be
            // told apart.
            KPLog.e("RPMUtilFunctions", "Removing bond $type has been failed. ${e.message}")
        }
    }

    /** The service that each reminder alarm starts: 3000 pending invitations, 3001 consent or device sync, 3002 daily reading. */
    private fun notificationService(context: Context, notificationID: Int): PendingIntent {
        // Any id other than 3000 or 3001 falls through to the daily service, so an unknown id
        // schedules the daily reminder.
        val service = when (notificationID) {
            3000 -> PendingNotificationService::class.java
            3001 -> InitialDataNotificationService::class.java
            else -> DailyNotificationService::class.java
        }
        // Using the notification id as the request code gives each reminder its own PendingIntent.
        // Because an equal intent with the same code matches, cancel finds the one scheduled
        // earlier. FLAG_UPDATE_CURRENT reuses it rather than making a second one.
        return PendingIntent.getService(context, notificationID, Intent(context, service),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Schedules the reminder once a day from a day after now. */
    fun initNotification(alarmManager: AlarmManager, context: Context, notificationID: Int) {
        // The first trigger is now plus 24 h and then every 24 h; called at 09:00, it first fires
        // about 09:00 the next day. From API 19 repeating alarms are inexact.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
            AlarmManager.INTERVAL_DAY, notificationService(context, notificationID))
    }

    fun cancelNotification(alarmManager: AlarmManager, context: Context, notificationID: Int) {
        // Cancels the alarm through the matching PendingIntent, then removes any shown
        // notification whose id equals notificationID.
        alarmManager.cancel(notificationService(context, notificationID))
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationID)
    }
}
