/*
 * Shows an interrupt screen whose only control is a done button. newInstance stores the interrupt
 * with setAuthInterruptArg before the fragment is shown. onCreateView inflates the layout, and
 * onActivityCreated, which runs after it, obtains the view model and wires the button.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.lifecycle.ViewModelProviders

import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt

/**
 * Fragment for handling unknown interrupts
 */
class UnknownInterruptFragment : InterruptFragment() {
    lateinit var viewModel: UnknownInterruptViewModel
    lateinit var mDoneButton: Button

    companion object {
        fun newInstance(authInterrupt: AuthInterrupt): UnknownInterruptFragment {
            val unknownInterruptFragment = UnknownInterruptFragment()
            unknownInterruptFragment.setAuthInterruptArg(authInterrupt)
            return unknownInterruptFragment
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(UnknownInterruptViewModel::class.java)
        // The view already exists at this point because onCreateView runs before
        // onActivityCreated, so the !! holds here and would throw only if the layout were missing.
        mDoneButton = view!!.findViewById(R.id.done_button) as Button
        mDoneButton.setOnClickListener {
            activity?.let {
                // If the back stack has entries, the click returns to the previous fragment at
                // once. If it is empty, there is nothing to go back to, so the whole activity is
                // closed.
                if (it.supportFragmentManager.backStackEntryCount > 0) {
                    it.supportFragmentManager.popBackStackImmediate()
                } else {
                    activity?.finish()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.kpca_unknown_interrupt_fragment, container, false)
    }
}
