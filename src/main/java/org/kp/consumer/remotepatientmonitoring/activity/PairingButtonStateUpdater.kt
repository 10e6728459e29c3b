/*
 * Applies the busy look to the pairing button as a Runnable that is posted with runOnUiThread, so
 * callbacks on any thread can hand it over. It always greys out and disables the button. When
 * pairing is true it shows and spins the icon; otherwise it hides the icon and stops the
 * animation. In both cases it sets the label text. Only
 * PairingInstructionActivity.resetPairingButton enables the button again.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import org.kp.consumer.remotepatientmonitoring.R

class PairingButtonStateUpdater(private val activity: PairingInstructionActivity, private val pairing: Boolean, private val text: String) : Runnable {
    override fun run() {
        activity.findViewById<ConstraintLayout>(R.id.pairing_button).setBackgroundColor(activity.getColor(R.color.cool_gray))
        activity.findViewById<ConstraintLayout>(R.id.pairing_button).isEnabled = false

        // pairing=false is used after a successful pairing, where the label shows the paired text
        // without a spinner.
        if (pairing) {
            activity.findViewById<ImageView>(R.id.pairing_button_icon).visibility = View.VISIBLE
            activity.findViewById<AppCompatImageView>(R.id.pairing_button_icon).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate))
        } else {
            activity.findViewById<ImageView>(R.id.pairing_button_icon).visibility = View.GONE
            activity.findViewById<AppCompatImageView>(R.id.pairing_button_icon).clearAnimation()
        }
        activity.findViewById<TextView>(R.id.pairing_button_text).text = text
    }
}
