/*
 * Declares the Retrofit service for the remote patient monitoring backend. Each suspend method
 * maps to one HTTP call under region/{region}, and Gson decodes the JSON reply into the returned
 * entity. Every call sends the caller's GUID in x-guid and a client id in X-IBM-Client-Id. The
 * base URL comes from whichever client RPMRetrofitClient built, so this one interface is used
 * against several hosts.
 */
package org.kp.consumer.remotepatientmonitoring.network

import com.google.gson.JsonObject
import org.kp.consumer.remotepatientmonitoring.entity.ContentEntity
import org.kp.consumer.remotepatientmonitoring.entity.EnrollEntity
import org.kp.consumer.remotepatientmonitoring.entity.EnrollmentSourceEntity
import org.kp.consumer.remotepatientmonitoring.entity.GraphEntity
import org.kp.consumer.remotepatientmonitoring.entity.LocaleEntity
import org.kp.consumer.remotepatientmonitoring.entity.LogEntity
import org.kp.consumer.remotepatientmonitoring.entity.Programs
import org.kp.consumer.remotepatientmonitoring.entity.SnapshotGraphEntity
import org.kp.consumer.remotepatientmonitoring.entity.User
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface RPMEndpointInterface {
    /**
     * Fetches the member's user record for the given region.
     */
    @GET("region/{region}/user/info")
    suspend fun loadUser(
        @Path("region") region: String,
        @Header("x-guid") guid: String,
        @Header("X-IBM-Client-Id") ibmClientId: String
    ): User

    /**
     * Sends the JSON body with PUT to set the user's locale, and decodes the reply as
     * LocaleEntity.
     */
    @PUT("region/{region}/user/locale")
    suspend fun loadLocale(
        @Path("region") region: String,
        @Body bodyMessage: JsonObject,
        @Header("x-guid") guid: String,
        @Header("X-IBM-Client-Id") ibmClientId: String
    ): LocaleEntity

    /**
     * Lists the programs that belong to the member in this region.
     */
    @GET("region/{region}/member/programs")
    suspend fun loadPrograms(
        @Path("region") region: String,
        @Header("x-guid") guid: String,
        @Header("X-IBM-Client-Id") ibmClientId: String
    ): Programs

    /**
     * Fetches the patient consent content for a single program.
     */
    @GET("region/{region}/member/programs/{programId}/content/patientConsent")
    suspend fun getContent(
        @Path("region") region: String,
        @Path("programId") programId: Int,
        @Header("x-guid") guid: String,
        @Header("X-IBM-Client-Id") ibmClientId: String
    ): ContentEntity

    /**
     * Requests the program's measurement log between startDate and endDate, both sent as Long
     * query values, along with the locale.
     */
    @GET("region/{region}/member/programs/{programId}/measurements?")
    suspend fun loadLogBook(
        @Path("region") region: String,
        @Path("programId") programId: Int,
        @Query("startDate") startDate: Long,
        @Query("endDate") endDate: Long,
        @Query("locale") locale: String,
        @Header("X-IBM-Client-Id") ibmClientId: String,
        @Header("x-guid") guid: String,
    ): LogEntity

    /**
     * The Kotlin parameter named endDate is sent as the processBy query, not as an end date.
     * Retrofit leaves a null measurementType out of the URL.
     */
    @GET("region/{region}/member/programs/{programId}/graph?")
    suspend fun loadGraphData(
        @Path("region") region: String,
        @Path("programId") programId: Int,
        @Query("startDate") startDate: Long,
        @Query("processBy") endDate: String,
        @Query("measurementType") measurementType: String?,
        @Header("x-guid") guid: String,
        @Header("X-IBM-Client-Id") ibmClientId: String
    ): GraphEntity

    /**
     * Snapshot form of the graph request, filtered only by startDate.
     */
    @GET("region/{region}/member/programs/{programId}/graph/snapshot?")
    suspend fun loadSnapshotGraphData(
        @Path("region") region: String,
        @Path("programId") programId: Int,
        @Query("startDate") startDate: Long,
        @Header("x-guid") guid: String,
        @Header("X-IBM-Client-Id") ibmClientId: String
    ): SnapshotGraphEntity

    /**
     * PUTs the JSON body to the program's source resource and decodes an EnrollmentSourceEntity.
     * ResponseHandler puts that entity's statusDesc into its error text.
     */
    @PUT("region/{region}/member/programs/{programId}/source")
    suspend fun loadBelnovelPairingStatus(
        @Path("region") region: String,
        @Path("programId") programId: Int,
        @Body bodyMessage: JsonObject,
        @Header("X-IBM-Client-Id") ibmClientId: String,
        @Header("x-guid") guid: String
    ): EnrollmentSourceEntity

    /**
     * POSTs an enroll request for the program with no body.
     */
    @POST("region/{region}/member/programs/{programId}/enroll")
    suspend fun postStatusenroll(
        @Path("region") region: String,
        @Path("programId") programId: Int,
        @Header("x-guid") guid: String,
        @Header("X-IBM-Client-Id") ibmClientId: String
    ): EnrollEntity

    /**
     * Unlike enroll, unenroll sends a JSON body; both calls decode an EnrollEntity.
     */
    @POST("region/{region}/member/programs/{programId}/unenroll")
    suspend fun postStatusUnenroll(
        @Path("region") region: String,
        @Path("programId") programId: Int,
        @Header("X-IBM-Client-Id") ibmClientId: String,
        @Header("x-guid") guid: String,
        @Body bodyMessage: JsonObject
    ): EnrollEntity
}
