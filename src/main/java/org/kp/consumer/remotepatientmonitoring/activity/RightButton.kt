/*
 * Names the toolbar's right-hand buttons, each with an integer type.
 */
package org.kp.consumer.remotepatientmonitoring.activity

enum class RightButton(val type: Int) {
    SAVE(1),
    CANCEL(2),
    DONE(3)
}
