/*
 * Supplies the chart marker for weight points. refreshContent writes the raw y value, with the
 * average abbreviation appended when isAverage is set. It shows an up or down arrow for Hyper or
 * Hypo interpretations and hides the arrow otherwise. getOffset centers the marker above the
 * highlighted point.
 */
package org.kp.consumer.remotepatientmonitoring.util

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.entity.WeightMarkerEntry

/**
 * The layout must contain tvContent and indicatorArrow, because they are looked up when the view
 * is built.
 */
class WeightMarkerView(context: Context, layoutResource:Int, private val isAverage: Boolean = false) : MarkerView(context, layoutResource) {
    private val valueText: TextView = findViewById(R.id.tvContent)
    private val indicatorArrow: ImageView = findViewById(R.id.indicatorArrow)

    @SuppressLint("SetTextI18n")
    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        // Entries of any other class leave the text and arrow as the last weight entry set them.
        if (e is WeightMarkerEntry) {
            // Unlike the SpO2 marker, the value is not rounded, so y = 180.5 shows as "180.5".
            val displayValue =  if(isAverage){
                "${e.y} " + context.getString(R.string.abbreviation_average)
            }else{
                "${e.y}"
            }
            valueText.text = displayValue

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
                    // Clears any arrow left over from a previous highlight.
                    indicatorArrow.visibility = GONE
                }
            }

        }

        // The base class measures and lays out the refreshed content.
        super.refreshContent(e, highlight)
    }

    /**
     * Returns (-width/2, -height) using integer division, so a 100×40 marker gets (-50, -40).
     */
    override fun getOffset(): MPPointF {
        return MPPointF((-(width / 2)).toFloat(), (-height).toFloat())
    }
}
