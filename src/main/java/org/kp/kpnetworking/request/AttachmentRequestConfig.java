package org.kp.kpnetworking.request;

import androidx.annotation.NonNull;

import okhttp3.RequestBody;

/**
 * A base implementation of {@link BaseRequestConfig} for requests which carry
 * their own {@link RequestBody}.
 *
 * Subclasses should define their own body types and use the setRequestBody method.
 *
 */
public class AttachmentRequestConfig extends BaseRequestConfig {

    /**
     * Kept public for direct access, so the body may also be set without the setter. It stays null
     * until a subclass or caller sets it.
     */
    public RequestBody requestBody;

    /**
     * Passing the type through here is what lets the base constructor accept the attachment
     * request types.
     */
    public AttachmentRequestConfig(@NonNull REQUEST_TYPE type, @NonNull String url) {
        super(type, url);
    }

    public RequestBody getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }
}
