/*
 * Shows each program as a row with its name and the local date of its current status. Tapping a
 * row's unenroll text opens an unenroll screen for that program. setList supplies the programs.
 * RecyclerView then calls onCreateViewHolder and onBindViewHolder, which builds each row's
 * fragment and its arguments.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.fragment.UnenrollProgramFragment
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import org.kp.consumer.remotepatientmonitoring.util.utcToLocalDate

/**
 * context must be a FragmentActivity that hosts help_fragment_container, because the click handler
 * casts it to one.
 */
class UnenrollProgramListAdapter(val context: Context) : RecyclerView.Adapter<UnenrollViewAdapter>() {

    private var programs: List<Program> = mutableListOf()

    override fun getItemCount(): Int = programs.size

    /**
     * A null list is ignored and the previous programs stay. A non-null list replaces them by
     * reference.
     */
    fun setList(dataSet: List<Program>?) {
        dataSet?.let {
            programs = it
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnenrollViewAdapter {
        return UnenrollViewAdapter(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.unenroll_list, parent, false
                )
        )
    }

    override fun onBindViewHolder(holder: UnenrollViewAdapter, position: Int) {
        val currentItem = programs[position]
        holder.unenrollProgramName.text = currentItem.program_name
        // transitioned_at is parsed as a UTC timestamp such as 2021-03-04T10:15:00 and shown in
        // local time. If parsing yields null, the current date is shown instead.
        holder.unenrollProgramDate.text = (RPMUtilFunctions.getDateLanguageFormat(
            currentItem.current_status.transitioned_at
                .utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss") ?: Date()
        ))
        val unenrollProgramFragment = UnenrollProgramFragment()
        val bundle = Bundle()
        bundle.putInt("KEY_UNENROLL_PROGRAM", currentItem.id)
        bundle.putString("CURRENT_PROGRAM", currentItem.program_name)
        // Reads the first measurement type, so each program must have at least one or binding
        // throws.
        bundle.putString(
            "KEY_CURRENT_MESAUREMENT_TYPE_NAME",
            currentItem.measurement_types[0].name
        )
        unenrollProgramFragment.arguments = bundle

        // The fragment is built at bind time, so a tap opens it with the arguments of the program
        // last bound to this holder.
        holder.unenrollText.setOnClickListener {
            (context as FragmentActivity).supportFragmentManager.beginTransaction().replace(
                R.id.help_fragment_container,
                unenrollProgramFragment
            ).addToBackStack(null).commit()

        }
    }

}
