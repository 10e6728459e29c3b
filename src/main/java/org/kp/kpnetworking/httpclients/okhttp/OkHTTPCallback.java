/*
 * Turns OkHttp callback results into calls on the library's listener. Each outcome first reports
 * the Call to the RequestFinishedCallback. It then builds a SuccessfulResponse from a 2xx
 * response, or an ErrorResponse from a network failure, a failed body read or a non-2xx status,
 * and hands it to the listener.
 */
package org.kp.kpnetworking.httpclients.okhttp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.kp.kpnetworking.KPNetworkLog;
import org.kp.kpnetworking.httpclients.ClientFetchDataListener;
import org.kp.kpnetworking.httpclients.RequestFinishedCallback;
import org.kp.kpnetworking.response.ErrorResponse;
import org.kp.kpnetworking.response.SuccessfulResponse;

public class OkHTTPCallback implements Callback {

    private final static String TAG = "OkHTTPCallback";

    public ClientFetchDataListener listener;
    public RequestFinishedCallback finishedCallback;

    public OkHTTPCallback(ClientFetchDataListener listener, RequestFinishedCallback finishedCallback) {
        this.listener = listener;
        this.finishedCallback = finishedCallback;
    }

    @Override
    public void onFailure(Call call, IOException e) {

        KPNetworkLog.e(TAG, new StringBuilder("The network request failed. Reason: ").append(e.getMessage()).toString());

        // A transport failure has no HTTP status, so the code is -1 and the type is NETWORK.
        ErrorResponse errorResponse = new ErrorResponse(e.toString(), -1, ErrorResponse.ErrorType.NETWORK);
        // The finished callback runs before the listener, so the call is reported done even if the
        // listener throws.
        finishedCallback.onFinish(call);
        listener.onFailure(errorResponse);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        KPNetworkLog.v(TAG, "The network request was a success");

        SuccessfulResponse successfulResponse;

        // Reported before the body is read, so the call counts as finished even when reading fails
        // below.
        finishedCallback.onFinish(call);

        // True for status codes 200 to 299; other codes, such as 404, take the error branch.
        if (response.isSuccessful()) {
            ResponseBody okBody = response.body();

            final String fetchedData = null;

            if (okBody != null) {
                byte [] bytes;
                try {
                    // bytes() reads the whole body into memory and closes it, so the body can be
                    // read only this once.
                    bytes = okBody.bytes();
                } catch (IOException e) {
                    listener.onFailure(new ErrorResponse(e.toString(), -1, ErrorResponse.ErrorType.NETWORK));
                    return;
                }
                // Decoded with the platform default charset, not the charset named in the content
                // type.
                final String data = new String(bytes);

                successfulResponse = new SuccessfulResponse(data, response.code());

                successfulResponse.setBytes(bytes);

                // The body has already been read by bytes(), so the stream is served from those bytes.
                successfulResponse.setInputStream(new java.io.ByteArrayInputStream(bytes));

                if (okBody.contentType() != null) {
                    // For a content type of text/html; charset=utf-8, the content type becomes
                    // text and the encoding becomes the whole string text/html; charset=utf-8.
                    successfulResponse.setContentType(okBody.contentType().type());
                    successfulResponse.setEncoding(okBody.contentType().toString());
                }
            } else {
                // A successful status with no body yields null data and no bytes or stream.
                successfulResponse = new SuccessfulResponse(fetchedData, response.code());
            }


            successfulResponse.setHeaders(response.headers().toMultimap());

            // Set when OkHttp used its cache in producing this response.
            if (response.cacheResponse() != null) {
                successfulResponse.setIsFromCache(true);
            } else {
                successfulResponse.setIsFromCache(false);
            }

            listener.onSuccess(successfulResponse);
        } else {

            String errorBody;
            try {
                errorBody = response.body().string();
            } catch (IOException e) {
                listener.onFailure(new ErrorResponse(e.toString(), -1, ErrorResponse.ErrorType.NETWORK));
                return;
            }
            // Non-2xx responses keep their real status code, body text and headers, with type
            // UNKNOWN.
            ErrorResponse errorResponse = new ErrorResponse(errorBody, response.code(), response.headers().toMultimap(), ErrorResponse.ErrorType.UNKNOWN);
            errorResponse.setHeaders(response.headers().toMultimap());

            listener.onFailure(errorResponse);
        }
    }
}
