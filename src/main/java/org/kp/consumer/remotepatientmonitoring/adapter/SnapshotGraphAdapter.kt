/*
 * Shows one card per Graph with an icon, a localized title and a week-long preview chart, and
 * opens the full graph screen for that measurement when the card's text or arrow is tapped.
 * onBindViewHolder switches on the measurement type string ("weight", "blood_glucose",
 * "blood_pressure", "oxygen_saturation"). Glucose is drawn on the scatter chart and the other
 * three on the line chart, each through its own graph util. ViewChartClickListener picks the
 * matching fragment when it is built and hands it to the hosting WelcomeToProgramActivity on
 * click. Types outside those four get an empty title, no chart and clicks that do nothing.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.WelcomeToProgramActivity
import org.kp.consumer.remotepatientmonitoring.entity.Graph
import org.kp.consumer.remotepatientmonitoring.fragment.BaseFragment
import org.kp.consumer.remotepatientmonitoring.fragment.DiabetesGraphFragment
import org.kp.consumer.remotepatientmonitoring.fragment.HypertensionGraphFragment
import org.kp.consumer.remotepatientmonitoring.fragment.SnapshotGraphFragment
import org.kp.consumer.remotepatientmonitoring.fragment.SpO2GraphFragment
import org.kp.consumer.remotepatientmonitoring.fragment.WeightGraphFragment
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMUIUtil
import org.kp.consumer.remotepatientmonitoring.util.graph.RPMDiabetesGraphUtil
import org.kp.consumer.remotepatientmonitoring.util.graph.RPMHypertensionGraphUtil
import org.kp.consumer.remotepatientmonitoring.util.graph.RPMSpO2GraphUtil
import org.kp.consumer.remotepatientmonitoring.util.graph.RPMWeightGraphUtil
import org.kp.consumer.remotepatientmonitoring.util.graph.TargetZoneLineChart
import org.kp.consumer.remotepatientmonitoring.util.graph.TargetZoneScatterChart

class SnapshotGraphAdapter(
    private val graphList: List<Graph>,
    private val activity: FragmentActivity?,
    private val context: Context?
) : RecyclerView.Adapter<SnapshotGraphAdapter.SnapshotGraphViewHolder>() {

    /**
     * Log tag for the warning raised on an unknown measurement type.
     */
    private val tag = SnapshotGraphAdapter::class.java.simpleName
    override fun getItemCount() = graphList.size

    override fun onBindViewHolder(holder: SnapshotGraphViewHolder, position: Int) {
        val graph = graphList[position]
        holder.icon.setImageDrawable(
            RPMUIUtil.getIconByMeasurementType(
                graph.measurementType
            )
        )
        // Any other type string, including one with different letter case, leaves the title empty.
        holder.measurementType.text = when (graph.measurementType) {
            "weight" -> context?.resources?.getString(R.string.weight).toString()
            "blood_glucose" -> context?.resources?.getString(R.string.blood_glucose).toString()
            "blood_pressure" -> context?.resources?.getString(R.string.blood_pressure).toString()
            "oxygen_saturation" -> context?.resources?.getString(R.string.oxygen_saturation)
                .toString()
            else -> ""
        }

        // Each bind builds two separate listeners, so each holds its own fragment instance, and an
        // unknown type logs its warning twice per bind.
        holder.viewText.setOnClickListener(ViewChartClickListener(graph.measurementType))
        holder.rightIcon.setOnClickListener(ViewChartClickListener(graph.measurementType))

        // Inside with, this is the Graph, which is passed whole to the graph utils.
        with(graph) {
            // Charts are only filled and shown when there are entries; both are hidden first, so a
            // recycled row keeps no chart from an earlier binding.
            holder.lineChart.visibility = View.GONE
            holder.scatterChart.visibility = View.GONE
            if (entries.isNotEmpty()) {
                val lineChart = holder.lineChart
                val scatterChart = holder.scatterChart
                // An unknown type with entries matches no branch, so both charts stay hidden.
                when (measurementType) {
                    "blood_glucose" -> {
                        // Glucose readings go to the scatter chart through showDayView in WEEK
                        // mode; the utils for the other types take the current time from Date()
                        // instead.
                        RPMDiabetesGraphUtil.showDayView(
                            this, RPMDiabetesGraphUtil.GraphMode.WEEK,
                            scatterChart
                        )
                        scatterChart.visibility = View.VISIBLE
                    }
                    "weight" -> {
                        // Line charts are filled first and then made visible; the date passed is
                        // the time of this bind.
                        RPMWeightGraphUtil.showDataSet(
                            Date(), this, RPMWeightGraphUtil.GraphMode.WEEK,
                            lineChart, null, activity
                        )
                        lineChart.visibility = View.VISIBLE
                    }
                    "blood_pressure" -> {
                        RPMHypertensionGraphUtil.showDataSet(
                            Date(), this, RPMHypertensionGraphUtil.GraphMode.WEEK,
                            lineChart, null, activity
                        )
                        lineChart.visibility = View.VISIBLE
                    }
                    "oxygen_saturation" -> {
                        RPMSpO2GraphUtil.showDataSet(
                            Date(), this, RPMSpO2GraphUtil.GraphMode.WEEK,
                            lineChart, null, activity
                        )
                        lineChart.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * The fragment is created when the listener is built, not on click, so each bind allocates a
     * new one. Unknown types map to a SnapshotGraphFragment, which onClick treats as a marker and
     * ignores.
     */
    inner class ViewChartClickListener(measurementType: String) : View.OnClickListener {
        private val fragment: BaseFragment = when (measurementType) {
            "blood_glucose" -> DiabetesGraphFragment()
            "weight" -> WeightGraphFragment()
            "blood_pressure" -> HypertensionGraphFragment()
            "oxygen_saturation" -> SpO2GraphFragment()
            else -> {
                KPLog.w(tag, "onViewClick -> Reached unknown path: $measurementType")
                SnapshotGraphFragment()
            }
        }

        /**
         * Nothing happens when the type was unknown or when context is not a
         * WelcomeToProgramActivity, because the as? cast then yields null.
         */
        override fun onClick(v: View?) {
            if (fragment !is SnapshotGraphFragment)
                (context as? WelcomeToProgramActivity)?.displayFragment(fragment)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SnapshotGraphViewHolder {
        // Inflates from parent.context rather than the constructor context, which may be null;
        // attachToRoot is false because the RecyclerView attaches the row.
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.snapshot_graph, parent, false)
        return SnapshotGraphViewHolder(itemView)
    }

    /**
     * Looks up every row view once when the row is inflated, so each bind only sets values.
     */
    class SnapshotGraphViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var view = view
        val icon: ImageView = view.findViewById<AppCompatImageView>(R.id.snapshot_graph_icon)
        val measurementType: TextView =
            view.findViewById<AppCompatTextView>(R.id.snapshot_graph_measurement_type)
        val viewText: TextView = view.findViewById<AppCompatTextView>(R.id.snapshot_view_text)
        val rightIcon: ImageView = view.findViewById<AppCompatImageView>(R.id.snapshot_right_icon)
        /**
         * findViewById infers the chart classes from these field types; a layout with other view
         * types at these ids would fail with a ClassCastException when the holder is built.
         */
        val lineChart: TargetZoneLineChart = view.findViewById(R.id.snapshot_lineChart)
        val scatterChart: TargetZoneScatterChart = view.findViewById(R.id.snapshot_scatterChart)
    }
}
