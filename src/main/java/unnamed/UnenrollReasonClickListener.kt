/*
 * Drives the reason picker on the unenroll program fragment, with kind choosing the behaviour.
 * Kind 0 opens or closes the reason list. Kinds 1 to 4 each choose one reason: the option's text
 * is copied into the please-select label, which is made bold and recoloured, the list is hidden,
 * the unenroll button turns red, and the fragment is marked ready with the reason stored. Any
 * other kind throws NullPointerException.
 */
package unnamed

import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.fragment.UnenrollProgramFragment

class UnenrollReasonClickListener(private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(it: View) {
        // Each branch looks its views up again through requireView, so a click after the
        // fragment's view is destroyed throws IllegalStateException. The target must be an
        // UnenrollProgramFragment or the cast fails.
        when (kind) {
            // The toggle reads the Group's current visibility: GONE becomes VISIBLE, and any other
            // value, INVISIBLE included, becomes GONE. Example: the first tap on a collapsed list
            // shows it, and a second tap hides it again.
            0 -> if (((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.unenrollment_reason_list) as Group).visibility == View.GONE) {
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.unenrollment_reason_list) as Group).visibility =
                    View.VISIBLE
            } else {
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.unenrollment_reason_list) as Group).visibility =
                    View.GONE
            }
            // Completed program reason. The typeface call keeps the label's current font and only
            // adds bold. Both colours are resolved from the application context, not the
            // fragment's. isUnenrollReady and unenrollReason are set together, and the stored
            // reason is the option view's displayed text at click time, converted to a String.
            1 -> {
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).setText(
                    ((target as UnenrollProgramFragment).requireView().findViewById<View>(
                        R.id.completed_program
                    ) as TextView).getText()
                )
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).setTypeface(
                    ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).getTypeface(),
                    Typeface.BOLD
                )
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).setTextColor(
                    ContextCompat.getColor(
                        RPMApplication.appContext, R.color.unenroll_reason_text_color
                    )
                )
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.unenrollment_reason_list) as Group).visibility =
                    View.GONE
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.unenroll_button) as Button).setBackgroundColor(
                    ContextCompat.getColor(
                        RPMApplication.appContext, R.color.red
                    )
                )
                (target as UnenrollProgramFragment).isUnenrollReady = true
                (target as UnenrollProgramFragment).unenrollReason = ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.completed_program) as TextView).getText().toString()
            }
            // Technical challenges reason: the same steps as kind 1, but the label text and the
            // stored reason come from the technical_challenges view. Choosing a different reason
            // later overwrites the label and unenrollReason. isUnenrollReady stays true, since no
            // branch here sets it back to false.
            2 -> {
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).setText(
                    ((target as UnenrollProgramFragment).requireView().findViewById<View>(
                        R.id.technical_challenges
                    ) as TextView).getText()
                )
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).setTypeface(
                    ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).getTypeface(),
                    Typeface.BOLD
                )
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).setTextColor(
                    ContextCompat.getColor(
                        RPMApplication.appContext, R.color.unenroll_reason_text_color
                    )
                )
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.unenrollment_reason_list) as Group).visibility =
                    View.GONE
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.unenroll_button) as Button).setBackgroundColor(
                    ContextCompat.getColor(
                        RPMApplication.appContext, R.color.red
                    )
                )
                (target as UnenrollProgramFragment).isUnenrollReady = true
                (target as UnenrollProgramFragment).unenrollReason = ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.technical_challenges) as TextView).getText().toString()
            }
            // Not useful reason: the same sequence, reading from the not_useful view. Because the
            // list is hidden at the end of the branch, choosing again first needs a kind 0 tap to
            // reopen it.
            3 -> {
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).setText(
                    ((target as UnenrollProgramFragment).requireView().findViewById<View>(
                        R.id.not_useful
                    ) as TextView).getText()
                )
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).setTypeface(
                    ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).getTypeface(),
                    Typeface.BOLD
                )
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).setTextColor(
                    ContextCompat.getColor(
                        RPMApplication.appContext, R.color.unenroll_reason_text_color
                    )
                )
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.unenrollment_reason_list) as Group).visibility =
                    View.GONE
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.unenroll_button) as Button).setBackgroundColor(
                    ContextCompat.getColor(
                        RPMApplication.appContext, R.color.red
                    )
                )
                (target as UnenrollProgramFragment).isUnenrollReady = true
                (target as UnenrollProgramFragment).unenrollReason = ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.not_useful) as TextView).getText().toString()
            }
            // Other reason: its text is read from the other view for both the label and
            // unenrollReason. It is the last accepted kind, so a kind of 5 or above lands in the
            // throwing else.
            4 -> {
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).setText(
                    ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.other) as TextView).getText()
                )
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).setTypeface(
                    ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).getTypeface(),
                    Typeface.BOLD
                )
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.please_select_text_view) as TextView).setTextColor(
                    ContextCompat.getColor(
                        RPMApplication.appContext, R.color.unenroll_reason_text_color
                    )
                )
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.unenrollment_reason_list) as Group).visibility =
                    View.GONE
                ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.unenroll_button) as Button).setBackgroundColor(
                    ContextCompat.getColor(
                        RPMApplication.appContext, R.color.red
                    )
                )
                (target as UnenrollProgramFragment).isUnenrollReady = true
                (target as UnenrollProgramFragment).unenrollReason = ((target as UnenrollProgramFragment).requireView().findViewById<View>(R.id.other) as TextView).getText().toString()
            }
            else -> throw NullPointerException()
        }
    }
}
