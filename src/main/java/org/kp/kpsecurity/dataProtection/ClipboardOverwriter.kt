package org.kp.kpsecurity.dataProtection

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import org.kp.kpsecurity.fingerprint.R

/**
 * Overwrites the clipboard with useless data multiple times, so that the user's copied data gets
 * deleted from the clipboard.
 */
class ClipboardOverwriter {

    companion object {

        @JvmStatic
        fun clipBoardCleaner(context: Context) {

            val clipboard: ClipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The range 0..20 is inclusive, so the clipboard is written 21 times, each with a
            // distinct suffixed text.
            for (i in 0..20) {
                val clip = ClipData.newPlainText(context.getString(R.string.passing_text),
                    context.getString(R.string.passing_text) + i)
                clipboard.setPrimaryClip(clip)
            }
        }
    }
}
