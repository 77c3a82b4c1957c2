package com.melvelia.splash.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * The JSON body of a conversation request: the sender's name, email and message, and the context
 * string that holds the research email.
 */
public class RequestFormsSplashStartConversation {

    @SerializedName("name")
    private String name;

    @SerializedName("email")
    private String email;

    @SerializedName("message")
    private String message;

    @SerializedName("context")
    private String context;

    public RequestFormsSplashStartConversation(String name, String email, String message, String context) {
        this.name = name;
        this.email = email;
        this.message = message;
        this.context = context;
    }

}
