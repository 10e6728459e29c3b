/*
 * Shows an email address passed in through arguments so the user can confirm it during an auth
 * interrupt. newInstance stores the AuthInterrupt and the email. onActivityCreated sets up the
 * toolbar, fills the address and routes both clicks to onClick. Confirming disables the button and
 * sends a field map with the interrupt to interruptDoneCallback on the main dispatcher. Tapping
 * the address or the toolbar's back icon leaves the screen instead.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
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

class ConfirmEmailInterruptFragment : InterruptFragment(), View.OnClickListener {

    companion object {
        fun newInstance(
            genericConfirmEmail: String,
            authInterrupt: AuthInterrupt
        ): ConfirmEmailInterruptFragment {
            // setAuthInterruptArg runs before putString. The email is added to whatever arguments
            // bundle exists at that point and is dropped if there is none.
            return ConfirmEmailInterruptFragment().apply {
                setAuthInterruptArg(authInterrupt)
                arguments?.putString(
                    "kp.intent.generic.confirm.email",
                    genericConfirmEmail
                )
            }
        }
    }

    //UI
    lateinit var mEmailTextView: TextView
    lateinit var mConfirmButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.kpca_activity_confirm_email, container, false)
    }

    /**
     * Setup UI toolbar
     */
    private fun setupToolbar() {
        with(view!!.findViewById<Toolbar>(R.id.toolbar)) {
            title = getString(R.string.confirm_email_title)
        }

        // Tints the navigation icon white; if the toolbar has no icon, the tint is skipped.
        view!!.findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setColorFilter(
            Color.WHITE,
            PorterDuff.Mode.SRC_IN
        )

        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { activity?.supportFragmentManager?.popBackStack() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setupToolbar()

        //TextView: Email address
        mEmailTextView = view!!.findViewById(R.id.confirm_email_address_textview)
        // With no arguments, the text view keeps its layout text. With arguments but no email key,
        // the text is set to null.
        val bundle = arguments
        if (bundle != null) {
            mEmailTextView.text = bundle.getString("kp.intent.generic.confirm.email")
        }
        mEmailTextView.setOnClickListener(this)

        //Confirm button
        mConfirmButton = view!!.findViewById(R.id.confirm_email_button)
        mConfirmButton.setOnClickListener(this)

    }

    /**
     * setOnClickListener callback
     *
     * @param view the caller View
     */
    override fun onClick(view: View) {

        when (view.id) {
            R.id.confirm_email_button -> {
                // Disabling first stops a second tap from submitting the interrupt again; nothing
                // in this class enables it afterwards.
                mConfirmButton.isEnabled = false

                // The map carries FNAME set to NEW_EMAIL and EMAIL_ADDRESS set to the text
                // currently shown. For example, a displayed address becomes the value sent for
                // EMAIL_ADDRESS.
                val json = HashMap<String, String>()
                json.put(InterruptJsonMap.FNAME, InterruptJsonMap.NEW_EMAIL)
                json.put(InterruptJsonMap.EMAIL_ADDRESS, mEmailTextView.text.toString())

                // The coroutine uses a new scope on the main dispatcher, not tied to the
                // fragment's lifecycle. If interruptDoneCallback is null, nothing is sent and the
                // button stays disabled.
                CoroutineScope(Dispatchers.Main).launch {
                    interruptDoneCallback?.processInterrupt(authInterrupt, json)
                }
            }
            // Tapping the address goes back instead of confirming it.
            R.id.confirm_email_address_textview -> activity?.onBackPressed()
        }

    }
}
