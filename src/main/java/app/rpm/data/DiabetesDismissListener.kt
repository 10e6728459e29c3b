package app.rpm.data

import android.content.DialogInterface

/**
 * One shared stateless instance dismisses every diabetes graph dialog.
 */
internal class DiabetesDismissListener private constructor() : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) { di!!.dismiss() }
    companion object { val instance = DiabetesDismissListener() }
}
