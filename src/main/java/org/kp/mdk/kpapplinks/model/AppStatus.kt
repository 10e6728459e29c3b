/*
 * Install state that an AppLink can carry in its appStatus field.
 */
package org.kp.mdk.kpapplinks.model

enum class AppStatus {
    NOTINSTALLED,
    INSTALLED
}
