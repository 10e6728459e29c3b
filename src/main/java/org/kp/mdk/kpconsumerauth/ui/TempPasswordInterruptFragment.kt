/*
 * Fragment that collects a new password for a temporary-password interrupt. After the view is
 * created, the submit button sends the field name and the password to
 * interruptDoneCallback.processInterrupt together with the stored authInterrupt. newInstance must
 * be used so that authInterrupt is set before the fragment is shown.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt
import org.kp.mdk.kpconsumerauth.interrupt.InterruptJsonMap

/**
 * Temporary-password interrupt: the user chooses a new password, which is sent with the interrupt
 * and then used for the retried sign-in.
 */
internal class TempPasswordInterruptFragment : InterruptFragment() {
    /**
     * Assigned in onActivityCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mPasswordEditText: EditText
    lateinit var mSubmitButton: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.kpca_fragment_temp_password, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view is non-null here because onCreateView has already returned the inflated layout.
        mPasswordEditText = view!!.findViewById(R.id.temp_password_new_password)
        mSubmitButton = view!!.findViewById(R.id.temp_password_submit_button)
        mSubmitButton.setOnClickListener {
            val password = mPasswordEditText.text.toString()
            // Empty input does nothing, and the button stays enabled.
            if (password.isNotEmpty()) {
                // Disabled before sending so that a second tap cannot submit again.
                mSubmitButton.isEnabled = false
                val interruptData = hashMapOf<String, String>()
                // The FNAME entry names the field being answered, and the PASSWORD entry carries
                // its value.
                interruptData[InterruptJsonMap.FNAME] = InterruptJsonMap.PASSWORD
                interruptData[InterruptJsonMap.PASSWORD] = password
                // Runs on the main dispatcher; a null callback means nothing is sent, though the
                // button is already disabled.
                CoroutineScope(Dispatchers.Main).launch {
                    interruptDoneCallback?.processInterrupt(authInterrupt, interruptData)
                }
            }
        }
    }

    companion object {
        fun newInstance(authInterrupt: AuthInterrupt): TempPasswordInterruptFragment {
            val fragment = TempPasswordInterruptFragment()
            // Stores the interrupt as an argument, which is where authInterrupt is read from when
            // the user submits.
            fragment.setAuthInterruptArg(authInterrupt)
            return fragment
        }
    }
}
