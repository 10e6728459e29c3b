/*
 * Stored Room row pairing measurements with a status code and text; the key value 0 lets Room
 * assign one on insert.
 */
package org.kp.consumer.remotepatientmonitoring.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class LogEntity(
    @PrimaryKey(autoGenerate = true)
    var uniqueID:Int=0,
    val measurements: List<Measurement> = emptyList(),
    val status: Int = 0,
    val statusDesc: String = ""
)
