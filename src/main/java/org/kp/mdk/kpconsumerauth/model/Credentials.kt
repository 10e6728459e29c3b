/*
 * Login credentials; both fields default to empty strings when omitted.
 */
package org.kp.mdk.kpconsumerauth.model

data class Credentials(val username: String = "", val password: String = "")
