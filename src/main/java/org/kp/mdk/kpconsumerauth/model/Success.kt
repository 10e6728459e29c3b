/*
 * Holds the success side of a Result: map transforms the held value, while mapFailure only changes
 * the failure type and keeps the value.
 */
package org.kp.mdk.kpconsumerauth.model

data class Success<out A, B>(val value: A) : Result<A, B>() {

    override fun <C> map(mapping: (A) -> C): Result<C, B> =
        Success(mapping(value))

    override fun <C> mapFailure(mapping: (B) -> C): Result<A, C> =
        Success(value)
}
