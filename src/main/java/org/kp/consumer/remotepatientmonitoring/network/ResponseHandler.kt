/*
 * Turns API outcomes into Resource values. handleException maps a thrown error to a Failure whose
 * localized message includes a code. handleSuccess reads the decoded response's status field to
 * choose between Success and Failure.
 */
package org.kp.consumer.remotepatientmonitoring.network

import com.google.gson.Gson
import org.json.JSONObject
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.EnrollmentSourceEntity
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import retrofit2.HttpException
import java.net.SocketTimeoutException

open class ResponseHandler {
    private fun buildErrorMessage(
        code: Int,
        msg: String? = RPMApplication.appContext.getString(R.string.unable_to_connect)
    ): String {
        return RPMApplication.appContext.getString(R.string.response_error, msg, code)
    }

    fun <T> handleException(e: Exception): Resource<T> {
        return when (e) {
            is HttpException -> Resource.Failure(buildErrorMessage(e.code()), null)
            is SocketTimeoutException -> Resource.Failure(buildErrorMessage(500), null)
            else -> Resource.Failure(buildErrorMessage(Integer.MAX_VALUE), null)
        }
    }

    fun <T : Any> handleSuccess(response: T): Resource<T> {
        return try {
            // Serializes the response through Gson into a JSONObject in order to read status. A
            // missing key, or a value that is not an Int, throws and falls into the catch below.
            val errorCode = JSONObject(Gson().toJson(response)).get("status") as Int
            // Only status codes from 1000 to 1999 count as success
            if (errorCode < 1000 || errorCode > 1999) {
                // Only an EnrollmentSourceEntity supplies its own statusDesc as the message. For
                // example, status 2001 on any other type gives the default unable-to-connect text
                // together with 2001.
                Resource.Failure(if (response is EnrollmentSourceEntity) buildErrorMessage(errorCode, response.statusDesc) else buildErrorMessage(errorCode))
            } else
                Resource.Success(response)
        } catch (e: Exception) {
            // Responses without a readable numeric status are passed through as success
            Resource.Success(response)
        }
    }
}
