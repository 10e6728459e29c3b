/*
 * Forwards Android activity lifecycle callbacks and analytics events to a provider list shared
 * through the companion object. On the first onActivityCreated with an empty list, config reads
 * provider names from the app's "provider_names" string-array resource and builds each one through
 * the factory. It then reports enabled accessibility services as an event. The create, start and
 * resume callbacks record the activity's simple class name as path and its package name as group,
 * which recordEvent uses as defaults. Timed-event calls reach only providers that also implement
 * KPAnalyticsTemporalTracker.
 */
package org.kp.analytics.core

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.accessibility.AccessibilityManager
import org.kp.analytics.log.KPAnalyticsLog
import org.kp.analytics.providers.KPAnalyticsProvider
import org.kp.analytics.providers.KPProviderFactory

class KPAnalytics : Application.ActivityLifecycleCallbacks {

    // Every new instance starts with a fresh copy of the shared provider list
    init {
        // Constructing any instance keeps providers added earlier through addProvider or config.
        mProviderList = java.util.ArrayList(mProviderList)
    }

    /**
     * Provider names handed to the factory; when this list is empty, config fills it from the
     * "provider_names" resource.
     */
    @JvmField
    var mStringProviderList: MutableList<String> = java.util.ArrayList()
    @JvmField
    internal var mProviderFactory: KPProviderFactory = KPProviderFactory()
    enum class EventType {
        VIEW, TAP, ERROR
    }

    private fun setGroup(activity: Activity?){
        activity?.let {
            group = activity.packageName
        }
    }

    private fun setPath(activity: Activity?){
        activity?.let {
            path = activity.javaClass.simpleName
        }
    }

    /**
     * Appends to the shared provider list rather than replacing it, so each extra call adds its
     * providers again.
     */
    fun config(activity: Activity){
        if(mStringProviderList.isEmpty()) {
            // Stores the names on the shared instance; when config runs through onActivityCreated,
            // that is the same object whose list the loop below reads.
            getSharedInstance()!!.mStringProviderList = getResourceArray(activity.applicationContext, "provider_names") as MutableList<String>
        }

        for (providerName in mStringProviderList) {
            val provider: KPAnalyticsProvider? = mProviderFactory.getProvider(providerName, activity)
            // Names the factory cannot resolve come back null and are dropped.
            if(provider != null) mProviderList.add(provider)
        }

        activity.applicationContext?.apply {
            val map = getAccessibilityServices(this)
            // Sent after the providers are added so they receive it; with no enabled services, no
            // event is sent.
            if(map.isNotEmpty()) recordEvent("Accessibility Services", map)
        }
    }


    /**
     * Looks up a string-array by name in the app's own resources, returning an empty list and
     * logging an error when the name or package cannot be found.
     */
    fun getResourceArray(context: Context, item: String): List<String> {
        var providers: List<String> = ArrayList()
        val packageName = context.packageName
        if (packageName != null) {
            try {
                val res = context.packageManager.getResourcesForApplication(packageName)
                val id = res.getIdentifier(item, "array", packageName)
                // getIdentifier returns 0 when no resource of that name and type exists.
                if (id != 0) {
                    providers = res.getStringArray(id).asList()
                } else {
                    KPAnalyticsLog.e(TAG, "Unable to find " + item + " from application's strings.xml")
                }
            } catch (e: PackageManager.NameNotFoundException) {
                KPAnalyticsLog.e(TAG, "Unable to find resources from application", e)
            }
        }
        return providers
    }

    /**
     * Same lookup as getResourceArray but for a single string; returns "" on any miss.
     */
    fun getResourceString(context: Context, item: String): String {
        val packageName = context.packageName
        if (packageName != null) {
            try {
                val res = context.packageManager.getResourcesForApplication(packageName)
                val id = res.getIdentifier(item, "string", packageName)
                if (id != 0) {
                    return res.getString(id)
                } else {
                    KPAnalyticsLog.e(TAG, "Unable to find " + item + " from application's strings.xml")
                }
            } catch (e: PackageManager.NameNotFoundException) {
                KPAnalyticsLog.e(TAG, "Unable to find resource package from application's strings.xml", e)
            }
        }
        return ""
    }

    /**
     * Unlike the other callbacks, stop is called without the activity.
     */
    override fun onActivityStopped(activity: Activity) {
        for (provider in mProviderList) provider.stop()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Path and group are updated before providers run, so recordEvent defaults during these
        // calls name this activity; for example, an activity class MainActivity gives path
        // "MainActivity".
        setPath(activity)
        setGroup(activity)
        // Runs config only while no providers exist, so if addProvider added any before the first
        // activity, the resource list is never read. mKPAnalytics must already be set by
        // getSharedInstance, or the !! throws.
        if(mProviderList.isEmpty()) mKPAnalytics!!.config(activity)
        for (provider in mProviderList) provider.create(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        setPath(activity)
        setGroup(activity)
        for (provider in mProviderList) provider.start(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        setPath(activity)
        setGroup(activity)
        for (provider in mProviderList) provider.resume(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        for (provider in mProviderList) provider.pause(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {    }

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {

        val TAG = KPAnalytics::class.java.simpleName
        @JvmField
        var mKPAnalytics: KPAnalytics? = null
        /**
         * Shared by all instances and iterated by every lifecycle callback and event method; while
         * it is empty, these calls do nothing.
         */
        @JvmField
        var mProviderList: MutableList<KPAnalyticsProvider> = java.util.ArrayList()
        /**
         * Only the lifecycle callbacks change path and group.
         */
        var path: String = ""
            private set
        var group: String = ""
            private set

        @JvmStatic
        public fun getSharedInstance() : KPAnalytics? {
            if (mKPAnalytics == null) mKPAnalytics = KPAnalytics()
            return mKPAnalytics
        }

        public fun addProvider(provider: KPAnalyticsProvider){
            mProviderList.add(provider)
        }

        /**
         * Maps each enabled installed service to a fixed status string, keyed by the part of its
         * id after "/." when present. For example, "com.example.reader/.ReaderService" becomes
         * "ReaderService", while an id without "/." is kept whole.
         */
        private fun getAccessibilityServices(context: Context): HashMap<String,String> {
            val accessibilityServicesMap = HashMap<String, String>()
            val amgr = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            val services = amgr.installedAccessibilityServiceList
            for (service in services) {
                if(isAccessibilityEnabled(context, service.id)) {
                    if(service.id.split("/.").size > 1)
                        accessibilityServicesMap[service.id.split("/.")[1]] = "Accessibility Service On"
                    else
                        accessibilityServicesMap[service.id] = "Accessibility Service On"
                    KPAnalyticsLog.i("$TAG Accessibility Service", service.id)
                }
            }
            return accessibilityServicesMap
        }

        /**
         * Despite its parameter name, this matches full service ids against the enabled list,
         * which is queried again on each call.
         */
        private fun isAccessibilityEnabled(context: Context, packageName: String): Boolean {
            val amgr = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            val androidEnabledService = amgr.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            for (service in androidEnabledService) {
                if (packageName == service.id) return true
            }
            return false
        }

        @JvmStatic
        @JvmOverloads
        public fun recordEvent(
            event: String?,
            attributes: Map<String, String>? = null,
            type: EventType = EventType.VIEW,
            path: String? = KPAnalytics.path,
            group: String? = KPAnalytics.group
        ) {
            for (provider in mProviderList ) {
                provider.recordEvent(event, attributes, type, path, group)
            }
        }

        fun startTimedEvent (
            event: String?,
            attributes: Map<String, String>?,
            eventType: EventType?,
            path: String?,
            group: String?
        ) {
            // Providers not implementing KPAnalyticsTemporalTracker are skipped silently.
            for (provider in mProviderList.filterIsInstance<KPAnalyticsTemporalTracker>()) {
                provider.startTimedEvent(event,attributes, eventType, path, group)
            }
        }

        /**
         * Passes the completion callback unchanged to each timed-event provider.
         */
        fun endTimedEvent(event: String?, completion: KPAnalyticsTimedEventCompletion?) {
            for (provider in mProviderList.filterIsInstance<KPAnalyticsTemporalTracker>()) {
                provider.endTimedEvent(event, completion)
            }
        }

        fun updateTimedEvent (
            event: String?,
            attributes: Map<String, String>?,
            eventType: EventType?,
            path: String?,
            group: String?
        ) {
            for (provider in mProviderList.filterIsInstance<KPAnalyticsTemporalTracker>()) {
                provider.updateTimedEvent(event, attributes, eventType, path, group)
            }
        }
    }
}
