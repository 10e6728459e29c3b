/*
 * Handles clicks on a LoginFragment passed in as target, with kind choosing the action: 0 submits
 * a manual login, 1 focuses the user id field and 2 focuses the password field. Any other kind
 * throws NullPointerException.
 */
package unnamed

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.LoginScreen
import org.kp.consumer.remotepatientmonitoring.fragment.LoginFragment
import org.kp.mdk.kpconsumerauth.model.LoginMode

class LoginClickListener(private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(it: View) {
        when (kind) {
            0 -> {
                // Both inputs are read at click time and trimmed of surrounding whitespace. Then
                // they are passed with LoginMode.MANUAL to the host activity, and the cast fails
                // if that host is not a LoginScreen.
                val userName = ((target as LoginFragment).requireView().findViewById<AppCompatEditText>(R.id.user_id_input)).text.toString().trim()
                val password = ((target as LoginFragment).requireView().findViewById<AppCompatEditText>(R.id.password_input)).text.toString().trim()
                ((target as LoginFragment).activity as LoginScreen).authenticateUser(userName, password, LoginMode.MANUAL)
            }
            1 -> ((target as LoginFragment).requireView().findViewById<AppCompatEditText>(R.id.user_id_input)).requestFocus()
            2 -> ((target as LoginFragment).requireView().findViewById<AppCompatEditText>(R.id.password_input)).requestFocus()
            else -> throw NullPointerException()
        }
    }
}
