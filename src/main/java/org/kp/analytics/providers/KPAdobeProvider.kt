/*
 * Adapts the Adobe mobile SDK to the KPAnalyticsProvider interface. The Context constructor reads
 * the log level and environment app id from resources through KPAnalytics. create then uses them
 * once to set SDK logging, register extensions and start MobileCore, which applies the app id in
 * its start callback. recordEvent sends VIEW events as states and all other types as actions, each
 * with a map built by makeSegmentation. pause and resume drive MobileCore lifecycle tracking,
 * while the timed-event methods only log a warning.
 */
package org.kp.analytics.providers

import android.app.Activity
import android.content.Context
import android.util.Log
import com.adobe.marketing.mobile.AdobeCallback
import com.adobe.marketing.mobile.Analytics
import com.adobe.marketing.mobile.Griffon
import com.adobe.marketing.mobile.Identity
import com.adobe.marketing.mobile.Lifecycle
import com.adobe.marketing.mobile.LoggingMode
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.Signal
import com.adobe.marketing.mobile.Target
import com.adobe.marketing.mobile.UserProfile
import java.util.HashMap
import java.util.MissingResourceException
import org.kp.analytics.core.KPAnalytics
import org.kp.analytics.core.KPAnalyticsTemporalTracker
import org.kp.analytics.core.KPAnalyticsTimedEventCompletion

open class KPAdobeProvider : KPAnalyticsProvider, KPAnalyticsTemporalTracker {
    /**
     * Guards create so SDK setup runs once per provider instance. It is cleared before
     * registration, so a registration that throws is not retried.
     */
    internal var firstRun = true
    internal var adobeLogLevel: String? = null
    internal var adobeEnvironmentAppId: String? = null
    constructor() : super()

    constructor(appContext: Context?) : super() {
        adobeLogLevel = appContext?.let { KPAnalytics.getSharedInstance()?.getResourceString(it, "adobe_log_level") }
        adobeEnvironmentAppId = appContext?.let {
            KPAnalytics.getSharedInstance()?.getResourceString(
                it,
                "adobe_environment_app_id"
            )
        }
        // A null context also leaves the id null, so this constructor throws when there is no
        // context or when the id resource is missing or empty.
        if (adobeEnvironmentAppId == null || adobeEnvironmentAppId!!.isEmpty()) {
            throw MissingResourceException(
                "adobe_environment_app_id is required",
                "KPAdobeProvider",
                "adobe_environment_app_id"
            )
        }
    }

    override fun recordEvent(
        event: String?,
        attributes: Map<String, String>?,
        type: KPAnalytics.EventType,
        path: String?,
        group: String?
    ) {
        when (type) {
            KPAnalytics.EventType.VIEW -> {
                trackState(event, attributes, type, path, group)
            }
            else -> {
                trackAction(event, attributes, type, path, group)
            }
        }
    }

    override fun start(activity: Activity?) {

    }
    override fun create(activity: Activity) {
        if (firstRun) {
            MobileCore.setApplication(activity.application)
            // Matching is case-insensitive, so "Debug" selects DEBUG. Any other value, including a
            // null or missing resource, falls back to ERROR.
            if (adobeLogLevel?.lowercase() == "verbose") {
                MobileCore.setLogLevel(LoggingMode.VERBOSE)
            } else if (adobeLogLevel?.lowercase() == "debug") {
                MobileCore.setLogLevel(LoggingMode.DEBUG)
            } else if (adobeLogLevel?.lowercase() == "warning") {
                MobileCore.setLogLevel(LoggingMode.WARNING)
            } else {
                MobileCore.setLogLevel(LoggingMode.ERROR)
            }
            Log.i("Adobe Environment id", adobeEnvironmentAppId)
            Log.i("Adobe Log Level", MobileCore.getLogLevel().toString())
            firstRun = false
            // Extensions are registered before MobileCore.start. If any registration throws, the
            // remaining ones and the start call are skipped, and the exception is only logged.
            try {
                Griffon.registerExtension()
                Target.registerExtension()
                Analytics.registerExtension()
                UserProfile.registerExtension()
                Identity.registerExtension()
                Lifecycle.registerExtension()
                Signal.registerExtension()
                MobileCore.start(object : AdobeCallback<Any?> {
                    override fun call(o: Any?) {
                        // The configuration is applied only after the SDK reports that it has
                        // started.
                        MobileCore.configureWithAppID(adobeEnvironmentAppId.toString())
                    }
                })
            } catch (e: Exception) {
                Log.i("KPAnalytics", "One of the Register Extensions failed. \n$e")
            }
        }
    }

    override fun stop() {

    }

    override fun pause(activity: Activity?) {
        MobileCore.lifecyclePause()
    }

    override fun resume(activity: Activity?) {
        // Requires a non-null activity. The application is set here as well as in create, before
        // the lifecycle session starts.
        MobileCore.setApplication(activity!!.application)
        MobileCore.lifecycleStart(null)
    }

    /**
     * Copies customData first, then writes path, type and group, so these replace same-named
     * attribute keys; an empty path or group is left out. Example: customData {path=a, x=1}, type
     * null, path "/home" and group "" give {path=/home, x=1}.
     */
    fun makeSegmentation(
        customData: Map<String, String>?,
        type: KPAnalytics.EventType?,
        path: String?,
        group: String?
    ): Map<String, String> {
        val segmentation: MutableMap<String, String> = HashMap()
        if (customData != null) {
            segmentation.putAll(customData)
        }
        if (path != null && path.isNotEmpty()) {
            segmentation["path"] = path
        }
        if (type != null) {
            segmentation["type"] = type.toString()
        }
        if (group != null && group.isNotEmpty()) {
            segmentation["group"] = group
        }
        return segmentation
    }

    /**
     * Open, so a subclass can intercept or redirect state and action tracking.
     */
    internal open fun trackState(
        event: String?,
        attributes: Map<String, String>?,
        type: KPAnalytics.EventType,
        path: String?,
        group: String?
    ) {
        MobileCore.trackState(event, makeSegmentation(attributes, type, path, group))
    }

    internal open fun trackAction(
        event: String?,
        attributes: Map<String, String>?,
        type: KPAnalytics.EventType,
        path: String?,
        group: String?
    ) {
        MobileCore.trackAction(event, makeSegmentation(attributes, type, path, group))
    }


    /**
     * This provider records no timing; the event data is dropped after the warning.
     */
    override fun startTimedEvent(
        event: String?,
        attributes: Map<String, String>?,
        type: KPAnalytics.EventType?,
        path: String?,
        group: String?
    ) {
        Log.w("KPAnalytics", "startTimedEvent - Deprecated")
    }

    override fun updateTimedEvent(
        event: String?,
        attributes: Map<String, String>?,
        type: KPAnalytics.EventType?,
        path: String?,
        group: String?
    ) {
        Log.w("KPAnalytics", "updateTimedEvent - Deprecated")
    }

    override fun endTimedEvent(event: String?, completion: KPAnalyticsTimedEventCompletion?) {
        Log.w("KPAnalytics", "endTimedEvent - Deprecated")
    }

}
