/*
 * Holds JSON key names and a few fixed values for interrupt payloads as global lateinit vars. The
 * companion's init block assigns all of them the first time the companion is touched, so a read
 * never finds one uninitialized. Because they are vars, any code can reassign them for every
 * caller.
 */
package org.kp.mdk.kpconsumerauth.interrupt

interface InterruptJsonMap {
  companion object {
    lateinit var REQUEST_META_DATA: String
    lateinit var FNAME: String
    lateinit var VALUE: String
    lateinit var EPIC_MISMATCH: String
    lateinit var PASSWORD: String
    lateinit var EPIC_EMAIL: String
    lateinit var KP_EMAIL: String
    lateinit var NEW_EMAIL: String
    lateinit var TERMS_AND_COND: String
    lateinit var EMAIL_ADDRESS: String
    lateinit var FIRST_TIME_SIGNON: String
    lateinit var OUTPUT: String
    lateinit var ERRORS: String
    lateinit var ERROR: String
    lateinit var ERROR_CODE: String
    lateinit var ERROR_MSG: String

    init {
      REQUEST_META_DATA = "requestMetaData"
      FNAME = "fname"
      VALUE = "value"
      EPIC_MISMATCH = "EPICMISMATCH"
      PASSWORD = "password"
      EPIC_EMAIL = "epicEmail"
      KP_EMAIL = "kpEmail"
      NEW_EMAIL = "newEmail"
      TERMS_AND_COND = "tnc"
      EMAIL_ADDRESS = "emailAddress"
      FIRST_TIME_SIGNON = "firstTimeSignon"
      OUTPUT = "output"
      ERRORS = "errors"
      ERROR = "error"
      ERROR_CODE = "code"
      ERROR_MSG = "message"
    }
  }
}
