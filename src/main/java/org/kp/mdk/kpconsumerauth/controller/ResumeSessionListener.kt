/*
 * Button listener that resumes sessionCont with the current session as Success, without finishing
 * the activity.
 */
package org.kp.mdk.kpconsumerauth.controller

import android.content.DialogInterface
import kotlin.coroutines.resume
import org.kp.mdk.kpconsumerauth.model.Success

object ResumeSessionListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        SessionController.sessionCont.resume(Success(SessionController.session!!))
    }
}
