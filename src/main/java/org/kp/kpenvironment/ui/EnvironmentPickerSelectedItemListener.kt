/*
 * Selection listener for an AdapterView that passes each newly selected adapter item to the shared
 * EnvironmentManager as the chosen environment; clearing the selection changes nothing.
 */
package org.kp.kpenvironment.ui

import android.content.Context
import android.view.View
import android.widget.AdapterView
import org.kp.kpenvironment.EnvironmentManager
import org.kp.kpenvironment.model.Environment

class EnvironmentPickerSelectedItemListener(context: Context): AdapterView.OnItemSelectedListener  {

    var mManager: EnvironmentManager = EnvironmentManager.getInstance(context)

    override fun onNothingSelected(parent: AdapterView<*>) {

    }

    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val adapter = parent.adapter
        // The adapter must hold Environment items, or this cast throws ClassCastException.
        val environment: Environment = adapter.getItem(position) as Environment
        mManager.updateEnvironmentSelected(environment)
    }

}
