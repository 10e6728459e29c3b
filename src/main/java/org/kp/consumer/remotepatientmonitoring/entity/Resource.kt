/*
 * Holds a load result as success, in-progress or failure; extractData reads back any value the
 * state holds.
 */
package org.kp.consumer.remotepatientmonitoring.entity

sealed class Resource<out T> {

    data class Success<out T>(val data:T):Resource<T>()
    data class Loading<out T>(val partialData:T? = null):Resource<T>()
    data class Failure<T>( val errorMessage :String? = "",val throwable:Throwable? = null):Resource<T>()

    /**
     * Failure always gives null; Loading gives partialData, which may be null.
     */
    val extractData: T?
        get() {
            return when (this){
                is Failure -> null
                is Loading -> partialData
                is Success -> data
            }
        }
}
