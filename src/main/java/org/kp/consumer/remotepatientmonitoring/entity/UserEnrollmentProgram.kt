/*
 * Defines a Room table row for an enrolled user; the class is open, so subclasses inherit these
 * columns.
 */
package org.kp.consumer.remotepatientmonitoring.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
open class UserEnrollmentProgram {
    /**
     * With autoGenerate, Room treats the default 0 as unset and assigns a new key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var uniqueID: Int = 0

    var firstName: String? = ""
    var lastName: String? = ""
    var guid: String? = ""
    var region: String? = ""
    var belnovel_org_id: String? = ""
    var belnovel_user_id: String? = ""
    var belnovel_user_uid: String? = ""
    var belnovel_mobile_token: String? = ""
    var username: String = ""
    var password: String = ""
}
