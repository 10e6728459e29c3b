/*
 * Adapts the Countly SDK to KPAnalyticsProvider. The Context constructor reads countly_app_key
 * through KPAnalytics and initializes the SDK instance against a fixed server URL. recordEvent
 * sends each event with a segmentation map and a count of 1, and start and stop forward to the
 * SDK's activity hooks. create, pause and resume do nothing.
 */
package org.kp.analytics.providers

import android.app.Activity
import android.content.Context
import java.util.HashMap
import ly.count.android.sdk.Countly
import org.kp.analytics.core.KPAnalytics

open class KPCountlyProvider: KPAnalyticsProvider {
    private var mCountly: Countly? = null

    /**
     * Fetches the SDK singleton on first read. The setter lets another instance be supplied, and
     * every later call then uses it.
     */
    var sharedInstance: Countly?
        get() {
            if (mCountly == null) {
                mCountly = Countly.sharedInstance()
            }
            return mCountly
        }
        set(instance) {
            mCountly = instance
        }
    constructor():super()


    constructor(appContext: Context):super() {
        val countlyAppKey = KPAnalytics.getSharedInstance()?.getResourceString(appContext,"countly_app_key")
        sharedInstance!!.init(appContext, "https://analytics-server.example", countlyAppKey)
    }

    /**
     * Builds the same map as the Adobe provider: attributes go in first, then a non-empty path,
     * the type and a non-empty group override same-named keys.
     */
    fun makeSegmentation(customData: Map<String, String>?, type: KPAnalytics.EventType?, path: String?, group: String?): Map<String, String> {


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

    override fun recordEvent(
        event: String?,
        attributes: Map<String, String>?,
        type: KPAnalytics.EventType,
        path: String?,
        group: String?
    ) {
        sharedInstance!!.recordEvent(event, makeSegmentation(attributes, type, path, group),1)
    }

    override fun start(activity: Activity?) {
        sharedInstance!!.onStart(activity)
    }

    override fun stop() {
        sharedInstance!!.onStop()
    }

    override fun create(activity: Activity) {

    }

    override fun pause(activity: Activity?) {

    }

    override fun resume(activity: Activity?) {

    }

}
