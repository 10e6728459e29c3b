/*
 * Creates a provider from a case-insensitive name: countly, google or adobe, each built with the
 * activity's application context. An unknown name returns null. A NullPointerException during
 * construction is logged and also returns null; other exceptions propagate.
 */
package org.kp.analytics.providers

import android.app.Activity
import org.kp.analytics.log.KPAnalyticsLog

internal open class KPProviderFactory {

    fun getProvider(providerType: String, activity: Activity): KPAnalyticsProvider? {
        try {

            if ("countly".equals(providerType, ignoreCase = true)) {
                return KPCountlyProvider(activity.applicationContext)
            } else if ("google".equals(providerType, ignoreCase = true)) {
                return KPGoogleProvider(activity.applicationContext)
            } else if ("adobe".equals(providerType, ignoreCase = true)) {
                return KPAdobeProvider(activity.applicationContext)
            }
        } catch (e: NullPointerException) {
            KPAnalyticsLog.e(TAG, "Unable to create new provider: $providerType", e)
        }

        return null
    }

    companion object {

        val TAG = KPProviderFactory::class.java.simpleName
    }

}
