package org.kp.kpsecurity.dataProtection

import android.widget.EditText

/**
 * Class to Disable Copy and Paste operation inside EditTextView widgets
 * Note: In order to ser Disable Copy & Paste, user just needs to call :
 * DisableClipboardCopyAndPaste.disableCopyAndPaste(it) by passing EditText widget as a parameter inside it
 */
class DisableClipboardCopyAndPaste {

    companion object {

        @JvmStatic
        fun disableCopyAndPaste(textField: EditText){
            // Disable copy paste options.
            textField.setTextIsSelectable(false);
            // Turning off long click as well as selection removes the usual path to the copy and
            // paste menu.
            textField.isLongClickable = false
        }
    }
}
