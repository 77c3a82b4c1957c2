package com.melvelia.splash.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * The forms server's answer to a conversation request; a missing flag reads as false.
 */
public class FormsSplashStartConversation {

    @SerializedName("success")
    private boolean success;

    public boolean getSuccess() {
        return success;
    }

}
