/*
 * Downloads one URL's body as raw bytes on an AsyncTask background thread, using the OkHttp client
 * the caller supplies. Only the first argument is fetched, and any failure, including a missing
 * body, yields null instead of throwing.
 */
package com.melvelia.splash.api;

import android.os.AsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageDownloadTask extends AsyncTask<String, Void, byte[]> {

    private OkHttpClient client;

    public ImageDownloadTask(OkHttpClient client) {
        this.client = client;
    }

    protected byte[] downloadBytes(String... params) {
        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(params[0]);

        Request request = requestBuilder.build();
        Response response;
        byte[] responseBytes = null;

        try {
            response = client.newCall(request).execute();

            // The HTTP status is not checked, so any response that has a body returns its bytes.
            responseBytes = response.body().bytes();
        } catch (Exception e) {
            responseBytes = null;
        }

        return responseBytes;
    }

    @Override
    protected byte[] doInBackground(String... params) {
        return downloadBytes(params);
    }
}
