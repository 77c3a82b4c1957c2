/*
 * Declares the two form-encoded POST endpoints for practitioner details. Both take iv and obscured
 * as path segments, and the signed variant adds a third signature segment. Each sends the context
 * JSON as a form field and delivers the parsed result to a Retrofit callback.
 */
package com.melvelia.splash.api;

import com.melvelia.splash.api.model.SplashDetails;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

public interface SplashDetailsService {
    @FormUrlEncoded
    @POST("/api/practitioner/details/{iv}/{obscured}")
    void fetchPractitionerDetails(
        @Path("iv") String iv,
        @Path("obscured") String obscured,
        @Field("context") String contextData,
        Callback<SplashDetails> callback
    );

    @FormUrlEncoded
    @POST("/api/practitioner/details/{iv}/{obscured}/{signature}")
    void fetchPractitionerSignedDetails(
        @Path("iv") String iv,
        @Path("obscured") String obscured,
        @Path("signature") String signature,
        @Field("context") String contextData,
        Callback<SplashDetails> callback
    );
}
