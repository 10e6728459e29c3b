package org.kp.mdk.kpconsumerauth.util

import android.content.Context
import android.view.accessibility.AccessibilityManager

/** AccessibilityUtils to check if accessibility is enabled together with touch exploration
 * Returns true if both the accessibility feature and touch exploration are turned on and false otherwise.
 * */
object AccessibilityUtil {
    /**
     * With a null context the cast of null to AccessibilityManager throws rather than returning
     * false.
     */
    fun isAccessibilityEnabled(context: Context?): Boolean {
        val accessibilityManager =
            context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Both must hold, so a screen reader without touch exploration still reports false.
        return accessibilityManager.isEnabled && accessibilityManager.isTouchExplorationEnabled
    }
}
