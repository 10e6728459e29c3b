package org.kp.kpnetworking.request;

/**
 *
 * Container class for the media type which should be used in
 * {@link org.kp.kpnetworking.request.BaseRequestConfig} implementations.
 *
 */
public class MediaType {
    /**
     * Passed to okhttp3.MediaType.parse through the constructor below.
     */
    public static final String APPLICATION_JSON_CHARSET_UTF_8 = "application/json; charset=UTF-8";
    public static final String FORM = "multipart/form-data";
    public okhttp3.MediaType mediaType;

    public MediaType(String mediaType) {
        // OkHttp's parse returns null for a string it cannot parse, so getMediaType may return
        // null.
        this.mediaType = okhttp3.MediaType.parse(mediaType);
    }

    public okhttp3.MediaType getMediaType() {
        return mediaType;
    }
}
