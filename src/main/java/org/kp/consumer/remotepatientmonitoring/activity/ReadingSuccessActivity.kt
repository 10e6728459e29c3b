/*
 * Shows a finished reading on the syncing layout and decides where the Done button leads next.
 * onCreate reads the measurement type from the intent extra before it builds the slide menu. It
 * then hides the syncing views and shows the success ones. onRightButtonClick either returns to
 * the program welcome screen or reopens device selection.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

class ReadingSuccessActivity : BaseActivity() {
    private val logTag = "ReadingSuccessActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        KPLog.d(logTag, "onCreate")

        setContentView(R.layout.activity_reading_complete)

        activateToolbarDrawableWithCancelReading(getString(R.string.done))

        // A missing extra becomes an empty label rather than null.
        val measurementLabel = intent.getStringExtra("KEY_MEASUREMENT_TYPE") ?: ""
        ProgramMeasurementType.getType(measurementLabel)

        // init slide menu after determine the measurementType
        initSlideMenuWithUserAndProgram()

        // Stops any animation left on the image and puts the success graphic in its place.
        findViewById<ImageView>(R.id.sync_imageView).let {
            it.clearAnimation()
            it.setImageResource(R.drawable.reading_success)
            it.contentDescription = getString(R.string.success)
        }

        findViewById<TextView>(R.id.syncing_detail_two).let {
            it.visibility = View.GONE
        }
        findViewById<TextView>(R.id.syncing_detail_one).let {
            it.visibility = View.GONE
        }
        findViewById<TextView>(R.id.syncing_title).let {
            // INVISIBLE, unlike GONE, keeps the title's space in the layout.
            it.visibility = View.INVISIBLE
        }
        findViewById<TextView>(R.id.syncing_success_title).let {
            it.visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.syncing_detail_three).let {
            it.visibility = View.VISIBLE
        }
    }

    override fun onRightButtonClick(whichButton: RightButton) {
        if (whichButton == RightButton.DONE) {
            // When every measurement type is paired, the flow ends at the welcome screen.
            // Otherwise device selection reopens for RPMState.currentProgramID so the next device
            // can be handled.
            if (isAllMeasurementTypePaired()) {
                openWelcomeToProgram(false)
                finish()
            } else {
                intent = Intent(baseContext, SelectDeviceActivity::class.java)
                intent.putExtra("program_id", RPMState.currentProgramID)
                startActivity(intent)
                finish()
            }
        }
    }
}
