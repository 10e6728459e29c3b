/*
 * Callbacks KPEditText fires for taps on its left icon, right icon, or elsewhere.
 */
package org.kp.mdk.kpconsumerauth.ui.widget

import android.view.MotionEvent

interface IKPEditTextActionHandler {

    fun performLeftButtonAction()

    fun performRightButtonAction()

    fun performNormalAction(event: MotionEvent)
}
