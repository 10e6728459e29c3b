/*
 * Gson model of an error body returned by the server, with getters and setters over its public
 * fields.
 */
package com.belnovel.mobile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ErrorResponse implements Serializable {

    /**
     * The HTTP response status code returned from the Server.
     */
    @Expose
    public Integer code = 0;

    /**
     * The descriptive message returned from the Server.
     */
    @Expose
    public String message = "";

    /**
     * Holds the raw errors text from the server; like message, it starts as an empty string rather
     * than null.
     */
    @Expose
    public String errors = "";

    /**
     * Filled from the activity_id key, which the server spells differently from the field name.
     */
    @Expose
    @SerializedName("activity_id")
    public String activityID = "";

    public String getActivityID() {
        return activityID;
    }

    public Integer getCode() {
        return code;
    }

    public String getErrors() {
        return errors;
    }

    public String getMessage() {
        return message;
    }


    public void setActivityID(String activityID) {
        this.activityID = activityID;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
