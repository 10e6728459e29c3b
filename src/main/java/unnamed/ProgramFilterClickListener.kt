/*
 * Flips a shared expand flag and asks the host BaseActivity to rebuild its program switcher from
 * it. Each collaborator arrives as Any and is cast on every click: the flag as a Ref.BooleanRef,
 * so the new value lasts across clicks and is seen by other holders of that reference, and the
 * icon, container and list pass straight to dynamicallyPopulateProgramsToSwitchTo.
 */
package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

import org.kp.consumer.remotepatientmonitoring.activity.BaseActivity
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

// Every action flips the expanded state and repopulates the program list; action 0 also clears the filters
class ProgramFilterClickListener (val action: Int, val activity: Any, val toggleState: Any, val expandIcon: Any, val programsContainer: Any, val programList: Any) : View.OnClickListener {
    /**
     * programList is cast unchecked to List<Program>; a wrong element type fails later, not here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                val state = toggleState as Ref.BooleanRef
                // The flip happens before the call, so the activity gets the new state: starting
                // from false, the first click passes true and the second passes false.
                state.element = !state.element
                (activity as BaseActivity).dynamicallyPopulateProgramsToSwitchTo(
                    state.element, expandIcon as ImageView, programsContainer as LinearLayout, programList as List<Program>
                )
                // Filter states are cleared only for action 0, and only after the list is
                // repopulated.
                RPMState.clearFilterStates()
            }
            1 -> {
                val state = toggleState as Ref.BooleanRef
                state.element = !state.element
                (activity as BaseActivity).dynamicallyPopulateProgramsToSwitchTo(
                    state.element, expandIcon as ImageView, programsContainer as LinearLayout, programList as List<Program>
                )
            }
            // Actions 1 and 2 match action 0 except that they leave filter state alone; any other
            // code throws NullPointerException.
            2 -> {
                val state = toggleState as Ref.BooleanRef
                state.element = !state.element
                (activity as BaseActivity).dynamicallyPopulateProgramsToSwitchTo(
                    state.element, expandIcon as ImageView, programsContainer as LinearLayout, programList as List<Program>
                )
            }
            else -> throw NullPointerException()
        }
    }
}
