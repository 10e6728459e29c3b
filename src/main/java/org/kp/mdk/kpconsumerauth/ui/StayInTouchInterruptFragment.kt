/*
 * Shows an interrupt that asks the user to confirm their email address, with the option to keep it
 * or change it. onCreateView inflates the layout. onActivityCreated then puts the bolded email
 * into the message, sets up the toolbar and wires both buttons. Confirming passes a request map to
 * the interrupt callback and pops this screen; changing pushes an UpdateEmailInterruptFragment
 * built from the same authInterrupt.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt
import org.kp.mdk.kpconsumerauth.interrupt.InterruptJsonMap

/**
 * StayInTouchInterruptFragment is a Fragment that extends the InterruptFragment.
 * It presents the user with an interrupt to confirm the user email.
 */
class StayInTouchInterruptFragment : InterruptFragment() {

    /**
     * Assigned in onActivityCreated, so the click handlers and updateEmailAddress can only use
     * them after that step.
     */
    private lateinit var mConfirmButton: Button
    private lateinit var mChangeEmailButton: Button

    private fun setupToolbar() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.stay_in_touch_toolbar_label)

        val navigationIcon = requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon
        // navigationIcon is null when the toolbar has none, so tinting is skipped; SRC_IN keeps
        // the icon's shape and paints it white.
        navigationIcon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            // Back on the toolbar finishes the whole hosting activity, not just this fragment.
            activity?.finish()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        ("<b>" + authInterrupt.user?.email + "</b>").let { bolded ->

                val textView = requireView().findViewById<TextView>(R.id.stay_in_touch_textview)
                // confirm_email is a format string: the bolded email fills its placeholder, and
                // Html.fromHtml turns the b tags into bold text.
                textView.text =
                    Html.fromHtml(getString(R.string.confirm_email, bolded))
            }

        setupToolbar()

        mConfirmButton = requireView().findViewById(R.id.confirm_email_button)
        mChangeEmailButton = requireView().findViewById(R.id.change_email_button)

        mConfirmButton.setOnClickListener {
            updateEmailAddress()
            // Stops the change button from adding an update screen while this one is being popped.
            mChangeEmailButton.isClickable = false
            mChangeEmailButton.isLongClickable = false
            activity?.supportFragmentManager?.popBackStackImmediate()
        }

        mChangeEmailButton.setOnClickListener {
            // add plus addToBackStack stacks the update screen over this one, so Back returns
            // here.
            val fragment = UpdateEmailInterruptFragment.newInstance(authInterrupt)
            activity?.supportFragmentManager?.beginTransaction()?.add(R.id.fragment_container,
                fragment)?.addToBackStack(null)?.commit()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.kpca_fragment_stay_in_touch, container, false)
    }

    /**
     * Disabling confirm first means a second tap cannot send the request twice.
     */
    fun updateEmailAddress() {
        mConfirmButton.isEnabled = false

        val map = HashMap<String, String>()
        map[InterruptJsonMap.FNAME] = InterruptJsonMap.NEW_EMAIL
        // Confirming resends the current address; a missing user or email becomes an empty string.
        map[InterruptJsonMap.EMAIL_ADDRESS] = authInterrupt.user?.email ?: ""

        CoroutineScope(Dispatchers.Main).launch {
            // Nothing is sent if no callback is set.
            interruptDoneCallback?.processInterrupt(authInterrupt, map)
        }
    }

    companion object {
        fun newInstance(authInterrupt: AuthInterrupt): StayInTouchInterruptFragment {
            return StayInTouchInterruptFragment().apply {
                // apply stores the interrupt on the new instance before it is returned.
                setAuthInterruptArg(authInterrupt)
            }
        }
    }
}
