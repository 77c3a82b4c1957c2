/*
 * Starts a form conversation by POSTing a JSON body through a Retrofit service bound to one pinned
 * host. The constructor builds the service once. Each startConversation call packs the caller's
 * source name, form type and observer email with the research-email JSON read from the activity's
 * preferences. The reply arrives asynchronously on the callback.
 */
package com.melvelia.splash.api;

import android.app.Activity;

import com.melvelia.splash.api.model.FormsSplashStartConversation;
import com.melvelia.splash.api.model.RequestFormsSplashStartConversation;

import retrofit.Callback;

/**
 * Wrapper around the FormsSplashStartConversationService
 */
public class FormsStartConversationApi extends ApiClientBase {

    private FormsSplashStartConversationService startConversationService;

    public FormsStartConversationApi() {
        startConversationService = createRestAdapter("forms.service.example")
            .create(FormsSplashStartConversationService.class);
    }

    public void startConversation(
            Activity activity,
            String sourceName,
            String formType,
            String observerEmail,
            Callback<FormsSplashStartConversation> callback
    ) {
        // The activity must be a BaseActivity, because the research-email helper casts it.
        RequestFormsSplashStartConversation params = new RequestFormsSplashStartConversation(
            sourceName,
            formType,
            observerEmail,
            buildResearchEmailParams(activity)
        );

        startConversationService.startConversation(params, callback);
    }

}
