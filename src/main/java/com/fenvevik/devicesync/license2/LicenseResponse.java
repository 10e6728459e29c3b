/*
 * Gson-mapped reply to the license request; the nested responseBody object is read back through
 * its getter.
 */
package com.fenvevik.devicesync.license2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * POJO for license request response.
 *
 */

public class LicenseResponse {

    @Expose
    @SerializedName("responseBody")
    public LicenseBody responseBody;

    public LicenseBody getResponseBody() {
        return responseBody;
    }
}
