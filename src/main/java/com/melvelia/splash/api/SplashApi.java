/*
 * Calls the app host for practitioner login and for the details behind a parsed splash URI. The
 * constructor creates two Retrofit services, each over its own adapter for the same host. Every
 * call attaches the research-email JSON as the context field. Replies arrive asynchronously on the
 * caller's callback.
 */
package com.melvelia.splash.api;

import android.app.Activity;

import com.melvelia.splash.api.model.SplashDetails;
import com.melvelia.splash.api.model.SplashLogin;
import com.melvelia.splash.model.Splash;
import com.melvelia.splash.SplashUriParser;

import retrofit.Callback;

/**
 * API client to log into SPLASH and fetch SPLASH details
 */
public class SplashApi extends ApiClientBase {

    private SplashLoginService loginService;
    private SplashDetailsService detailsService;

    public SplashApi() {
        loginService = createRestAdapter("app.service.example")
            .create(SplashLoginService.class);

        detailsService = createRestAdapter("app.service.example")
            .create(SplashDetailsService.class);
    }

    public void login(Activity activity, String login, String password, Callback<SplashLogin> callback) {
        loginService.practitionerLogin(
            login,
            password,
            buildResearchEmailParams(activity),
            callback
        );
    }

    /**
     * The iv, obscured part and signature are re-encoded as URL-safe base64 because they travel as
     * URL path segments.
     */
    public void fetchDetails(Activity activity, Splash splash, Callback<SplashDetails> callback) {
        String ivSafe = SplashUriParser.toUrlSafeBase64(splash.getSplashUri().getIv());
        String obscuredSafe = SplashUriParser.toUrlSafeBase64(splash.getSplashUri().getObscured());

        // Signed URIs go to the three-segment endpoint with the signature appended; unsigned ones
        // use the two-segment endpoint and never read a signature.
        if (splash.getSplashUri().isSigned()) {
            String signatureSafe = SplashUriParser.toUrlSafeBase64(splash.getSplashUri().getSignature());

            detailsService.fetchPractitionerSignedDetails(
                ivSafe,
                obscuredSafe,
                signatureSafe,
                buildResearchEmailParams(activity),
                callback
            );
        } else {
            detailsService.fetchPractitionerDetails(
                ivSafe,
                obscuredSafe,
                buildResearchEmailParams(activity),
                callback
            );
        }
    }

}
