package org.kp.kpnetworking.request;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides the basic configuration for a request.
 */
public class BaseRequestConfig implements Serializable {
    /**
     * Used both as the header key when caching is on and as the key removed when it is off, so
     * both paths must share this exact string.
     */
    public static final String OK_HTTP_CACHE_MAX_AGE_KEY = "Cache-Control: max-age";
    /**
     * Ten seconds, expressed in milliseconds.
     */
    public static final int DEFAULT_TIMEOUT = 10 * 1000;

    public Map<String, String> mHeaders = new HashMap<>();
    public Map<String, String> mParams = new HashMap<>();
    public String mBody;
    public String mUrl;
    public REQUEST_TYPE mRequestType;
    public boolean mShouldCacheRequest = false;
    public boolean mCanBeRetrievedViaCache = true;
    /**
     * In seconds, so the default of 3600 is one hour. It only reaches the header when caching is
     * enabled.
     */
    public long mCacheExpirationInterval = 3600;
    public int mReadTimeout = DEFAULT_TIMEOUT;
    public int mWriteTimeout = DEFAULT_TIMEOUT;
    public int mConnectTimeout = DEFAULT_TIMEOUT;
    public String callTag;

    public enum REQUEST_TYPE {
        GET,
        POST,
        PUT,
        DELETE,
        DEFAULT,
        POST_ATTACHMENT,
        PUT_ATTACHMENT
    }

    /**
     * Attachment types are rejected unless the object is an AttachmentRequestConfig or a subclass
     * of it. The instanceof check sees the runtime class even while the base constructor runs.
     */
    public BaseRequestConfig(@NonNull REQUEST_TYPE type, @NonNull String url) {
        if ((type == REQUEST_TYPE.POST_ATTACHMENT || type == REQUEST_TYPE.PUT_ATTACHMENT)
                && !(this instanceof AttachmentRequestConfig)) {
            throw new IllegalArgumentException("If you wish to upload an attatchment you must extend AttachmentRequestConfig, not BaseRequestConfig");
        }
        // Fields are assigned only after the type check, so a rejected type never leaves a
        // half-built config behind.
        mRequestType = type;
        mUrl = url;
    }

    /**
     * Returns the {@link String} in the request body
     */
    public String getBody() {
        return mBody;
    }

    /**
     * Sets the body of the request
     *
     * @param body
     */
    public void setBody(String body) {
        mBody = body;
    }

    /**
     * @return {@link Map} of the parameters set for this request
     */
    public Map<String, String> getParams() {
        // Returns the live map, so changes made by the caller change this request.
        return mParams;
    }

    /**
     * Adds param to the request
     *
     * @param key
     * @param value
     */
    public void addParam(String key, String value) {
        mParams.put(key, value);
    }

    /**
     * @return {@link Map} of the headers set for this request
     */
    public Map<String, String> getHeaders() {
        // Returns the live map, so changes made by the caller change this request.
        return mHeaders;
    }

    /**
     * Adds a Header to the request
     *
     * @param key
     * @param value
     */
    public void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    /**
     * Deletes a given header from the request **will noop if header does not exist**
     *
     * @param key
     */
    public void deleteHeader(String key) {
        mHeaders.remove(key);
    }

    /**
     * Replaces a header with a new value, adding it if it does not exist yet
     *
     * @param key
     * @param value
     */
    public void updateHeader(String key, String value) {
        // Removing first has no effect on a HashMap put. The result is the same as a plain put:
        // one entry holding the new value.
        mHeaders.remove(key);
        mHeaders.put(key, value);
    }

    /**
     * Get the {@link REQUEST_TYPE} associated to this object
     */
    public REQUEST_TYPE getRequestType() {
        return mRequestType;
    }

    /**
     * Enables caching on a request using the expiration interval specified in setCacheExpirationInterval
     * Default value is false, ie: will not cache
     */
    public void setCaching(boolean caching) {

        // The flag is stored before the header is changed, so isCaching() already reflects the new
        // state.
        mShouldCacheRequest = caching;
        if (mShouldCacheRequest) {
            // Uses the interval current at this moment. Later interval changes are synced by
            // setCacheExpirationInterval.
            addHeader(OK_HTTP_CACHE_MAX_AGE_KEY, String.valueOf(mCacheExpirationInterval));
        } else {
            deleteHeader(OK_HTTP_CACHE_MAX_AGE_KEY);
        }
    }

    /**
     * Returns the current caching settings of the request
     */
    public boolean isCaching() {
        return mShouldCacheRequest;
    }

    /**
     * Sets the cache expiration interval - Note that this value does not matter if setCaching is not
     * set to true, the default value is one hour
     *
     * @param cacheExpirationInterval the amount to set the expiration interval to - in seconds
     */
    public void setCacheExpirationInterval(long cacheExpirationInterval) {
        // Calling this in either order with setCaching gives the same header. For example, an
        // interval of 600 followed by caching true yields the value "600".
        mCacheExpirationInterval = cacheExpirationInterval;

        // update if the request is using caching
        if (isCaching()) {
            // When caching is off, only the field changes. The value is applied later if caching
            // is turned on.
            updateHeader(OK_HTTP_CACHE_MAX_AGE_KEY, String.valueOf(mCacheExpirationInterval));
        }
    }

    /**
     * Returns the current setting for the cache expiration interval of the request
     */
    public long getCacheExpirationInterval() {
        return mCacheExpirationInterval;
    }

    /**
     * Gets the URL set for this request
     *
     * @return URL as a String
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Updates the URL for this request.
     *
     * @param URL url to update the request to use
     */
    public void setUrl(String URL) {
        mUrl = URL;
    }

    /**
     * Determines whether a request should respond with data from the cache if it is available.
     *
     * @param canBeRetrievedViaCache or not retrieve request from cache
     */
    public void setCanBeRetrievedViaCache(boolean canBeRetrievedViaCache) {
        mCanBeRetrievedViaCache = canBeRetrievedViaCache;
    }

    /**
     * Determines whether a request should respond with data from the cache if it is available.
     *
     * @return the current setting for retrieving request from cache
     */
    public boolean canBeRetrievedViaCache() {
        return mCanBeRetrievedViaCache;
    }

    /**
     * @return the read timeout of the request
     */
    public int getReadTimeout() {
        return mReadTimeout;
    }

    /**
     * @return the write timeout of the request
     */
    public int getWriteTimeout() {
        return mWriteTimeout;
    }

    /**
     * @return the connect timeout of the request
     */
    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    /**
     * Set the connect timeout of this request
     *
     * @param connectTimeout
     */
    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    /**
     * Set the read timeout of this request
     *
     * @param readTimeout
     */
    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    /**
     * Set the write timeout of this request
     *
     * @param writeTimeout
     */
    public void setWriteTimeout(int writeTimeout) {
        mWriteTimeout = writeTimeout;
    }

    /**
     * Returns true if all timeouts for this request are equal to the default value
     */
    public boolean hasDefaultTimeout() {
        // Any single timeout that differs from 10000 ms makes this return false.
        return mConnectTimeout == DEFAULT_TIMEOUT && mWriteTimeout == DEFAULT_TIMEOUT
                && mReadTimeout == DEFAULT_TIMEOUT;
    }

    /**
     * Get the call tag associated to this request.
     *
     * @return the call tag as a string
     */
    public String getCallTag() {
        return callTag;
    }

    /**
     * Set the call tag associated to this request.
     *
     * @param callTag the call tag as a string
     */
    public void setCallTag(String callTag) {
        this.callTag = callTag;
    }
}
