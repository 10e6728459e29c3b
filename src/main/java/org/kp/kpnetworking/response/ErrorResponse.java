package org.kp.kpnetworking.response;

import java.util.List;
import java.util.Map;

/**
 * {@link Response} object for error conditions.
 */
public class ErrorResponse extends Response {

    /**
     * Only covers explicitly handled failure conditions.
     */
    public enum ErrorType {
        NETWORK, // Failure from underlying network/transport, ie, OkHTTP.
        AUTH, // Failure due to invalid credentials.
        MISSING_HEADERS, // Missing expected headers from request.
        JSON_PARSE_FAILURE,
        UNKNOWN
    }

    private ErrorType mErrorType;

    /**
     * Create an error response object.
     *
     * @param respondStr Failure Response
     * @param errorType  Type of error occurred.
     */
    public ErrorResponse(String respondStr, int errorCode, Map<String, List<String>> responseHeaders, ErrorType errorType) {
        super(respondStr, errorCode);
        // This repeats the status code the super constructor already set.
        mHTTPStatusCode = errorCode;
        this.mHeaders = responseHeaders;
        this.mErrorType = errorType;
    }

    /**
     * Headers stay null with this constructor, so getHeaders returns null.
     */
    public ErrorResponse(String respondStr, int errorCode, ErrorType errorType) {
        super(respondStr, errorCode);
        this.mErrorType = errorType;
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }

    public ErrorResponse() {
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    @Override
    public String toString() {
        // Only the status code and body text appear here. Headers are left out.
        return "ErrorResponse{" +
                "mErrorCode=" + mHTTPStatusCode +
                ", mError='" + mResponse + '\'' +
                '}';
    }
}
