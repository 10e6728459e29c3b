/*
 * Typed lookups for the reading instruction screen: each extension property on Activity calls
 * findViewById with its R.id on every read and caches nothing. A read works only after
 * setContentView has set a layout that holds these ids. A missing id makes the non-null getter
 * throw, and a view of another class fails the cast.
 */
package kotlinx.android.synthetic.main.activity_reading_instruction

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import org.kp.consumer.remotepatientmonitoring.R

val Activity.begin_syncing: ConstraintLayout get() = findViewById(R.id.begin_syncing)
val Activity.syncing_icon: AppCompatImageView get() = findViewById(R.id.syncing_icon)
val Activity.syncing_text: AppCompatTextView get() = findViewById(R.id.syncing_text)
val Activity.toolbar_title_text: TextView get() = findViewById(R.id.toolbar_title_text)
val Activity.custom_back_button: ImageView get() = findViewById(R.id.custom_back_button)
val Activity.custom_cancel_button: TextView get() = findViewById(R.id.custom_cancel_button)
val Activity.cancel: Button get() = findViewById(R.id.cancel)
val Activity.reading_instruction_image: ImageView get() = findViewById(R.id.reading_instruction_image)
val Activity.reading_instruction_rv_one: RecyclerView get() = findViewById(R.id.reading_instruction_rv_one)
