/*
 * Exception subclass that holds only the message passed to its constructor.
 */
package org.kp.kpsecurity.security

class UnableToRetreivePasswordException(message: String) : Exception(message)
