/*
 * Lets the user type a new email address and, once it passes checks, opens a confirmation screen
 * for it. newInstance attaches the interrupt, and onCreateView inflates the layout.
 * onActivityCreated then calls initializeViews and setupToolbar, which both need the inflated
 * view. A text watcher keeps the submit button enabled only while the text length lies in a
 * configured range. The click runs a pattern check that either shows an error dialog or adds
 * ConfirmEmailInterruptFragment on top, passing the text and the same interrupt.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt
import org.kp.mdk.kpconsumerauth.ui.widget.IKPEditTextActionHandler
import org.kp.mdk.kpconsumerauth.ui.widget.KPEditText

class UpdateEmailInterruptFragment : InterruptFragment() {
    lateinit var mEmailKpEditText: KPEditText
    lateinit var mUpdateEmailButton: Button

    companion object {
        fun newInstance(authInterrupt: AuthInterrupt): UpdateEmailInterruptFragment {
            val changeEmailFragment = UpdateEmailInterruptFragment()
            changeEmailFragment.setAuthInterruptArg(authInterrupt)
            return changeEmailFragment
        }
    }

    private fun initializeViews() {
        //Handling Change Email Button
        mUpdateEmailButton = view!!.findViewById(R.id.change_email_button)
        // Starts disabled so nothing can be submitted before any text is typed; only
        // afterTextChanged enables it.
        mUpdateEmailButton.isEnabled = false
        mUpdateEmailButton.setOnClickListener {
            onClickAction()
        }

        mEmailKpEditText = view!!.findViewById(R.id.update_email_edittext)

        mEmailKpEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Length is read from the field and a null text counts as failing. The range is
                // inclusive at both ends: with bounds of 5 and 50, a 4-character entry keeps the
                // button disabled and a 5-character one enables it.
                val emailLength: Int? =
                    mEmailKpEditText.getText()?.length
                val min_email_length_required: Int =
                    getResources().getInteger(R.integer.min_email_length_required)
                val max_email_length_allowed: Int =
                    getResources().getInteger(R.integer.max_email_length_allowed)
                mUpdateEmailButton.isEnabled =
                    emailLength != null && emailLength in min_email_length_required..max_email_length_allowed
                // Text colour follows the enabled state, white when enabled and dark otherwise. If
                // the fragment is detached, context is null and the colour stays as it was.
                if (mUpdateEmailButton.isEnabled) // After entering email
                    context?.let {
                        ContextCompat.getColor(
                            it,
                            R.color.white
                        )
                    }?.let {
                        mUpdateEmailButton.setTextColor(
                            it
                        )
                    }
                else // While entering email
                    context?.let {
                        ContextCompat.getColor(
                            it,
                            R.color.black_text
                        )
                    }?.let {
                        mUpdateEmailButton.setTextColor(
                            it
                        )
                    }
            }
        })

        mEmailKpEditText.setActionHandler(object : IKPEditTextActionHandler {

            override fun performLeftButtonAction() {

            }

            // The field's right-hand action clears the entry and disables submit in the same step.
            // The left-hand and normal actions do nothing.
            override fun performRightButtonAction() {
                mEmailKpEditText.setText(null)
                mUpdateEmailButton.isEnabled = false
            }

            override fun performNormalAction(event: MotionEvent) {
            }

        })

    }

    /**
     * Passing the length check is not enough, because the click also re-checks the format and only
     * a valid address moves on. The confirm screen is added over fragment_container rather than
     * replacing it, and it goes on the back stack, so popping it shows this screen again.
     */
    private fun onClickAction() {
        if (isEmailValid(mEmailKpEditText.text)) {
            val fragment = ConfirmEmailInterruptFragment.newInstance(
                mEmailKpEditText.getText().toString(),
                authInterrupt
            )
            activity?.let {
                it.supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment).addToBackStack(null).commit()
            }
        }
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = view!!.findViewById(R.id.toolbar)
        toolbar.setTitle(getString(R.string.update_email_title))
        // Tints the navigation icon white; the safe call skips this when the toolbar has no icon.
        view!!.findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setColorFilter(
            Color.WHITE,
            PorterDuff.Mode.SRC_IN
        )
        view!!.findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { activity?.supportFragmentManager?.popBackStack() }
    }

    /**
     * Returns true only for non-null text matching Android's standard email pattern. For null or
     * any mismatch it shows a modal error dialog before returning false, so callers get user
     * feedback as a side effect.
     */
    fun isEmailValid(emailAddress: CharSequence?): Boolean {
        val isValid: Boolean = if (emailAddress != null) {
            Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()
        } else {
            false
        }

        if (!isValid) {
            // The OK button has no listener, so it only dismisses the dialog.
            AlertDialog.Builder(
                ContextThemeWrapper(
                    context,
                    R.style.ResultDialog
                )
            )
                .setTitle(R.string.error_data_entry_error)
                .setMessage(
                    resources.getString(R.string.error_change_email_invalid)
                )
                .setPositiveButton(context?.getString(android.R.string.ok), null).show()
        }

        return isValid
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initializeViews()
        setupToolbar()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.kpca_activity_update_email, container, false)
    }
}
