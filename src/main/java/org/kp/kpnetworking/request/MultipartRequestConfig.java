package org.kp.kpnetworking.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * An implementation of {@link BaseRequestConfig} for requests which should
 * be sent with the content type as multipart/form-data.
 *
 */
public class MultipartRequestConfig extends AttachmentRequestConfig {

    public MultipartRequestConfig(@NonNull REQUEST_TYPE type, @NonNull String Url) {
        super(type, Url);
    }

    /**
     * Set the multipart body for this request. Use the {@link RequestBodyBuilder} to construct such a body.
     * @param requestBodyBuilder the builder which has been initialized with the appropriate parts
     * @see MultipartRequestConfig.RequestBodyBuilder
     */
    public void setMultiPartBody(@NonNull RequestBodyBuilder requestBodyBuilder) {
        // Checked at runtime despite @NonNull, because that annotation is not enforced.
        if (requestBodyBuilder == null) {
            throw new IllegalArgumentException("Builder can not be null");
        }
        // The builder's own boundary is used, so a caller-supplied boundary appears unchanged in
        // the encoded body.
        MultipartBody.Builder builder = new MultipartBody.Builder(requestBodyBuilder.boundary);
        for (MultipartBody.Part part : requestBodyBuilder.parts) {
            builder.addPart(part);
        }
        // If setMediaType was never called, mediaType is null and this line throws a
        // NullPointerException.
        builder.setType(requestBodyBuilder.mediaType.getMediaType());
        // Each call rebuilds the body from the builder's current parts and replaces any earlier
        // body.
        setRequestBody(builder.build());
    }

    /**
     * Builder class for constructing the body of the request
     */
    public static class RequestBodyBuilder {
        public MediaType mediaType;
        public List<MultipartBody.Part> parts = new ArrayList<>();
        public String boundary;

        /**
         * Initializes the boundary for the request
         *
         * @param boundary if the boundary is null one will be generated at random.
         */
        public RequestBodyBuilder(@Nullable String boundary) {
            // A random UUID makes a collision with the part contents unlikely when no boundary is
            // supplied.
            if (boundary == null) {
                this.boundary = UUID.randomUUID().toString();
            } else {
                this.boundary = boundary;
            }
        }

        /**
         * Add a {@link File} to the body of this request as form data
         *
         * @param name    the name of this form data
         * @param path    the filepath for the given file
         * @param actualMediaType the media type which the server is expecting
         * @param file    the file which should be added to this request
         */
        public RequestBodyBuilder addFormDataPart(String name, String path, String actualMediaType, File file) {
            // The file is referenced here rather than read. It must still exist when the request
            // body is written.
            RequestBody fileBody = RequestBody.create(new org.kp.kpnetworking.request.MediaType(actualMediaType).getMediaType(), file);
            // path is sent as the filename of the part.
            MultipartBody.Part part = MultipartBody.Part.createFormData(name, path, fileBody);
            parts.add(part);
            return this;
        }

        /**
         * Adds a part to the request
         *
         * @param mediaType the media type set for this part
         * @param body      the body of this part - the string representation of what the request expects
         */
        public RequestBodyBuilder addPart(String mediaType, String body) {
            // The part has no form-data name, only its own content type.
            RequestBody requestBody = RequestBody.create(new org.kp.kpnetworking.request.MediaType(mediaType).getMediaType(), body);
            MultipartBody.Part part = MultipartBody.Part.create(requestBody);
            parts.add(part);
            return this;
        }

        /**
         * Sets the media type of the request, see {@link org.kp.kpnetworking.request.MediaType} for
         * some common media types. This should be the actual media type expected by the
         * server for this resource.
         */
        public RequestBodyBuilder setMediaType(@NonNull String mediaType) {
            this.mediaType = new org.kp.kpnetworking.request.MediaType(mediaType);
            return this;
        }
    }
}
