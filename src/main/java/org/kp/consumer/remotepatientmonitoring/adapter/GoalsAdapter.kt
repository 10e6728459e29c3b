/*
 * Binds each Goal to a goal_card that shows a header built from the goal's metric, followed by the
 * goal's description. Each holder looks up its two text views once when it is created, so binding
 * only sets their text.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.entity.Goal
import org.kp.consumer.remotepatientmonitoring.util.RPMUIUtil

class GoalsAdapter(private val goals: List<Goal>,
                   private val context: Context?): RecyclerView.Adapter<GoalsAdapter.GoalsCardViewHolder>() {

    private val tag = "GoalsAdapter"

    override fun getItemCount(): Int {
        return goals.size
    }

    override fun onBindViewHolder(holder: GoalsCardViewHolder, position: Int) {
        val goal = goals[position]
        // The display name from RPMUIUtil, called with this adapter's tag, fills the
        // measurement_goal format string; with a null context the header text is set to null and
        // shows empty.
        holder.headerText.text = context?.resources?.getString(R.string.measurement_goal,
                RPMUIUtil.getMetricTypeDisplayName(goal.metric, tag))
        holder.goalText.text = goal.description
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoalsCardViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.goal_card, parent, false)
        return GoalsCardViewHolder(view)
    }

    /**
     * Finds the header and goal views once per holder, so recycled holders skip the lookups.
     */
    class GoalsCardViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val headerText: TextView = view.findViewById<AppCompatTextView>(R.id.measurement_goal_header)
        val goalText: TextView = this.view.findViewById<AppCompatTextView>(R.id.goal_text)
    }
}
