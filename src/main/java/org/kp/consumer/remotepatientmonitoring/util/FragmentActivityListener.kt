/*
 * Four paired no-result calls: show or hide toolbar, bottom bar and switch-fragment buttons, and
 * lock or unlock the menu.
 */
package org.kp.consumer.remotepatientmonitoring.util

interface FragmentActivityListener {
    fun hideToolbar()
    fun showToolbar()
    fun hideBottomBar()
    fun displayBottomBar()
    fun hideSwitchFragmentButtons()
    fun displaySwitchFragmentButtons()
    fun unlockDrawbaleMenu()
    fun lockDrawbaleMenu()
}
