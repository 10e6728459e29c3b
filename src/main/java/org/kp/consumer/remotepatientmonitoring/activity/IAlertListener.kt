/*
 * Lets screens ask their host to show a two-button alert, using resource ids, and to toggle a
 * loading spinner.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.content.DialogInterface

interface IAlertListener {
    fun onShowAlert(messageString: Int, positiveBtnString: Int, positiveBtnFnc: DialogInterface.OnClickListener, negativeBtnString: Int, negativeBtnFnc: DialogInterface.OnClickListener)
    fun showLoadingSpinner()
    fun dismissLoadSpinner()
}
