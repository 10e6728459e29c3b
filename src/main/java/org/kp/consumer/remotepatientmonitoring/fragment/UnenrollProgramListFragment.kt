/*
 * Lists the programs the user can unenroll from, taken from the user view model's patient consent
 * list. A non-null empty list replaces the explanation text with a "no enrolled program" message
 * and hides the list group. Any other list, including null, shows the group and the details text
 * and feeds the consent list to an UnenrollProgramListAdapter in a vertical linear RecyclerView.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.HelpActivity
import org.kp.consumer.remotepatientmonitoring.adapter.UnenrollProgramListAdapter
import org.kp.consumer.remotepatientmonitoring.util.Injection

/**
 *  This fragment shows the list of all the unenroll programs list
 */
class UnenrollProgramListFragment : Fragment() {

    /**
     * Initialized only in the non-empty branch of onViewCreated, so it must not be used when the
     * empty-list message is shown.
     */
    private lateinit var unenrollProgramListAdapter: UnenrollProgramListAdapter
    /**
     * The user view model is created on first access in onViewCreated.
     */
    private val userViewModelLazy = lazy { Injection.createUserViewModel(this) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_unenroll_list_program, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? HelpActivity)?.setUpToolbar(getString(R.string.unenroll))
        val patientConsent = userViewModelLazy.value.getPatientConsent()
        // Only a non-null, empty list counts as "no enrolled program". A null list falls through
        // to the else branch.
        if (patientConsent != null && patientConsent.isEmpty()) {
            requireView().findViewById<TextView>(R.id.unenroll_text).apply {
                text = getString(R.string.no_enrolled_program)
            }
            // Hides the whole group at once, so no list content shows beside the empty message.
            requireView().findViewById<Group>(R.id.unenroll_views).visibility = View.GONE
        } else {
            val unenrollRecyclerView =
                requireView().findViewById<RecyclerView>(R.id.unenroll_rv)
            requireView().findViewById<Group>(R.id.unenroll_views).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.unenroll_text).apply {
                text = getString(R.string.unenroll_details)
            }

            // The layout manager is set before the adapter so the RecyclerView can lay out rows as
            // soon as the adapter is attached.
            unenrollRecyclerView.layoutManager =
                LinearLayoutManager(unenrollRecyclerView.context)
            unenrollProgramListAdapter =
                UnenrollProgramListAdapter(
                    unenrollRecyclerView.context
                )
            unenrollRecyclerView.adapter = unenrollProgramListAdapter
            // Passes the consent list to the adapter as it stands, even when it is null.
            unenrollProgramListAdapter.setList(patientConsent)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
