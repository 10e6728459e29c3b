/*
 * Category labels an AppLink can carry in its appTags list.
 */
package org.kp.mdk.kpapplinks.model

enum class AppTag {
    MEDICAL,
    PHARMACEUTICAL,
    MENTAL_HEALTH,
    TOOLS,
    OTHER,
}
