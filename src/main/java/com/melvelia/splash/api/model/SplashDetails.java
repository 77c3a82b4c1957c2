package com.melvelia.splash.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Practitioner details for a splash; every field may be missing, and callers treat a missing name
 * as "no details".
 */
public class SplashDetails {

    @SerializedName("practitionerName")
    private String practitionerName;

    @SerializedName("avatar")
    private String avatar;

    @SerializedName("logo")
    private String logo;

    public String getPractitionerName() {
        return practitionerName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getLogo() {
        return logo;
    }

}
