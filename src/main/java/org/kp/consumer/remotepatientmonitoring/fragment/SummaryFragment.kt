/*
 * Shows a welcome line with the user's first name above a RecyclerView of measurements, which
 * SummaryObserver fills from an activity-scoped SharedViewModel. onAttach and onResume take the
 * host as a FragmentActivityListener and use it to show or hide the toolbar, bottom bar and menu.
 * onViewCreated works out the current program from the patient consent list. The list's scroll
 * position is saved in onPause and restored in onResume, and is also written to and read back from
 * the saved-instance Bundle.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rpm.data.SummaryObserver
import com.belnovel.mobile.record.Record
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.BaseActivity
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.util.FragmentActivityListener
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.viewmodel.SharedViewModel

class SummaryFragment : BaseFragment() {
    internal var TAG: String = "SummaryFragment"
    private var listener: FragmentActivityListener? = null
    private lateinit var sharedViewModel: SharedViewModel
    /**
     * Lazy, so the user view model is created on first use and then reused by onStart and
     * onViewCreated.
     */
    private val userViewModelLazy = lazy { Injection.createUserViewModel(this) }
    internal var currentProgram: Program? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement FragmentActivityListener, listener stays null and every
        // listener call below does nothing.
        listener = context as? FragmentActivityListener
        listener?.hideSwitchFragmentButtons()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only a recreated fragment has a Bundle to restore list state from, so a first launch
        // skips this step.
        if (savedInstanceState != null) getSavedStateRecyclerView(savedInstanceState)
        return inflater.inflate(R.layout.fragment_summary, container, false)
    }

    override fun onDestroy() {
        dismissLoadingSpinner()
        super.onDestroy()
    }

    override fun onPause() {
        dismissLoadingSpinner()
        super.onPause()
        view?.findViewById<RecyclerView>(R.id.summary_rv)?.let {
            // Takes the first attached child's top minus the top padding, so top 10 with padding
            // 16 gives -6. If there are no children, the previous offset is kept.
            it.layoutManager?.getChildAt(0)?.let { child ->
                offset = child.top - it.paddingTop
            }
            // Falls back to position 0 if the layout manager is not a LinearLayoutManager.
            firstVisiblePosition = (it.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
            scrollOffset = offset
        }
    }

    override fun onResume() {
        super.onResume()
        // The unchecked cast requires a LinearLayoutManager. It scrolls back to the item position
        // and pixel offset captured in onPause.
        requireView().findViewById<RecyclerView>(R.id.summary_rv).layoutManager?.apply {
            (this as LinearLayoutManager).scrollToPositionWithOffset(
                firstVisiblePosition,
                scrollOffset
            )
        }
        listener = context as? FragmentActivityListener
        listener?.displayBottomBar()
        listener?.showToolbar()
        listener?.unlockDrawbaleMenu()
        (activity as BaseActivity).setActionBarWithHBMenuWithNoSubNav()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        this.view?.findViewById<RecyclerView>(R.id.summary_rv)?.let {
            setSavedStateRecyclerView(
                outState, it
            )
        }
    }

    override fun onStart() {
        super.onStart()
        Record()
        listener?.showToolbar()
        dismissLoadingSpinner()
        val user = userViewModelLazy.value.getUser()
        val firstName = user.firstName
        requireView().findViewById<AppCompatTextView>(R.id.welcome_textview).apply {
            // A null or blank first name still fills the welcome string, with an empty argument
            // instead of the name.
            if (!firstName.isNullOrBlank()) {
                text = getString(R.string.welcome, user.firstName)
            } else {
                text = getString(R.string.welcome, "")
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.let {
            sharedViewModel = ViewModelProvider(it).get(SharedViewModel::class.java)
        }
        currentProgram =
            userViewModelLazy.value.getPatientConsent()?.firstOrNull {
                it.id == RPMState.currentProgramID
            }
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and a recreated
        // view registers again.
        sharedViewModel.measurements.observe(
            viewLifecycleOwner,
            SummaryObserver(this)
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
