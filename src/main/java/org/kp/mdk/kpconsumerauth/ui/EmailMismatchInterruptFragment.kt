/*
 * Shows the user's two stored email addresses so they can pick one, or open a screen to enter a
 * new one, and then completes the auth interrupt with that choice. The views exist only after
 * onCreateView inflates the layout, so onActivityCreated wires the toolbar, the button and the
 * list after that. A row tap reads the address from the row's text view, and onEmailAddressClicked
 * turns it into a result map for interruptDoneCallback.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.util.Objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt
import org.kp.mdk.kpconsumerauth.interrupt.InterruptJsonMap

class EmailMismatchInterruptFragment : InterruptFragment() {
    private lateinit var mChangeEmailButton: Button
    private lateinit var mListView: ListView

    // Marks which of the user's addresses was picked and hands the result to the interrupt callback
    private fun onEmailAddressClicked(emailAddress: String) {
        // If the address equals user.email, FNAME becomes EPIC_EMAIL. If it equals user.epicEmail,
        // FNAME becomes KP_EMAIL. If it matches neither, the map has no FNAME entry. If both
        // stored addresses are the same, the first branch wins.
        val data: MutableMap<String, String> = HashMap()
        if (emailAddress == authInterrupt.user?.email) {
            data[InterruptJsonMap.FNAME] = InterruptJsonMap.EPIC_EMAIL
        } else if (emailAddress == authInterrupt.user?.epicEmail) {
            data[InterruptJsonMap.FNAME] = InterruptJsonMap.KP_EMAIL
        }
        data[InterruptJsonMap.EMAIL_ADDRESS] = emailAddress
        // The callback is launched on the Main dispatcher, so processInterrupt runs on the UI
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            interruptDoneCallback?.processInterrupt(authInterrupt, data)
        }
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).title =
            getString(R.string.choose_email_title)
        // change back button color to white
        requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setColorFilter(
            Color.WHITE,
            PorterDuff.Mode.SRC_IN
        )

        // Back finishes the whole host activity rather than popping this fragment.
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.finish()
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupToolbar()
        mChangeEmailButton = requireView().findViewById(R.id.new_email_button)
        // The update screen is added on top of this fragment and pushed to the back stack, so
        // pressing back returns to this list.
        mChangeEmailButton.setOnClickListener { v: View? ->
            val emailChangeFragment = UpdateEmailInterruptFragment.newInstance(authInterrupt)
            activity?.supportFragmentManager?.let {
                it.beginTransaction()
                    .add(R.id.fragment_container, emailChangeFragment)
                    .addToBackStack(null)
                    .commit()
            }
        }

        mListView = requireView().findViewById(R.id.epic_mismatch_listview)
        // With no user, the list shows two blank rows.
        var message = arrayOf("", "")
        if (authInterrupt.user != null) {
            // Row 0 is user.email and row 1 is user.epicEmail. requireNonNull throws
            // NullPointerException if either one is null.
            message = arrayOf(
                Objects.requireNonNull<String>(authInterrupt.user?.email),
                java.util.Objects.requireNonNull<String>(authInterrupt.user?.epicEmail)
            )
        }
        val adapter: ArrayAdapter<String?> =
            object : ArrayAdapter<String?>(
                activity,
                R.layout.kpca_fragment_email_mismatch_row,
                R.id.email_mismatch_row_text_view,
                message
            ) {
                // The accessibility label is the row text, then ". ", then the ada_select_email
                // string.
                override fun getView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {
                    val view = super.getView(position, convertView, parent)
                    val textView =
                        view.findViewById<TextView>(R.id.email_mismatch_row_text_view)
                    view.contentDescription = textView.text.toString() + ". " +
                        resources.getString(R.string.ada_select_email)
                    return view
                }
            }
        mListView.adapter = adapter
        mListView.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                val textViewEmail =
                    (view ?: requireView()).findViewById<TextView>(R.id.email_mismatch_row_text_view)
                val emailText = textViewEmail.text.toString()
                // Disabling the list blocks a second tap from sending another result while the
                // first is being processed.
                mListView.isEnabled = false
                onEmailAddressClicked(emailText)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.kpca_fragment_email_mismatch, container, false)
    }

    companion object {
        /**
         * The interrupt is handed over through setAuthInterruptArg rather than a constructor,
         * because fragments are created with an empty constructor.
         */
        fun newInstance(authInterrupt: AuthInterrupt): EmailMismatchInterruptFragment {
            val f = EmailMismatchInterruptFragment()
            f.setAuthInterruptArg(authInterrupt)
            return f
        }
    }
}
