/*
 * Models a result as success, partial discovery or failure, each typed by the value it carries.
 */
package org.kp.consumer.remotepatientmonitoring.entity

sealed class BLEResult<out T> {
    data class Success<out T>(val data: T) : BLEResult<T>()
    data class Discover<out T>(val partialData: T? = null) : BLEResult<T>()
    data class Failure<out T>(
        val errorMessage: String? = "",
        val throwable: Throwable? = null
    ) : BLEResult<T>()

    /**
     * Returns null for Failure, and for a Discover built without partial data.
     */
    fun getExtractData(): T? {
        return when (this) {
            is Success -> {
                data
            }
            is Discover -> {
                partialData
            }
            is Failure -> null
        }
    }
}
