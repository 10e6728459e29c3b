/*
 * Shows the snapshot graph screen for the current user and program. When the fragment attaches and
 * resumes, it sets up the host's bottom bar, toolbar, drawer and switch buttons through
 * FragmentActivityListener. Once the view exists, it starts a LiveData load starting at the
 * beginning of the day given by weekStartDate for today. A SnapshotGraphObserver receives the
 * results. The RecyclerView's saved state goes into the instance bundle and is read back in
 * onCreateView unless isDataRefreshed is set. displayDialog shows a SnapshotGraphErrorDialog with
 * a given message.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList
import java.util.Date

import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.BaseActivity
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.consumer.remotepatientmonitoring.util.FragmentActivityListener
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.beginningOfDay
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.util.toMillis
import org.kp.consumer.remotepatientmonitoring.util.weekStartDate
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

import app.rpm.data.SnapshotGraphErrorDialog
import app.rpm.data.SnapshotGraphObserver

class SnapshotGraphFragment : BaseFragment() {
    private var fragmentActivityListener: FragmentActivityListener? = null
    private lateinit var userEnrollmentProgram : UserEnrollmentProgram
    override fun onAttach(context: Context) {
        // The safe cast leaves the listener null when the host does not implement
        // FragmentActivityListener, and the calls below are then skipped.
        fragmentActivityListener = context as? FragmentActivityListener
        fragmentActivityListener?.hideSwitchFragmentButtons()
        fragmentActivityListener?.displayBottomBar()
        fragmentActivityListener?.showToolbar()
        super.onAttach(context)
        checkPrevFragment(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Saved RecyclerView state is restored only for a recreated fragment whose data has not
        // been flagged as refreshed.
        if(savedInstanceState != null && !isDataRefreshed) {
            getSavedStateRecyclerView(savedInstanceState)
        }
        return inflater.inflate(R.layout.fragment_snaphot_graph, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The listener is read again from the current context. Here the switch buttons are shown,
        // while onAttach hid them.
        fragmentActivityListener = context as? FragmentActivityListener

        fragmentActivityListener?.displayBottomBar()
        fragmentActivityListener?.displaySwitchFragmentButtons()
        fragmentActivityListener?.showToolbar()

        fragmentActivityListener?.unlockDrawbaleMenu()
        (activity as BaseActivity).setActionBarWithHBMenuWithSubNav()
    }

    @SuppressLint("FragmentLiveDataObserve")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        userEnrollmentProgram = userViewModel.getUser()
        // Example: the start is the value weekStartDate returns for the current date with argument
        // 1, moved to the beginning of that day and converted to milliseconds.
        var startMillis = weekStartDate(Date(), 1).beginningOfDay.toMillis()
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, even if the
        // fragment itself remains.
        userViewModel.loadSnapshotGraphData(userEnrollmentProgram, RPMState.currentProgramID, startMillis).observe(viewLifecycleOwner, SnapshotGraphObserver(this@SnapshotGraphFragment))
        // The flag is cleared after the load starts, so a later recreation from saved state
        // restores the list position again.
        isDataRefreshed = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If there is no view or no list, nothing is written to the bundle.
        view?.findViewById<RecyclerView>(R.id.snapshot_rv)?.let { setSavedStateRecyclerView(outState, it) }
    }

    var list = ArrayList<String>()
    /**
     * A dialog click handler that only closes the dialog it belongs to.
     */
    val dismissListener = DialogInterface.OnClickListener { dialog, _ ->
        dialog.dismiss()
    }

    fun displayDialog(message: String) = SnapshotGraphErrorDialog(this, message).show()

    /**
     * Created lazily through Injection on first use, which is onViewCreated.
     */
    private val userViewModel: UserViewModel by lazy { Injection.createUserViewModel(this) }

}
