/*
 * Shows one clickable row per Program from a list that may be null, using a ViewHolder that
 * exposes the row view and a programName text view. Tapping a row stores that program in RPMState,
 * logs an analytics event that names it, and then starts ProgramDetailsActivity.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.ProgramDetailsActivity
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

class EnrollAdapter constructor(
        private val programs: List<Program>?,
        val context: Context) : RecyclerView.Adapter<ViewHolder>() {

    override fun getItemCount(): Int {
        // A null list counts as empty, so no rows are bound.
        return programs?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (programs != null) {
            holder.programName.text = programs[position].program_name
            holder.view.visibility = View.VISIBLE
            holder.view.contentDescription = programs[position].program_name
            // The listener captures the position at bind time. setCurrentProgram must run before
            // recordEvent because the event string reads RPMState.currentProgramName, and that
            // name would otherwise belong to the previous program.
            holder.view.setOnClickListener {
                RPMState.setCurrentProgram(programs[position])
                KPAnalytics.recordEvent(context.getString(R.string.analytics_started_consent, RPMState.currentProgramName))
                context.startActivity(Intent(context, ProgramDetailsActivity::class.java))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.enroll_item, parent, false)
        return ViewHolder(view)
    }
}
