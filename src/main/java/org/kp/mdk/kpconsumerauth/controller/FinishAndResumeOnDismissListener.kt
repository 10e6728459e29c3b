/*
 * Dismiss listener that finishes SessionController.activity, then resumes sessionCont with the
 * current session as Success. The !! throws when no session is set.
 */
package org.kp.mdk.kpconsumerauth.controller

import android.content.DialogInterface
import kotlin.coroutines.resume
import org.kp.mdk.kpconsumerauth.model.Success

object FinishAndResumeOnDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        SessionController.activity.finish()
        SessionController.sessionCont.resume(Success(SessionController.session!!))
    }
}
