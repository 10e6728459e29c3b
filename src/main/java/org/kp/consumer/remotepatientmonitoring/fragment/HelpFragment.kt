/*
 * Help screen that shows an unenroll link only when the user view model reports a non-empty
 * patient consent, and always shows a contact-us link. Both links use a NavigationClickListener
 * tagged with an int constant from the companion object. A click swaps help_fragment_container for
 * the target fragment and adds the change to the back stack, so Back returns to this help screen.
 * The view model is created lazily on its first use in onViewCreated.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

class HelpFragment : Fragment() {

    /**
     * Built by Injection on first access, which here happens in onViewCreated.
     */
    private val userViewModel: UserViewModel by lazy {
        Injection.createUserViewModel(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_help, container, false /* attachToRoot */)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val patientConsent = userViewModel.getPatientConsent()
        // A null or empty consent hides the whole unenroll group, so no click listener is attached
        // to its text.
        if(patientConsent != null && !patientConsent.isEmpty()) {
            requireView().findViewById<Group>(R.id.unenroll_group).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.unenroll_text).setOnClickListener(NavigationClickListener(HELP_FRAGMENT, this))
        }else {
            requireView().findViewById<Group>(R.id.unenroll_group).visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.contact_us_text).setOnClickListener(NavigationClickListener(CONTACT_US_TEXT, this))
    }
    /**
     * The type constant selects the action in onClick, and any value other than the two constants
     * does nothing.
     */
    private class NavigationClickListener(private val type: Int, private val fragment: HelpFragment) : View.OnClickListener {
        override fun onClick(view: View) {
            when (type) {
                HELP_FRAGMENT -> {
                    // If the fragment is no longer attached to an activity, the null-safe chain
                    // makes the click a no-op.
                    fragment.activity?.supportFragmentManager
                        ?.beginTransaction()
                        ?.replace(
                            R.id.help_fragment_container,
                            UnenrollProgramListFragment()
                        )
                        ?.addToBackStack(null)
                        ?.commit()
                }
                CONTACT_US_TEXT -> {
                    // Only the contact-us path records an analytics event, and it does so before
                    // navigating.
                    KPAnalytics.recordEvent(fragment.getString(R.string.analytics_contact_us_pressed))
                    fragment.activity?.supportFragmentManager
                        ?.beginTransaction()
                        ?.replace(
                            R.id.help_fragment_container,
                            ContactUsFragment()
                        )
                        ?.addToBackStack(null)
                        ?.commit()            }
            }
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Private tags that tell NavigationClickListener which screen to open.
     */
    companion object {
        // Click actions handled by NavigationClickListener
        private const val HELP_FRAGMENT = 0
        private const val CONTACT_US_TEXT = 1
    }
}
