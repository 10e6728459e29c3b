package org.kp.kpnetworking.request;

import androidx.annotation.NonNull;

import java.io.File;

import okhttp3.RequestBody;

/**
 * An implementation of {@link BaseRequestConfig} for requests which should be plain text files.
 *
 */
public class TextFileRequestConfig extends AttachmentRequestConfig {

    /**
     * Parsed once and shared by every instance. OkHttp returns null if parsing fails.
     */
    public static final okhttp3.MediaType TEXT
            = okhttp3.MediaType.parse("text/plain; charset=utf-8");

    public TextFileRequestConfig(@NonNull REQUEST_TYPE type, @NonNull String url, @NonNull File file) {
        super(type, url);
        final RequestBody body = RequestBody.create(TEXT
                , file);
        setRequestBody(body);
    }
}
