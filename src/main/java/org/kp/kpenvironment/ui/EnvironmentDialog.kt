/*
 * Shows an alert dialog listing the environments held by the shared EnvironmentManager.
 * ItemClickListener gets the same manager and list, so a tapped row's index maps back to the
 * matching entry.
 */
package org.kp.kpenvironment.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import org.kp.kpenvironment.EnvironmentManager
import org.kp.kpenvironment.R

class EnvironmentDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val manager = context?.let { EnvironmentManager.getInstance(it) }
        val environmentList = manager?.environments
        val environmentListString: Array<CharSequence>? = environmentList?.toTypedArray()
        val alertDialogBuilder = activity?.let { AlertDialog.Builder(it) }
        alertDialogBuilder?.setTitle(R.string.environment_dialog_title)
                ?.setItems(environmentListString, ItemClickListener(manager, environmentList))

        // The builder is null when the fragment has no host activity, so the dialog can only be
        // created while attached.
        return alertDialogBuilder!!.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
