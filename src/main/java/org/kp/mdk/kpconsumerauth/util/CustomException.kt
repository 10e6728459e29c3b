/*
 * An exception whose message is the given text with " Exception" appended.
 */
package org.kp.mdk.kpconsumerauth.util

class CustomException(message: String) : Exception("$message Exception")
