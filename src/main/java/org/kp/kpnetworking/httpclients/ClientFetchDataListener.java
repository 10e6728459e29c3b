/*
 * Receives the outcome of an asynchronous request: onSuccess with the parsed response, or
 * onFailure with an error.
 */
package org.kp.kpnetworking.httpclients;

import org.kp.kpnetworking.response.ErrorResponse;
import org.kp.kpnetworking.response.SuccessfulResponse;

public interface ClientFetchDataListener {

    void onSuccess(SuccessfulResponse response);

    void onFailure(ErrorResponse errorResponse);
}
