/*
 * Supplies the MPAndroidChart marker shown when an SpO2 chart point is highlighted. On each
 * highlight, refreshContent writes the value as a rounded percentage, optionally followed by the
 * average abbreviation. It shows an up or down arrow for Hyper or Hypo readings and hides the
 * whole marker for pulse entries. getOffset then places the marker centered above the point.
 */
package org.kp.consumer.remotepatientmonitoring.util

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import kotlin.math.roundToInt
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.entity.SpO2MarkerEntry

/**
 * The layout must contain markerView, tvContent and indicatorArrow, because the fields look them
 * up when the view is built.
 */
class SpO2MarkerView(context: Context, layoutResource:Int, private val isAverage: Boolean = false) : MarkerView(context, layoutResource) {
    private val markerLayout: LinearLayout = findViewById(R.id.markerView)
    private val contentText: TextView = findViewById(R.id.tvContent)
    private val indicatorArrow: ImageView = findViewById(R.id.indicatorArrow)

    @SuppressLint("SetTextI18n")
    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        // Entries of any other class change no view, so they keep whatever the last SpO2 entry
        // set.
        if (e is SpO2MarkerEntry) {
            if(e.type == "pulse"){
                markerLayout.visibility = View.GONE
            }
            else {
                // For y = 96.6, roundToInt gives 97, so the text is "97%", or "97%" plus the
                // average abbreviation when isAverage is set.
                val displayValue = if (isAverage) {
                    "${e.y.roundToInt()}% ${context.getString(R.string.abbreviation_average)}"

                }else{
                    "${e.y.roundToInt()}%"
                }

                contentText.text = displayValue

                //Load colored arrow icon based on metric interpretation
                when (e.readingInterpretation) {
                    "Hyper" -> {
                        indicatorArrow.visibility = VISIBLE
                        indicatorArrow.setImageResource(R.drawable.arrow_upward)
                        indicatorArrow.contentDescription = indicatorArrow.context.getString(R.string.up_arrow)
                    }
                    "Hypo" -> {
                        indicatorArrow.visibility = VISIBLE
                        indicatorArrow.setImageResource(R.drawable.arrow_downward)
                        indicatorArrow.contentDescription = indicatorArrow.context.getString(R.string.down_arrow)
                    }
                    else ->{
                        // Hiding the arrow here stops an arrow from an earlier highlight staying
                        // on screen.
                        indicatorArrow.visibility = GONE
                    }
                }
                markerLayout.visibility = VISIBLE

            }
        }
        // The base class measures and lays out the updated content, so this call runs after every
        // view change.
        super.refreshContent(e, highlight)
    }

    /**
     * Shifts the marker left by half its width and up by its full height, so it sits centered
     * above the point. For example, width 121 and height 60 give (-60, -60), since the division is
     * on integers.
     */
    override fun getOffset(): MPPointF {
        return MPPointF((-(width / 2)).toFloat(), (-height).toFloat())
    }
}
