/*
 * Carries an error code with optional text and user, and classifies the code by name lookups in
 * BusinessErrorCode and HttpErrorCode.
 */
package org.kp.mdk.kpconsumerauth.model.error

import org.kp.mdk.kpconsumerauth.model.User

data class AuthError(
        var code: String,
        var title: String? = null,
        var description: String? = null,
        var user: User? = null) {

    /**
     * The match against BusinessErrorCode names ignores case, so "unm" counts as a business error.
     */
    fun isBusinessError() = BusinessErrorCode.enumContains(code)

    fun isSystemError() = HttpErrorCode.enumContains(code)
}
