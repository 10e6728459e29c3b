/*
 * Reacts to each state of an unenroll request for the unenroll program fragment. Loading shows the
 * progress loader. Success hides it, records an analytics event, marks the program unenrolled in
 * the user view model, swaps in the success screen and updates the help activity's notification.
 * Failure hides the loader and has the fragment show its failure message. Every branch finds the
 * loader through requireView, so a state that arrives after the fragment's view is gone throws
 * IllegalStateException.
 */
package app.rpm.data

import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.HelpActivity
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.fragment.SuccessfullyUnEnrolled
import org.kp.consumer.remotepatientmonitoring.fragment.UnenrollProgramFragment
import org.kp.consumer.remotepatientmonitoring.util.Constants
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

class UnenrollObserver<T>(private val fragment: UnenrollProgramFragment) : Observer<Resource<T>> {
    override fun onChanged(entity: Resource<T>) {
        when (entity) {
            is Resource.Loading -> {
                (fragment.requireView().findViewById<View>(R.id.progress_loader) as ProgressBar)
                    .visibility = View.VISIBLE
            }
            is Resource.Success -> {
                (fragment.requireView().findViewById<View>(R.id.progress_loader) as ProgressBar)
                    .visibility = View.GONE
                // The event name is a format string filled with the program name currently held in
                // RPMState.
                KPAnalytics.recordEvent(
                    fragment.getString(R.string.analytics_program_unenrolled, RPMState.currentProgramName)
                )
                // The status is updated before the screen swap. The success fragment replaces the
                // help container and is added to the back stack, so Back pops it. The notification
                // call is skipped when the host is not a HelpActivity.
                fragment.getUserViewModel().updateProgramStatus(fragment.programID, Constants.UNENROLLED_STATUSID)
                (fragment.context as FragmentActivity).supportFragmentManager.beginTransaction().replace(
                        R.id.help_fragment_container, SuccessfullyUnEnrolled()
                    ).addToBackStack(null).commit()
                (fragment.activity as? HelpActivity)?.setNotification()
            }
            is Resource.Failure -> {
                (fragment.requireView().findViewById<View>(R.id.progress_loader) as ProgressBar)
                    .visibility = View.GONE
                fragment.showFailure()
            }
        }
    }

}
