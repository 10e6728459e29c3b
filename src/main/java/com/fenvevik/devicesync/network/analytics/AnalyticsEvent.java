/*
 * Holds one arbitrary value that Gson serializes under the key value; setValue and getValue read
 * and write that single field.
 */
package com.fenvevik.devicesync.network.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Holds information about event.
 *
 */
public class AnalyticsEvent {

    /**
     * Expose only takes effect when Gson is built with excludeFieldsWithoutExposeAnnotation, and
     * SerializedName keeps the JSON key fixed even if the field is renamed.
     */
    @Expose
    @SerializedName("value")
    public Object value;

    /**
     * Leaves value null, and Gson omits null fields unless it is configured to serialize nulls.
     */
    public AnalyticsEvent() {
    }

    /**
     * Accepts any object, and Gson serializes it by its runtime type, so a List, an Integer or a
     * String each produce their own JSON shape.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setIntValue(final Integer intValue) {
    }

    public void setStringValue(final String stringValue) {
    }

    public void setListValue(final List<String> listValue) {
    }

    public void setCount(final Integer count) {
    }

    public void setName(final String name) {
    }

    public void setLimit(final Integer limit) {
    }

    public void setLabel(final String label) {
    }

    public void setIndex(final Integer index) {
    }

    public void setCode(final String code) {
    }

    public void setOffset(final Integer offset) {
    }

    public void setText(final String text) {
    }

    public void setSize(final Integer size) {
    }

    public void setKey(final String key) {
    }

    public void setDepth(final Integer depth) {
    }

    public void setLevel(final Integer level) {
    }
}
