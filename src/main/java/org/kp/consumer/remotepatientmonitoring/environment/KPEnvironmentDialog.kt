/*
 * Builds a titled list dialog of the environments held by KPEnvironmentManager and reports the
 * tapped row back through updateEnvironmentSelected.
 */
package org.kp.consumer.remotepatientmonitoring.environment

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import org.kp.consumer.remotepatientmonitoring.R

class KPEnvironmentDialog : DialogFragment() {

    private val environmentManager: KPEnvironmentManager = KPEnvironmentManager

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The list is read once, so the clicked index `which` always refers to the same list that
        // was displayed.
        val environmentList = environmentManager.environments

        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(R.string.environment_dialog_title)
        // This conversion works because KPEnvironment is itself a CharSequence, so each row shows
        // its display name.
        builder.setItems(environmentList.toTypedArray<CharSequence>(),
            DialogInterface.OnClickListener { dialog, which ->
                environmentManager.updateEnvironmentSelected(environmentList[which])
            })
        return builder.create()
    }

}
