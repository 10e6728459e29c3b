package org.kp.kpnetworking.response;

import androidx.annotation.NonNull;

import com.google.gson.internal.$Gson$Preconditions;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * Response object for requested network call.
 *
 */
public class Response {
    public String mResponse;
    public Map<String, List<String>> mHeaders;
    public int mHTTPStatusCode;
    public InputStream inputStream;
    public byte[] bytes;
    public boolean fromCache;
    public String encoding;
    public String contentType;

    public Response(String responseStr, int statusCode) {
        mResponse = responseStr;
        mHTTPStatusCode = statusCode;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public Response() {
    }

    public void setHeaders(Map<String, List<String>> headers) {
        mHeaders = headers;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public void setIsFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * A new reader is created on every call, all wrapping the same stream. It uses the platform
     * default charset, and the encoding field is ignored.
     */
    public InputStreamReader getInputStreamReader() {
        return new InputStreamReader(inputStream);
    }

    /**
     * Return the header values from the response.
     *
     * @param key The key of the header to retrieve
     * @return The values associated with the header
     */
    public List<String> getHeaderValue(@NonNull String key) {
        // Throws a NullPointerException for a null key before the map is looked up.
        $Gson$Preconditions.checkNotNull(key);

        // Returns null either when no headers were set or when the key is absent. The lookup is
        // case-sensitive unless the map supplied is not.
        return mHeaders != null ? mHeaders.get(key) : null;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Gets the raw response from the server
     *
     * @return {@link String} of the response body
     */
    public String getResponse() {
        return mResponse;
    }

    /**
     * Gets the HTTP status code returned in the response
     */
    public int getHTTPStatusCode() {
        return mHTTPStatusCode;
    }

    /**
     * Sets the HTTP status code for this response
     *
     * @param HTTPStatusCode HTTP status code returned by the server
     */
    public void setHTTPStatusCode(int HTTPStatusCode) {
        mHTTPStatusCode = HTTPStatusCode;
    }

    /**
     * Determines if the response was successful based on the HTTP status code received
     */
    public boolean wasSuccessful() {
        // Only 200 to 299 count as success. A 304 or other redirect code returns false.
        return mHTTPStatusCode >= 200 && mHTTPStatusCode < 300;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means an ErrorResponse never equals a SuccessfulResponse, even
        // with the same code and body.
        if (o == null || getClass() != o.getClass()) return false;

        Response response = (Response) o;

        // Only the status code and body text are compared. Headers, bytes, stream and cache flag
        // are ignored.
        return mHTTPStatusCode == response.mHTTPStatusCode &&
                !(mResponse != null ? !mResponse.equals(response.mResponse) : response.mResponse != null);

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, which keeps equal objects' hash codes equal.
        int result = mResponse != null ? mResponse.hashCode() : 0;
        result = 31 * result + mHTTPStatusCode;
        return result;
    }
}
