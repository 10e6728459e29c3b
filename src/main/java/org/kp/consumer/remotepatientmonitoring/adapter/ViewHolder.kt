/*
 * Row holder that finds the programName text view once at creation rather than on every bind.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.kp.consumer.remotepatientmonitoring.R

class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
    val programName: TextView = view.findViewById(R.id.programName)

}
