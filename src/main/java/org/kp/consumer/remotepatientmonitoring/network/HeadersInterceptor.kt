/*
 * Adds an x-envlbl header to each request, holding the current environment's label, then continues
 * the chain.
 */
package org.kp.consumer.remotepatientmonitoring.network

import okhttp3.Interceptor
import okhttp3.Response
import org.kp.consumer.remotepatientmonitoring.environment.KPEnvironmentManager
import org.kp.consumer.remotepatientmonitoring.util.KPLog

class HeadersInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()

        // If there is no current environment, the header is still sent, with an empty value.
        builder.addHeader("x-envlbl", KPEnvironmentManager.currentEnvironment?.kpOrgEnvironmentLbl ?: "")
        KPLog.d("x-envlbl", builder.toString())
        return chain.proceed(builder.build())
    }
}
