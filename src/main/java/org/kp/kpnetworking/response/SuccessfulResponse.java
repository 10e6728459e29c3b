package org.kp.kpnetworking.response;

/**
 * {@link Response} object for successful network call.
 */
public class SuccessfulResponse extends Response {


    /**
     * Create a response object from its success object type.
     *
     * @param respondStr  Response message, ie the JSON returned by the server.
     */
    public SuccessfulResponse(String respondStr, int statusCode) {
        // The status code is stored as given. This class does not check that it falls in the 2xx
        // range.
        super(respondStr, statusCode);
    }
}
