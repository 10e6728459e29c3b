/*
 * Status code and description wrapping user info with per-platform version strings and a locale.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class LocaleEntity(
    val status: Int = 0,
    val statusDesc: String = "",
    val userInfo: UserInfo = UserInfo()
) {
    /**
     * Empty-string defaults let the outer class build it with no arguments.
     */
    data class UserInfo(
        val currentVersionAndroid: String = "",
        val currentVersionIOS: String = "",
        val minVersionAndroid: String = "",
        val minVersionIOS: String = "",
        val userLocale: String = ""
    )
}
