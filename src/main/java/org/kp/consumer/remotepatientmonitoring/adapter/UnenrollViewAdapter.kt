/*
 * Holds the three text views of one unenroll_list row, found once when the holder is created.
 * UnenrollProgramListAdapter then only sets the name, date and unenroll text on each bind.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.kp.consumer.remotepatientmonitoring.R

class UnenrollViewAdapter(var view: View) : RecyclerView.ViewHolder(view) {
    val unenrollProgramName: TextView = view.findViewById(R.id.uneroll_program_name)
    val unenrollProgramDate: TextView = view.findViewById(R.id.unenrolled_program_date)
    val unenrollText: TextView = view.findViewById(R.id.unenroll)

}
