/*
 * Builds the display list from every AvailableApps entry, leaving out the entry whose id string
 * equals the host package name, and then orders what remains alphabetically by appName.
 */
package org.kp.mdk.kpapplinks.repository

import android.content.Context

import org.kp.mdk.kpapplinks.model.AppLink

class AppLinksDirectory(context: Context) : ArrayList<AppLink>() {

    init {
        // Leave out the app that is hosting this list
        if (context.packageName != null) {
            val length = AvailableApps.values().size
            var i = 0
            while (i < length) {
                val apps = AvailableApps.values()[i]
                if (apps.value.id.toString() != context.packageName) {
                    add(apps.value)
                }
                i++
            }
        } else {
            AvailableApps.values().forEach { add(it.value) }
        }

        // The sort is by appName rather than by declaration order; a list of zero or one item is
        // left as is.
        if (this.size > 1) {
            this.sortBy { it.appName }
        }
    }
}
