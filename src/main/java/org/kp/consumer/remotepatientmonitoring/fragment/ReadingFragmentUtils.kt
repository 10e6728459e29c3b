/*
 * Colors a reading's text view and sets an up or down arrow on an image view according to the
 * DiabetesReadingInterpretation that the given interpretation string maps to. HYPER gives red text
 * with an upward arrow and HYPO gives ocean blue text with a downward arrow. NORMAL gives marine
 * blue text with the arrow removed.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.DiabetesReadingInterpretation

object ReadingFragmentUtils {
fun setReadingTextAndArrowValuesBasedOnInterpretation(readingInterpretation: String, textView: TextView, arrowImage: ImageView) {
    // The test reads the text already displayed, so the caller must set the reading value first. A
    // text of exactly "0" skips the lookup and gets the neutral color with no arrow, whatever the
    // interpretation string says.
    if (textView.text != "0") {
        val diabetesReadingInterpretation = DiabetesReadingInterpretation.getReadingInterpretation(
            readingInterpretation
        )
        // When the string maps to no interpretation, neither view is touched, so both keep the
        // color and visibility they had before.
        if (diabetesReadingInterpretation != null) when (diabetesReadingInterpretation) {
            DiabetesReadingInterpretation.HYPER -> {
                textView.setTextColor(
                    ContextCompat.getColor(
                        RPMApplication.appContext,
                        R.color.leafyRed
                    )
                )
                arrowImage.visibility = View.VISIBLE
                arrowImage.setImageResource(R.drawable.arrow_upward)
                // The content description is set together with the icon so that screen readers
                // announce the same direction the arrow shows.
                arrowImage.contentDescription = RPMApplication.appContext.getString(R.string.up_arrow)
            }
            DiabetesReadingInterpretation.HYPO -> {
                textView.setTextColor(
                    ContextCompat.getColor(
                        RPMApplication.appContext,
                        R.color.ocean_blue
                    )
                )
                arrowImage.visibility = View.VISIBLE
                arrowImage.setImageResource(R.drawable.arrow_downward)
                arrowImage.contentDescription = RPMApplication.appContext.getString(R.string.down_arrow)
            }
            DiabetesReadingInterpretation.NORMAL -> {
                textView.setTextColor(
                    ContextCompat.getColor(
                        RPMApplication.appContext,
                        R.color.marine_blue
                    )
                )
                arrowImage.visibility = View.GONE
            }
        }
    } else {
        textView.setTextColor(ContextCompat.getColor(RPMApplication.appContext, R.color.marine_blue))
        arrowImage.visibility = View.GONE
    }
}
}
