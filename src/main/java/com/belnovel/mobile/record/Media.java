/*
 * Holds the id and url of one image; Gson maps both fields, and Serializable lets it travel inside
 * a record.
 */
package com.belnovel.mobile.record;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** An image stored with a record on the device cloud. */
public class Media implements Serializable {
    @Expose @SerializedName("id") public String id;
    @Expose @SerializedName("url") public String url;
}
