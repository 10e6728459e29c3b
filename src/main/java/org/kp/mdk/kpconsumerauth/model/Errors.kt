/*
 * Wraps a nullable list of Error entries.
 */
package org.kp.mdk.kpconsumerauth.model

data class Errors(var error: List<Error>?)
