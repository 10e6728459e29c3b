/*
 * Handles clicks on a KPAppLinksButton fragment passed in as target. It disables the button's icon
 * and label views and then calls the fragment's appLinkClickListener. Kinds 0 and 1 run the same
 * steps.
 */
package unnamed

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import org.kp.mdk.kpapplinks.R
import org.kp.mdk.kpapplinks.ui.fragment.KPAppLinksButton

class AppLinksClickListener(private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        // Any kind other than 0 or 1 throws NullPointerException. A target that is not a
        // KPAppLinksButton fails the cast with ClassCastException.
        when (kind) {
            // The views are disabled before appLinkClickListener runs, and nothing in this
            // listener enables them again.
            0 -> {
                ((target as KPAppLinksButton).requireView().findViewById<View>(R.id.applicationButtonIcon) as ImageButton).isEnabled =
                    false
                ((target as KPAppLinksButton).requireView().findViewById<View>(R.id.applicationButtonTextView) as TextView).isEnabled =
                    false
                (target as KPAppLinksButton).appLinkClickListener()
            }
            1 -> {
                ((target as KPAppLinksButton).requireView().findViewById<View>(R.id.applicationButtonIcon) as ImageButton).isEnabled =
                    false
                ((target as KPAppLinksButton).requireView().findViewById<View>(R.id.applicationButtonTextView) as TextView).isEnabled =
                    false
                (target as KPAppLinksButton).appLinkClickListener()
            }
            else -> throw NullPointerException()
        }
    }
}
