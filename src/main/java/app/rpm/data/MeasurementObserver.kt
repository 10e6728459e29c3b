/*
 * Receives each new measurement list for a DetailsNoteFragment and only passes its size to
 * KPLog.d, tagged with the fragment's simple class name; nothing is stored or changed.
 */
package app.rpm.data

import androidx.lifecycle.Observer
import org.kp.consumer.remotepatientmonitoring.entity.Measurement
import org.kp.consumer.remotepatientmonitoring.fragment.DetailsNoteFragment
import org.kp.consumer.remotepatientmonitoring.util.KPLog

/**
 * Watches the dashboard's measurements while a reading's note is open.
 */
class MeasurementObserver(private val fragment: DetailsNoteFragment) : Observer<List<Measurement>> {
    override fun onChanged(value: List<Measurement>) {
        KPLog.d(fragment.javaClass.simpleName, "measurements changed: ${value.size}")
    }
}
