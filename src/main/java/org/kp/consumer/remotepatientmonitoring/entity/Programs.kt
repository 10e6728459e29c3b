/*
 * Room row for a program list and its status; a uniqueID of 0 lets Room generate the key.
 */
package org.kp.consumer.remotepatientmonitoring.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Programs(
    @PrimaryKey(autoGenerate = true)
    val uniqueID: Int = 0,
    val programs: List<Program> = emptyList(),
    val status: Int = 0,
    val statusDesc: String = ""
)
