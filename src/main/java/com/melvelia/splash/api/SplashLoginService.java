/*
 * Declares the practitioner login call: a form-encoded POST carrying username, password and the
 * context JSON as fields, answered asynchronously through a callback.
 */
package com.melvelia.splash.api;

import com.melvelia.splash.api.model.SplashLogin;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Retrofit webservice interface to log into SPLASH
 */
public interface SplashLoginService {
    @FormUrlEncoded
    @POST("/api/practitioner/login")
    void practitionerLogin(
        @Field("username") String username,
        @Field("password") String password,
        @Field("context") String contextData,
        Callback<SplashLogin> callback
    );
}
