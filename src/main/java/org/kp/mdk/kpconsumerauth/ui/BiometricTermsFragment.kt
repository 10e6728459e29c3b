/*
 * Shows a biometric terms screen and reports the user's choice. Agree passes true and Cancel
 * passes false to the session controller's biometricAnswerCallback. Either button then pops this
 * fragment off the host activity's back stack. The controller and both buttons are looked up in
 * onActivityCreated, after onCreateView has inflated the layout.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.di.DaggerWrapper

class BiometricTermsFragment : Fragment() {

    lateinit var sessionController: SessionController

    lateinit var mAgreeButton: Button

    lateinit var mCancelButton: Button

    companion object {

        /**
         * BiometricTermsFragment factory
         */
        fun newInstance() = BiometricTermsFragment()
    }
    /**
     * Reports acceptance first, then pops the back stack synchronously, so the controller has the
     * answer before this screen is removed.
     */
    private fun onAgreeClicked() {

        sessionController.biometricAnswerCallback(true)
        (activity)?.supportFragmentManager?.popBackStackImmediate()
    }

    private fun onCancelClicked() {
        sessionController.biometricAnswerCallback(false)
        (activity)?.supportFragmentManager?.popBackStackImmediate()
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Click handlers use this controller, so it is assigned before either listener is attached
        // below.
        sessionController = DaggerWrapper.getComponent(context!!).sessionController

        // view is non-null here because onCreateView has already returned the inflated layout.
        mAgreeButton = view!!.findViewById(R.id.agree_button)
        mAgreeButton.setOnClickListener {
            onAgreeClicked()
        }

        mCancelButton = view!!.findViewById(R.id.cancel_button)
        mCancelButton.setOnClickListener {
            onCancelClicked()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.kpca_biometric__terms_fragment, container, false)

    }
}
