/*
 * Base screen for an authentication interrupt. setAuthInterruptArg stores an AuthInterrupt in the
 * arguments, and onCreate reads it back. A system back press becomes a cancellation, reported to
 * the handler held by SessionController, before the press is allowed to continue.
 */
package org.kp.mdk.kpconsumerauth.ui

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt
import org.kp.mdk.kpconsumerauth.interrupt.InterruptHandler

open class InterruptFragment : Fragment() {
    private val callBackKey = "callbackKey"
    lateinit var authInterrupt: AuthInterrupt
    /**
     * The getter always returns SessionController.interruptHandler, so a value written through the
     * private setter is never read back.
     */
    internal var interruptDoneCallback: InterruptHandler? = null
        get() = SessionController.interruptHandler
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setAuthInterruptArg must run before creation, because a missing argument makes this cast
        // fail.
        authInterrupt = arguments?.getSerializable("authInterrupt") as AuthInterrupt
        val thisFragment = this
        // This fragment is the lifecycle owner, so the callback is active only while the fragment
        // is started and is removed when it is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(thisFragment, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                CoroutineScope(Dispatchers.Main).launch {
                    interruptDoneCallback?.canceled()
                    // Disabling the callback before re-dispatching makes the dispatcher skip it,
                    // so onBackPressed reaches the next handler or the default behaviour instead
                    // of cancelling again.
                    isEnabled = false
                    activity?.onBackPressed()
                }
            }
        })
    }

    fun setAuthInterruptArg(authInterrupt: AuthInterrupt) {
        // Reuses any existing arguments bundle, so other keys already set on it are kept.
        val args: Bundle = arguments ?: Bundle()
        args.putSerializable("authInterrupt", authInterrupt)
        arguments = args
    }
}
