/*
 * Declares a Room table row that holds a content list plus a numeric status and its description.
 */
package org.kp.consumer.remotepatientmonitoring.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class ContentEntity(

    @PrimaryKey(autoGenerate = true)
    var uniqueID: Int = 0,

    val contents: List<Content> = emptyList(),
    val status: Int = 0,
    val statusDesc: String = ""
)
