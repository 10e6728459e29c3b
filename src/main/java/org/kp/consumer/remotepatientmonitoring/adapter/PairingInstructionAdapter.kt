/*
 * Shows a list of instruction strings in the order given, one text row per entry, with no click
 * handling.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.kp.consumer.remotepatientmonitoring.R

class PairingInstructionAdapter(
    private val titleList: List<String>,
    private val context: Context
) :
    RecyclerView.Adapter<PairingInstructionAdapter.ViewHolderReading>() {

    override fun getItemCount(): Int {
        return titleList.size
    }

    override fun onBindViewHolder(viewHolderReading: ViewHolderReading, position: Int) {
        viewHolderReading.instructionText.text = titleList[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderReading {
        // Inflates with the constructor's context rather than the parent's, so the theme comes
        // from that context.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.reading_instruction_item, parent, false)
        return ViewHolderReading(view)
    }

    class ViewHolderReading(val view: View) : RecyclerView.ViewHolder(view) {

        val instructionText: TextView = view.findViewById(R.id.instruction)
    }
}
