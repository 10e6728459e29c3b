/*
 * Builds Retrofit clients for RPMEndpointInterface, taking the base URL from the current
 * environment in KPEnvironmentManager. Every getter goes through createClient, which makes a new
 * Retrofit and OkHttp client on each call, so each caller gets a new instance that reflects the
 * environment at that moment. Outside production, the OkHttp client logs full bodies and adds both
 * the x-envlbl and cookie headers. In production, only the cookie interceptor is installed.
 */
package org.kp.consumer.remotepatientmonitoring.network

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.kp.consumer.remotepatientmonitoring.environment.KPEnvironmentManager
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RPMRetrofitClient {
    companion object {
        val environmentManager: KPEnvironmentManager = KPEnvironmentManager

        fun createClient(baseUrl: String?): RPMEndpointInterface {
            // A null URL becomes an empty string, which Retrofit's baseUrl rejects by throwing
            // IllegalArgumentException.
            val builder = Retrofit.Builder().baseUrl(baseUrl ?: "").addConverterFactory(
                GsonConverterFactory.create()
            )
            val httpClient = if (RPMUtilFunctions.isNotProd()) {
                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.BODY
                val clientBuilder = OkHttpClient.Builder()
                // The logging interceptor is added first, so it runs before the other two and logs
                // each request without the x-envlbl and Cookie headers they add. Only the client
                // built on the last line is used as the branch value.
                clientBuilder.addInterceptor(logging).build()
                clientBuilder.addInterceptor(HeadersInterceptor()).build()
                clientBuilder.addInterceptor(CookiesInterceptor()).build()
            } else {
                OkHttpClient.Builder().addInterceptor(CookiesInterceptor()).build()
            }

            return builder.client(httpClient).build().create(RPMEndpointInterface::class.java)
        }

        fun getAuthClient(): RPMEndpointInterface {
            return createClient(environmentManager.currentEnvironment?.authUrl)
        }

        /**
         * Maps each ClientType to its environment URL. AUTH gives the same result as
         * getAuthClient, and each getter below repeats one branch of this mapping.
         */
        fun getClient(clientType: ClientType): RPMEndpointInterface {
            return when (clientType) {
                ClientType.USER -> createClient(environmentManager.currentEnvironment?.userUrl)
                ClientType.GRAPH -> createClient(environmentManager.currentEnvironment?.graphUrl)
                ClientType.PROGRAM -> createClient(environmentManager.currentEnvironment?.programUrl)
                ClientType.MEASUREMENT -> createClient(environmentManager.currentEnvironment?.measurementsUrl)
                ClientType.ENROLL -> createClient(environmentManager.currentEnvironment?.enrollProgramUrl)
                ClientType.AUTH -> createClient(environmentManager.currentEnvironment?.authUrl)
            }
        }

        fun getEnrollProgramClient(): RPMEndpointInterface {
            return createClient(environmentManager.currentEnvironment?.enrollProgramUrl)
        }

        fun getGraphClient(): RPMEndpointInterface {
            return createClient(environmentManager.currentEnvironment?.graphUrl)
        }

        fun getMeasurementClient(): RPMEndpointInterface {
            return createClient(environmentManager.currentEnvironment?.measurementsUrl)
        }

        fun getProgramClient(): RPMEndpointInterface {
            return createClient(environmentManager.currentEnvironment?.programUrl)
        }

        fun getUserClient(): RPMEndpointInterface {
            return createClient(environmentManager.currentEnvironment?.userUrl)
        }
    }
}
