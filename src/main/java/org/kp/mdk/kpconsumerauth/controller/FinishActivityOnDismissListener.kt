/*
 * Dismiss listener that only finishes SessionController.activity and leaves the continuation
 * pending.
 */
package org.kp.mdk.kpconsumerauth.controller

import android.content.DialogInterface

object FinishActivityOnDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        SessionController.activity.finish()
    }
}
