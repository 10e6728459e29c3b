/*
 * Builds a form-encoded request config: the constructor turns the given key/value pairs into an
 * OkHttp FormBody once and stores it as the request body, so changing formFields afterwards leaves
 * the body unchanged.
 */
package org.kp.kpnetworking.request;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * An implementation of {@link BaseRequestConfig} for requests which should be sent with
 * the content type as application/x-www-form-urlencoded.
 *
 */
public class FormRequestConfig extends AttachmentRequestConfig {

    public List<Pair<String, String>> formFields;

    public FormRequestConfig(@NonNull REQUEST_TYPE type, @NonNull String url, @NonNull List<Pair<String, String>> formFields) {
        super(type, url);
        this.formFields = formFields;
        RequestBody formBody;
        final FormBody.Builder formBuilder = new FormBody.Builder();

        // Pairs are added in list order, and a repeated key yields repeated fields rather than
        // replacing one.
        for (Pair<String, String> formField : formFields) {
            formBuilder.add(formField.first, formField.second);
        }

        formBody = formBuilder.build();
        setRequestBody(formBody);
    }
}
