/*
 * One error entry with a nullable code and message.
 */
package org.kp.mdk.kpconsumerauth.model

data class Error(var code: String?, var message: String?)
