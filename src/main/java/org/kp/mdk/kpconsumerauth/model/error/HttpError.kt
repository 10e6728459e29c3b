/*
 * Pairs an HttpErrorCode with an optional title and description, which are passed up to Error.
 */
package org.kp.mdk.kpconsumerauth.model.error

class HttpError constructor(
    val code: HttpErrorCode,
    title: String? = null,
    description: String? = null
) : Error(title, description)
