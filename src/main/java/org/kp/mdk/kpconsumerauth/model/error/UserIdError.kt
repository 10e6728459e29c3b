/*
 * An Error built from a non-null title and description, carrying no error code.
 */
package org.kp.mdk.kpconsumerauth.model.error

class UserIdError constructor(title: String, errorDescription: String) : Error(title, errorDescription)
