/*
 * Holds a measurement list in LiveData so screens sharing one ViewModel owner can exchange it.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.kp.consumer.remotepatientmonitoring.entity.Measurement

class SharedViewModel: ViewModel() {
    var measurements: MutableLiveData<List<Measurement>> = MutableLiveData()
}
