/*
 * Declares a callback that receives a found user ID.
 */
package org.kp.mdk.kpconsumerauth.ui

interface OnUserIDFoundListener {
    fun onUserFound(userId: String)
}
