/*
 * Caches the views of one device row: its container, name, info and pairing texts, and the pairing
 * icon. Each is found by id once when the holder is created, so binding code only sets their
 * contents.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import org.kp.consumer.remotepatientmonitoring.R

class ViewHolderSelectDevice(val view: View) : RecyclerView.ViewHolder(view) {
    val container: ConstraintLayout = view.findViewById(R.id.container)
    val deviceName: TextView = view.findViewById(R.id.device_name)
    val deviceInfo: TextView = view.findViewById(R.id.device_info)
    val pairing: TextView = view.findViewById(R.id.pairing_textView)
    val image: ImageView = view.findViewById(R.id.pairing_icon)
}
