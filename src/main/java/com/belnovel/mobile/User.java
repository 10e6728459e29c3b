/*
 * Immutable session user, made of an organization id, a user id and an access token, and
 * Java-serialized inside the stored session file.
 */
package com.belnovel.mobile;

import java.io.Serializable;

/** The device-cloud user of a session. */
public class User implements Serializable {
    public final String organizationID;
    public final String belnovelUserID;
    public final String accessToken;

    public User(String organizationID, String belnovelUserID, String accessToken) {
        this.organizationID = organizationID;
        this.belnovelUserID = belnovelUserID;
        this.accessToken = accessToken;
    }

    public String getOrganizationID() {
        return organizationID;
    }

    public String getBelnovelUserID() {
        return belnovelUserID;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        // The access token is left out, so printing a User does not show it.
        return "User{organizationID=" + organizationID + ", belnovelUserID=" + belnovelUserID + "}";
    }
}
