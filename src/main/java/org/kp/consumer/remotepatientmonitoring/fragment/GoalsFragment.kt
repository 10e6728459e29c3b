/*
 * Shows, in a bottom sheet, the current program's goals whose metric matches the measurement type
 * passed in the arguments. onViewCreated reads that type and looks up the program with id
 * RPMState.currentProgramID among the user view model's programs. It keeps the goals matching the
 * pattern RPMUIUtil builds for the type and hands the list to showGoals. showGoals switches
 * between a goal list and an empty-state label. A one-time layout listener expands the sheet once
 * the dialog has been laid out.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlin.Lazy

import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.adapter.GoalsAdapter
import org.kp.consumer.remotepatientmonitoring.entity.Goal
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.RPMUIUtil
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.viewmodel.SharedViewModel
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

class GoalsFragment : BottomSheetDialogFragment() {
    /**
     * Set in onViewCreated or setupMockData; reading it before either throws
     * UninitializedPropertyAccessException.
     */
    lateinit var goalList: List<Goal>
    /**
     * Created lazily on first use in onViewCreated, not when the fragment is constructed.
     */
    private val userViewModel: Lazy<UserViewModel> = lazy { Injection.createUserViewModel(this) }
    private var measurementType: String = ""

    /**
     * Needs the inflated view, since requireView throws before onCreateView or after the view is
     * destroyed.
     */
    private fun showGoals() {
        if (goalList.isNotEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.no_goal_data).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.goals_rv).visibility = View.VISIBLE
            // Each call installs a new layout manager and adapter, replacing any earlier ones.
            requireView().findViewById<RecyclerView>(R.id.goals_rv).layoutManager =
                LinearLayoutManager(requireView().findViewById<RecyclerView>(R.id.goals_rv).context)
            requireView().findViewById<RecyclerView>(R.id.goals_rv).adapter =
                GoalsAdapter(goalList, requireView().findViewById<RecyclerView>(R.id.goals_rv).context)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.no_goal_data).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.goals_rv).visibility = View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? { // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_goals, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set behavior of Bottom Sheet
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed first so the sheet is expanded only on the first layout pass, not on
                // every later relayout.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The dialog is cast to BottomSheetDialog, and the !! throws if it has no
                // design_bottom_sheet view.
                val behavior: BottomSheetBehavior<FrameLayout> = BottomSheetBehavior.from<FrameLayout>(
                    (dialog as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
                )
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        })
        if (activity != null) {
            val sharedViewModel: SharedViewModel =
                ViewModelProvider(this).get(SharedViewModel::class.java)
        }
        // A missing argument bundle or key leaves an empty type, which is still passed to
        // getMeasurementMatchPattern.
        measurementType = arguments?.getString("KEY_MEASUREMENT_TYPE") ?: ""
        view.findViewById<AppCompatImageView>(R.id.close_im).setOnClickListener(View.OnClickListener { dismiss() })
        val programs = userViewModel.value.getPrograms()
        // The first program whose id equals the current program id is used; later duplicates are
        // ignored.
        val program = programs?.programs?.firstOrNull { it.id == RPMState.currentProgramID }
        // A null program list, no matching program, or null goals all give an empty list, which
        // shows the empty-state label.
        goalList = program?.goals?.filter {
            RPMUIUtil.getMeasurementMatchPattern(measurementType).matches(it.metric)
        }
            ?: emptyList()
        showGoals()
    }

    /**
     * Lets tests replace the built list and redraw; like showGoals it requires the view to exist.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    fun setupMockData(list: List<Goal>) {
        goalList = list
        showGoals()
    }
}
