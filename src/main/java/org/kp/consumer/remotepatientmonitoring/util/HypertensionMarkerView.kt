/*
 * Shows the popup drawn over a highlighted blood-pressure chart point. refreshContent reads a
 * HypertensionMarkerEntry, shows its rounded sys/dia text, adds an average suffix when the flag is
 * set and shows the arrow when isHyper is true. It hides the whole popup for pulse entries.
 * getOffset then places the popup above the point.
 */
package org.kp.consumer.remotepatientmonitoring.util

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
import org.kp.consumer.remotepatientmonitoring.entity.HypertensionMarkerEntry

class HypertensionMarkerView  constructor(context: Context, layoutResource: Int, average: Boolean = false) : MarkerView(context, layoutResource) {
    private var average: Boolean = average
    private val markerContainer: LinearLayout = findViewById(R.id.markerView)
    private val contentText: TextView = findViewById(R.id.tvContent)
    private val indicatorArrow: ImageView = findViewById(R.id.indicatorArrow)

    override fun getOffset(): MPPointF {
        // Centres the popup horizontally and lifts it by its full height: a 120x40 view gives
        // (-60, -40), so its bottom-centre sits on the point.
        return MPPointF((-(width / 2)).toFloat(), -height.toFloat())
    }

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        if (e is HypertensionMarkerEntry) {
            val entry = e
            // Hide Pulse Marker Popup
            if (entry.type == "pulse")
                markerContainer.visibility = View.GONE
            else {
                // Values are rounded, not truncated: sys 139.6 and dia 89.4 give "140/89".
                var text = entry.sys.roundToInt().toString() + "/" + entry.dia.roundToInt().toString()
                text = if (average) "${text} ${context.getString(R.string.abbreviation_average)}" else text
                contentText.text = text
                indicatorArrow.visibility = if (entry.isHyper) View.VISIBLE else View.GONE
                markerContainer.visibility = View.VISIBLE
            }
        }
        // Entries of any other type leave the views as last set, but still pass through the base
        // refresh.
        super.refreshContent(e, highlight)
    }
}
