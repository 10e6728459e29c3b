/*
 * Sets up crash reporting, logging and analytics at start, then tracks whether any activity is in
 * the foreground. The resume and pause callbacks share currentActivityReference and isFirstResume.
 * A pause clears the reference and, after backgroundDelay, reports background only if no resume
 * has set it again; the next resume then reports foreground. The class also keeps one
 * ViewModelStore for the whole app, clears the cache when the root activity is destroyed, and
 * restarts at LoginScreen when the language changes.
 */
package org.kp.consumer.remotepatientmonitoring.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.BelnovelMobile
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.activity.LoginScreen
import org.kp.consumer.remotepatientmonitoring.logger.KPLogger
import org.kp.consumer.remotepatientmonitoring.logger.LoggerParams
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMBluetoothUtil
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

class RPMApplication : Application(), ViewModelStoreOwner, Application.ActivityLifecycleCallbacks {
    companion object{
        /**
         * Set in onCreate. Reading it before then throws UninitializedPropertyAccessException.
         */
        lateinit var appContext:Context
    }
    private var currentActivityReference: WeakReference<Activity>? = null
    /**
     * True while the app counts as backgrounded, so only the first resume after start or after
     * going to the background triggers onEnterForeground.
     */
    private val isFirstResume = AtomicBoolean(true)
    /**
     * Milliseconds the pause check waits. When switching activities, the next activity is normally
     * resumed within this window.
     */
    private val backgroundDelay = 750L
    private var tag = "RPMApplication"
    override fun onCreate() {
        super.onCreate()
        // Belnovel is initialised before anything else so later calls can use it.
        BelnovelMobile.getInstance().initialize(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        // Verbose Belnovel logging is turned on only outside production.
        if(RPMUtilFunctions.isNotProd()) {
            BelnovelLog.setLogLevel(android.util.Log.VERBOSE)
            BelnovelLog.globalLoggingEnabled(true)
        }
        KPLogger.init(LoggerParams())
        // Notify KPAnalytics that the activity lifecycle has changed
        // Register as an activity lifecycle callback
        registerActivityLifecycleCallbacks(KPAnalytics.getSharedInstance())
        registerActivityLifecycleCallbacks(this)
        appContext = applicationContext
        appContext.cacheDir.deleteOnExit()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        KPLog.d(tag, "onActivityCreated")
    }

    override fun onActivityStarted(activity: Activity) {
        KPLog.d(tag, "onActivityStarted")
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivityReference = WeakReference(activity)
        if (isFirstResume.get()) {
            onEnterForeground()
            isFirstResume.set(false)
            RPMState.setActivityOnForeground(true)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        currentActivityReference = null
        // Going from activity A to B, A's pause nulls the reference and B's resume sets it again
        // within the 750 ms, so the posted check sees it non-null and nothing changes. Pressing
        // Home leaves it null, so the check reports the app as backgrounded.
        Handler().postDelayed({
            // No activity resumed within the delay: the app went to the background
            if (currentActivityReference == null) {
                isFirstResume.set(true)
                onEnterBackground()
                RPMState.setActivityOnForeground(false)
            }
        }, backgroundDelay)
    }

    override fun onActivityStopped(activity: Activity) {
        KPLog.d(tag, "onActivityStopped")
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {
        KPLog.d(tag, "onActivitySaveInstanceState")
    }

    override fun onActivityDestroyed(activity: Activity) {
        KPLog.d(tag, "onActivityDestroyed")
        // The whole cache directory is removed only when the task's root activity is destroyed, so
        // closing a child activity keeps cached files.
        if(activity.isTaskRoot) {
            appContext.cacheDir.deleteRecursively()
        }
    }

    /**
     * The store is created on first access, and that same instance is returned for the
     * application's lifetime.
     */
    override val viewModelStore: ViewModelStore get() = viewModelStoreLazy.value
    private val viewModelStoreLazy = lazy {
        ViewModelStore()
    }
    /**
     * Invoked from the delayed pause check once the app is judged to be in the background.
     */
    fun onEnterBackground() {
    }

    /**
     * Invoked from onActivityResumed on the first resume after start or after a switch to the
     * background.
     */
    fun onEnterForeground() {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Compares the stored language code with the new configuration's. On a change, it stores
        // the default locale's language, reapplies the background reading setting for the diabetes
        // state, and restarts at LoginScreen with the old task cleared.
        if( RPMState.locale != newConfig.locale.language) {
            RPMState.setLocale(Locale.getDefault().language)
            RPMBluetoothUtil.toggleOneTouchBackgroundReadingForce(RPMState.isDiabetesBackground())
            val intent = Intent(this, LoginScreen::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }
}
