/*
 * Turns a dialog row click into the Environment at that index and records it as selected through
 * the manager.
 */
package org.kp.kpenvironment.ui

import android.content.DialogInterface
import org.kp.kpenvironment.EnvironmentManager
import org.kp.kpenvironment.model.Environment

class ItemClickListener(private val manager: EnvironmentManager?, private val list: List<Environment>?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        manager?.updateEnvironmentSelected(list!![which])

    }
}
