/*
 * Lists the interrupt kinds and converts server strings into them. Each constant carries one
 * mutable mandatory flag that all its users share.
 */
package org.kp.mdk.kpconsumerauth.interrupt

import java.io.Serializable

enum class InterruptType: Serializable {
  BREACH_NOTICE,
  SECRET_QUESTIONS,
  TNC_NOT_ACCEPTED,
  TNC_MUST_ACCEPT_NEW_VERSION,
  TNC_365,
  TEMP_PWD,
  EMAIL_MISMATCH,
  STAY_IN_TOUCH,
  UNKNOWN,
  EMPTY,
  FIRST_TIME_SIGNON,
  CLEARED;

  var isInterruptMandatory: Boolean = false

  companion object {

    fun checkIfStringInEnum(value: String): InterruptType? {
      for (e in values()) {
        if (e.name == value) {
          return e
        }
      }
      return null
    }

    /**
     * Spaces become underscores before an exact, case-sensitive name match, so "TEMP PWD" maps to
     * TEMP_PWD and "temp pwd" maps to UNKNOWN.
     */
    fun parseString(value: String): InterruptType {
      return checkIfStringInEnum(value.replace(" ", "_"))
          ?: if (value == "") {
            EMPTY
          } else {
            UNKNOWN
          }
    }
  }
}
