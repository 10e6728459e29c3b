/*
 * Click handler that casts the held instance to KPAppLinksCard, finds the card button and
 * application icon in that fragment's view, and then calls the fragment's appLinkOnClickListener;
 * the clicked view argument is never read.
 */
package unnamed

import android.view.View
import android.widget.Button
import android.widget.ImageButton

import org.kp.mdk.kpapplinks.R
import org.kp.mdk.kpapplinks.ui.fragment.KPAppLinksCard

// Both actions disable the card's button and icon before opening the app link
class AppLinkCardClickListener (val action: Int, val fragmentInstance: Any) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Only action codes 0 and 1 are handled; any other code throws NullPointerException on
        // click rather than when the listener is built.
        when (action) {
            0 -> {
                // The view!! assertion throws if the fragment has no view, so this must run while
                // the fragment's view exists.
                val cardButton = (fragmentInstance as KPAppLinksCard).view!!.findViewById<Button>(R.id.cardButton)
                // A disabled view receives no clicks, so a repeat tap cannot start the link again
                // until these controls are re-enabled.
                cardButton.isEnabled = false
                val cardIcon = (fragmentInstance as KPAppLinksCard).view!!.findViewById<ImageButton>(R.id.applicationCardIcon)
                cardIcon.isEnabled = false

                (fragmentInstance as KPAppLinksCard).appLinkOnClickListener()
            }
            // Action 1 repeats the action 0 steps exactly.
            1 -> {
                val cardButton = (fragmentInstance as KPAppLinksCard).view!!.findViewById<Button>(R.id.cardButton)
                cardButton.isEnabled = false
                val cardIcon = (fragmentInstance as KPAppLinksCard).view!!.findViewById<ImageButton>(R.id.applicationCardIcon)
                cardIcon.isEnabled = false

                (fragmentInstance as KPAppLinksCard).appLinkOnClickListener()
            }
            else -> throw NullPointerException()
        }
    }
}
