/*
 * Any click pops the top back-stack entry of the fragment's parent fragment manager; the clicked
 * view is ignored.
 */
package app.shared.ui.common.listener

import android.view.View
import androidx.fragment.app.Fragment

/**
 * Goes back from the fragment's screen to the one below it on the back stack.
 */
class BackButtonClickListener(private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.parentFragmentManager.popBackStack()
    }
}
