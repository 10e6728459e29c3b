/*
 * Routes login screen clicks to a LoginFragment held as Any. Action 0 reads the environment card's
 * visibility and calls the fragment's hide or display method to invert it; action 1 shows the
 * environment dialog owned by the host activity's environmentManager.
 */
package unnamed

import android.view.View
import android.widget.FrameLayout

import androidx.cardview.widget.CardView

import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.LoginScreen
import org.kp.consumer.remotepatientmonitoring.fragment.LoginFragment

// action 0 toggles the environment info card, action 1 shows the environment dialog
class LoginEnvironmentClickListener (val action: Int, val fragmentInstance: Any) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                val infoCard: FrameLayout = (fragmentInstance as LoginFragment).view!!.findViewById<CardView>(R.id.environment_card_view)
                // Only VISIBLE counts as shown, so an INVISIBLE or GONE card is displayed on
                // click.
                when(infoCard.visibility) {
                    View.VISIBLE -> {
                        (fragmentInstance as LoginFragment).hideEnvironmentInfo()
                    }
                    else -> {
                        (fragmentInstance as LoginFragment).displayEnvironmentInfo()
                    }
                }
            }
            1 -> {
                (fragmentInstance as LoginFragment).activity?.supportFragmentManager?.let {
                    // The host activity must be a LoginScreen, or this cast throws
                    // ClassCastException.
                    val environment = (fragmentInstance.activity as LoginScreen).environmentManager.environmentDialog
                    // Checking isAdded stops a repeated tap from showing the same dialog instance
                    // while it is already added.
                    if (!environment.isAdded) {
                        environment.show(it, null)
                    }
                }
            }
            else -> throw NullPointerException()
        }
    }
}
