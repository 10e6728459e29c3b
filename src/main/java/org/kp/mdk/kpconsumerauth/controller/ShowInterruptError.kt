/*
 * Shows an authentication error as a dialog built from the given context.
 */
package org.kp.mdk.kpconsumerauth.controller

import android.content.Context
import org.kp.mdk.kpconsumerauth.model.error.AuthError
import org.kp.mdk.kpconsumerauth.ui.AuthErrorDialog

internal fun showInterruptError(authError: AuthError, context: Context) {
    AuthErrorDialog(authError, context, null).buildDialog().show()
}
