/*
 * Each property runs findViewById on every read, with no caching, so it needs a layout that holds
 * that id.
 */
package kotlinx.android.synthetic.main.activity_manage_devices

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import org.kp.consumer.remotepatientmonitoring.R

val Activity.program_toolbar_title: TextView get() = findViewById(R.id.program_toolbar_title)
val Activity.cancel: Button get() = findViewById(R.id.cancel)
