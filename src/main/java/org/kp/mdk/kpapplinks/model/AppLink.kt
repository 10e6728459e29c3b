package org.kp.mdk.kpapplinks.model

import java.net.URI

/**
 * Data class containing app link specific information
 */
data class AppLink(
    var id: URI,
    var appShortName: String?,
    var appName: String,
    var appDescription: String,
    var appIcon: Int,
    var appStatus: AppStatus?,
    var appTags: ArrayList<AppTag>?)
