package org.kp.mdk.kpconsumerauth.model

/**
 * Represent a computation result, either a success or a failure
 */
sealed class Result<out A, out B> {
    /**
     * Transform the success value
     */
    abstract fun <C> map(f: (A) -> C): Result<C, B>

    /**
     * Transform the failure value
     */
    abstract fun <C> mapFailure(f: (B) -> C): Result<A, C>
}
