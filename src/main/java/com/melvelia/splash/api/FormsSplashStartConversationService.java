package com.melvelia.splash.api;

import com.melvelia.splash.api.model.FormsSplashStartConversation;
import com.melvelia.splash.api.model.RequestFormsSplashStartConversation;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Retrofit webservice interface that is called to start the Android SPLASH conversation
 */
public interface FormsSplashStartConversationService {
    /**
     * The request object is sent as the POST body; the server's reply arrives later through the
     * callback, not as a return value.
     */
    @POST("/api/form/lumina-start-conversation-android/response")
    void startConversation(
        @Body RequestFormsSplashStartConversation requestFormsSplashStartConversation,
        Callback<FormsSplashStartConversation> callback
    );
}
