/*
 * Carries one analytics event for Gson to serialize: an id, a time, the action, category and label
 * strings, and a nested payload. Every field has Expose, so Gson still writes it when set to
 * include only exposed fields. The setters just assign, with no checks.
 */
package com.fenvevik.devicesync.network.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One analytics event sent to the sync API.
 */
public class UploadRequest {

    @Expose
    @SerializedName("uniqueId")
    public String uniqueId;
    /**
     * A preformatted string, so Gson writes it as given, with no date adapter.
     */
    @Expose
    @SerializedName("timestamp")
    public String timestamp;
    @Expose
    @SerializedName("action")
    public String action;
    @Expose
    @SerializedName("category")
    public String category;
    @Expose
    @SerializedName("label")
    public String label;
    @Expose
    @SerializedName("payload")
    public AnalyticsEvent payload;

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPayload(AnalyticsEvent payload) {
        this.payload = payload;
    }
}
