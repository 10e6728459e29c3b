/*
 * Open base type carrying a mutable, nullable title and description that subclasses fill in.
 */
package org.kp.mdk.kpconsumerauth.model.error

open class Error constructor(
    var title: String?,
    var errorDescription: String?
)
