/*
 * Defines the transport that RequestHandler calls. Both makeRequest overloads read the config's
 * request type and dispatch to one of six abstract methods. Each method exists twice: an
 * asynchronous version that takes a listener and a blocking version that returns a Response.
 * Subclasses supply the transport itself and cancellation, either of everything or by tag.
 */
package org.kp.kpnetworking.httpclients;

import org.kp.kpnetworking.request.BaseRequestConfig;
import org.kp.kpnetworking.response.Response;

public abstract class HTTPClient {

    /**
     * HTTP status code for an OK response.
     */
    public static final int OK_REQUEST = 200;

    /**
     * Makes a network request to fetch data depending on the request type as specified in BaseRequestConfig
     * @param listener network listener
     * @param requestConfig request configuration
     */
    public void makeRequest(final ClientFetchDataListener listener, final BaseRequestConfig requestConfig) {
        // A GET config goes to getRequest. Any type not matched by a case falls to the default
        // branch, which also sends a GET.
        switch (requestConfig.getRequestType()) {
            case GET:
                getRequest(listener, requestConfig);
                break;
            case POST:
                postRequest(listener, requestConfig);
                break;
            case POST_ATTACHMENT:
                // Attachment types have their own methods instead of sharing the plain POST and
                // PUT ones.
                postAttatchmentRequest(listener, requestConfig);
                break;
            case PUT:
                putRequest(listener, requestConfig);
                break;
            case PUT_ATTACHMENT:
                putAttatchmentRequest(listener, requestConfig);
                break;
            case DELETE:
                deleteRequest(listener, requestConfig);
                break;
            default:
                getRequest(listener, requestConfig);
        }
    }


    /**
     * Blocking counterpart of the listener overload, with the same dispatch table; it returns
     * whatever the chosen subclass method returns.
     */
    public Response makeRequest(final BaseRequestConfig requestConfig) {

        Response response;

        switch (requestConfig.getRequestType()) {
            case GET:
                response = getRequest(requestConfig);
                break;
            case POST:
                response = postRequest(requestConfig);

                break;
            case POST_ATTACHMENT:
                response = postAttatchmentRequest(requestConfig);

                break;
            case PUT:
                response = putRequest(requestConfig);

                break;
            case PUT_ATTACHMENT:
                response = putAttatchmentRequest(requestConfig);

                break;
            case DELETE:
                response = deleteRequest(requestConfig);

                break;
            // Uses the same GET fallback as the listener overload, so both modes treat an
            // unmatched type the same way.
            default:
                response = getRequest(requestConfig);

        }

        return response;
    }

    // ------------------ POST REQUESTS ------------------
    public abstract void postRequest(final ClientFetchDataListener listener, final BaseRequestConfig requestConfig);

    public abstract void postAttatchmentRequest(final ClientFetchDataListener listener, final BaseRequestConfig requestConfig);

    public abstract Response postRequest(final BaseRequestConfig requestConfig);

    public abstract Response postAttatchmentRequest(final BaseRequestConfig requestConfig);

    // ------------------- PUT REQUESTS ------------------
    public abstract void putRequest(final ClientFetchDataListener listener, final BaseRequestConfig requestConfig);

    public abstract void putAttatchmentRequest(final ClientFetchDataListener listener, final BaseRequestConfig requestConfig);

    public abstract Response putRequest(final BaseRequestConfig requestConfig);

    public abstract Response putAttatchmentRequest(final BaseRequestConfig requestConfig);

    // ------------------- GET REQUESTS ------------------
    public abstract void getRequest(final ClientFetchDataListener listener, final BaseRequestConfig requestConfig);

    /**
     * Blocking GET; it is also the target of the default branch in the blocking makeRequest.
     */
    public abstract Response getRequest(final BaseRequestConfig requestConfig);

    // ------------------- DELETE REQUESTS ------------------
    public abstract void deleteRequest(final ClientFetchDataListener listener, final BaseRequestConfig requestConfig);

    public abstract Response deleteRequest(final BaseRequestConfig requestConfig);

    // ------------------- OTHER FUNCTIONS ----------------------
    public abstract void cancelAllRequests();

    /**
     * RequestHandler.cancelRequestsForTag calls this with the caller's tag.
     */
    public abstract void cancelRequest(final String tag);
}
