/*
 * A base row that carries only a name, which stays null until set.
 */
package org.kp.consumer.remotepatientmonitoring.model

/**
 * A row of the reading instruction list.
 */
open class ListItem {
    var name: String? = null
}
