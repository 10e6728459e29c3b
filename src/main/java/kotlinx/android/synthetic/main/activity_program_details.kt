/*
 * Extension properties give any Activity typed access to the views of the program details screen.
 * Each getter runs findViewById on every read, with no caching, so read them only after
 * setContentView has set a layout holding those ids.
 */
package kotlinx.android.synthetic.main.activity_program_details

import android.app.Activity
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import org.kp.consumer.remotepatientmonitoring.R

val Activity.enrollment_step_two_title_textview: TextView get() = findViewById(R.id.enrollment_step_two_title_textview)
val Activity.agreementExpandableList: ExpandableListView get() = findViewById(R.id.agreementExpandableList)
val Activity.no_data: LinearLayout get() = findViewById(R.id.no_data)
val Activity.try_again_text: TextView get() = findViewById(R.id.try_again_text)
val Activity.agree_and_continue_button: Button get() = findViewById(R.id.agree_and_continue_button)
