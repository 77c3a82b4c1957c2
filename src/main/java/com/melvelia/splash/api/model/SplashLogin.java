/*
 * Holds the login reply, which Gson fills from the validLogin and validLicence JSON keys named in
 * @SerializedName. Both flags are kept as strings, so callers compare text rather than booleans.
 */
package com.melvelia.splash.api.model;

import com.google.gson.annotations.SerializedName;

public class SplashLogin {

    @SerializedName("validLogin")
    private String validLogin;

    @SerializedName("validLicence")
    private String validLicence;

    public String getValidLicence() {
        return validLicence;
    }

    public String getValidLogin() {
        return validLogin;
    }

    public void setValidLicence(String validLicence) {
        this.validLicence = validLicence;
    }

    public void setValidLogin(String validLogin) {
        this.validLogin = validLogin;
    }

}
