/*
 * Each implementing screen receives the pressed RightButton and decides the action itself.
 */
package org.kp.consumer.remotepatientmonitoring.activity

/**
 * Toolbar right-button clicks, handled by each screen.
 */
interface ToolbarActions {
    fun onRightButtonClick(whichButton: RightButton)
}
