/*
 * Shared dialog button listener that closes its dialog; the private constructor leaves the
 * companion instance as the only one.
 */
package app.device.ui

import android.content.DialogInterface

internal class WelcomeDismissListener private constructor() : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) { di!!.dismiss() }
    companion object { val instance = WelcomeDismissListener() }
}
