/*
 * Extension properties give any Activity typed access to the sync image, title and detail texts.
 * Each getter calls findViewById again on every read, so a layout with these ids must already be
 * set.
 */
package kotlinx.android.synthetic.main.activity_reading_complete

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import org.kp.consumer.remotepatientmonitoring.R

val Activity.sync_imageView: ImageView get() = findViewById(R.id.sync_imageView)
val Activity.syncing_title: TextView get() = findViewById(R.id.syncing_title)
val Activity.syncing_detail_one: TextView get() = findViewById(R.id.syncing_detail_one)
val Activity.syncing_detail_two: TextView get() = findViewById(R.id.syncing_detail_two)
val Activity.syncing_detail_three: TextView get() = findViewById(R.id.syncing_detail_three)
val Activity.syncing_success_title: TextView get() = findViewById(R.id.syncing_success_title)
