/*
 * Lists the backend services that RPMRetrofitClient.getClient can build a client for.
 */
package org.kp.consumer.remotepatientmonitoring.network

enum class ClientType {
    USER,
    GRAPH,
    PROGRAM,
    MEASUREMENT,
    ENROLL,
    AUTH
}
