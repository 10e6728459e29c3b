/*
 * A ListItem subtype carrying one optional header string, null until set.
 */
package org.kp.consumer.remotepatientmonitoring.model

class Header : ListItem() {
    var header: String? = null
}
