/*
 * Singleton that shows a blocking progress dialog for interrupt work and hides it again.
 * showProgressBar builds a fresh dialog with no title and a transparent window, tints its spinner,
 * and stores both the dialog and the bar in shared state. hideProgressBar reads that state, so it
 * needs an earlier showProgressBar call, because the lateinit fields are unset until then. Each
 * show replaces the stored dialog, so only the latest one can be hidden.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.Window
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import org.kp.mdk.kpconsumerauth.R

internal object InterruptProgressHandler {
    private lateinit var dialog: Dialog
    private lateinit var progressBar: ProgressBar

    private fun createDialog(context: Context): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent window background leaves only the layout's spinner visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.kpca_progress_layout)
        return dialog
    }

    private fun setColorFilter(context: Context, drawable: Drawable): Drawable {
        drawable.setColorFilter(
                ContextCompat.getColor(context, R.color.kp_interactive_blue),
                PorterDuff.Mode.SRC_IN)
        return drawable
    }

    fun hideProgressBar() {
        progressBar.visibility = View.INVISIBLE
        // Skips dismissing a dialog that is already closed, so repeated hide calls do nothing
        // extra.
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    fun showProgressBar(context: Context): ProgressBar {
        dialog = createDialog(context)
        progressBar = dialog.findViewById(R.id.interrupt_progress_bar)
        // mutate() gives this bar its own drawable state, so the tint is not shared with other
        // views that use the same drawable.
        setColorFilter(context, progressBar.indeterminateDrawable.mutate())
        dialog.setCancelable(false)
        dialog.show()
        return progressBar
    }
}
