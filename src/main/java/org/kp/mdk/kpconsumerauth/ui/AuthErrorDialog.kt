/*
 * Builds and shows an alert dialog for an AuthError, taking title and description from the error,
 * with an OK button that just dismisses. When the error has a code, setNegativeButton may add a
 * second button: business errors and listed user-ID codes get a call button that opens the dialer,
 * and a system error coded AUTHENTICATION_ERROR gets a sign-in help button that calls the
 * listener. A null context skips starting the dialer, and a null listener makes the help button do
 * nothing.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.model.error.AuthError
import org.kp.mdk.kpconsumerauth.model.error.HttpErrorCode
import org.kp.mdk.kpconsumerauth.model.error.UserIdErrorCode

internal class AuthErrorDialog(
    val error: AuthError,
    val context: Context?,
    val signInHelpCallback: UserRequestedShowSignInHelpPasswordListener?
) {

    /**
     * Implemented by the caller to open sign-in help; invoked only from the authentication-error
     * button.
     */
    interface UserRequestedShowSignInHelpPasswordListener {
        fun userRequestedShowSignInHelp()
    }

    private fun buildUserErrorNegativeButton(code: String, dialogBuilder: AlertDialog.Builder) {
        val userIdErrorCode = UserIdErrorCode.getEnum(code)
        // Any other user-ID code adds no button, so only OK remains.
        when (userIdErrorCode) {
            UserIdErrorCode.ERROR_ACCOUNT_LOCKED,
            UserIdErrorCode.ERROR_USER_NOT_FOUND,
            UserIdErrorCode.ERROR_IDENTIFYING_ACCOUNT_INFORMATION,
            UserIdErrorCode.ERROR_UNKNOWN -> dialogBuilder.setNegativeButton(
                R.string.dialog_call
            ) { _, _ ->
                val callHelp = Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel:" + context?.getString(R.string.help_call_assistance_phone_number))
                )
                context?.startActivity(callHelp)
            }
            else -> {}
        }
    }

    private fun buildBusinessErrorNegativeButton(dialogBuilder: AlertDialog.Builder) {
        dialogBuilder.setNegativeButton(R.string.dialog_call) { _, _ ->
            val callHelp = Intent(Intent.ACTION_DIAL)
            // The number is trimmed of leading and trailing characters at or below a space before
            // forming the tel: URI; the user-error branch does not trim.
            callHelp.data = Uri.parse(
                "tel:" + context?.getString(R.string.help_call_assistance_phone_number)?.trim { it <= ' ' }
            )
            context?.startActivity(callHelp)
        }
    }

    private fun buildHttpErrorNegativeButton(code: String, dialogBuilder: AlertDialog.Builder) {
        if (code == HttpErrorCode.AUTHENTICATION_ERROR.name) {
            dialogBuilder.setNegativeButton(R.string.help_page_title) { _, _ ->
                signInHelpCallback?.userRequestedShowSignInHelp()
            }
        }
    }

    /**
     * Order matters: a business error wins even if its code is also a user-ID code, and the
     * system-error branch is reached only for codes outside the user-ID list.
     */
    private fun setNegativeButton(code: String, dialogBuilder: AlertDialog.Builder) {
        val userIdErrorCodes = arrayListOf<String>()
        // User-ID codes are matched by each enum's value, whereas the authentication check
        // compares against an enum name.
        UserIdErrorCode.values().forEach { userIdErrorCodes.add(it.value) }
        val httpErrorCodes = arrayListOf<String>()
        HttpErrorCode.values().forEach { httpErrorCodes.add(it.name) }
        when {
            // Business Error
            error.isBusinessError() -> buildBusinessErrorNegativeButton(dialogBuilder)

            // User Error
            userIdErrorCodes.contains(code) -> buildUserErrorNegativeButton(code, dialogBuilder)

            // System Error
            error.isSystemError() -> buildHttpErrorNegativeButton(code, dialogBuilder)
        }
    }

    fun buildDialog(): AlertDialog.Builder {
        val dialogBuilder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.ResultDialog))
            .setTitle(context?.getString(R.string.sign_in_error))
            .setTitle(error.title)
            .setMessage(error.description)
            .setPositiveButton(context?.getString(android.R.string.ok), null)

        error.title?.let { dialogBuilder.setTitle(it) }

        error.code?.let {
            setNegativeButton(
                it,
                dialogBuilder
            )
        }

        return dialogBuilder
    }

    fun showDialog() {
        val dialog = buildDialog()
        dialog.show()
    }
}
