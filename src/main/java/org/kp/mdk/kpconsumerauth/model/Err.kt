/*
 * Failure branch of Result: map keeps the error and drops the mapping, while mapFailure transforms
 * the error.
 */
package org.kp.mdk.kpconsumerauth.model

data class Err<out A, out B>(val value: B) : Result<A, B>() {
  override fun <C> map(mapping: (A) -> C): Result<C, B> {
    return Err(value)
  }

  override fun <C> mapFailure(mapping: (B) -> C): Result<A, C> {
    return Err(mapping(value))
  }
}
