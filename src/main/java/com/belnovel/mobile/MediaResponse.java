/*
 * Gson model of an image-upload reply, holding one Media object under the media key.
 */
package com.belnovel.mobile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belnovel.mobile.record.Media;

public class MediaResponse {
    @Expose
    @SerializedName("media")
    public Media media;
}
