/*
 * Room table row for a device, with its address, pairing flag, name and measurement details.
 */
package org.kp.consumer.remotepatientmonitoring.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room assigns uniqueID on insert while it is still 0.
 */
@Entity
data class DeviceEntity(
    @PrimaryKey(autoGenerate = true)
    var uniqueID: Int = 0,
    var deviceAddress: String = "",
    var paired: Boolean = false,
    var deviceName: String = "",
    var peripheralID: Int = 0,
    var measurementName: String = "",
    var programIDs:String = ""
)
