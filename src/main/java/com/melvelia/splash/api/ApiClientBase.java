/*
 * Builds the HTTP setup shared by the API clients: OkHttp clients pinned to one host's
 * certificate, with TLS 1.2 forced on older Android, wrapped for Retrofit 1 RestAdapters. The
 * subclasses here call createRestAdapter once per host in their constructors. They then send
 * buildResearchEmailParams output with each request. fetchBitmap builds the same kind of pinned
 * client to download an image through ImageDownloadTask and decode it. No state is kept between
 * calls, and each adapter or download gets a fresh client.
 */
package com.melvelia.splash.api;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.jakewharton.retrofit.Ok3Client;
import com.melvelia.splash.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import okhttp3.CertificatePinner;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RestAdapter;

public class ApiClientBase {

    // Forces TLS 1.2 on API levels below 22.
    public static OkHttpClient.Builder applyTls12Compat(OkHttpClient.Builder baseClientBuilder) {
        // LOLLIPOP_MR1 is API 22, so only API 21 and older take this path; newer devices get the
        // builder back unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments make the context use the platform's default key managers, trust
                // managers and random source.
                sc.init(null, null, null);
                baseClientBuilder.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build();

                // Listing CLEARTEXT keeps plain http URLs usable, since OkHttp refuses a URL whose
                // scheme matches none of the configured specs.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                baseClientBuilder.connectionSpecs(specs);
            } catch (Exception exc) {
                // A failure is only logged, so the client goes on with whatever the builder held
                // up to the failing step.
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }

        return baseClientBuilder;
    }

    private Ok3Client createPinnedHttpHandler(String domain) {
        final Ok3Client httpHandler = new Ok3Client(
            buildPinnedClient(domain)
        );

        return httpHandler;
    }

    /**
     * Each call builds a new client; the pin constrains only the host passed in, and connections
     * to other hosts through this client are not pinned.
     */
    private OkHttpClient buildPinnedClient(String domain) {
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
            .add(domain, "sha1/rKHy7Xr7FxL377RwhbLQFCSq+Kk=")
            .build();

        return applyTls12Compat(
            new OkHttpClient.Builder()
                .certificatePinner(certificatePinner)
        )
        .build();
    }

    public Bitmap fetchBitmap(String domain, String url) {
        Bitmap bitmap = null;
        try {
            // get() blocks the calling thread until the AsyncTask finishes, turning the background
            // download into a synchronous call.
            byte[] responseBytes = new ImageDownloadTask(buildPinnedClient(domain)).execute(url).get();

            // Null or empty bytes leave the result null, decodeByteArray also returns null for
            // undecodable data, and any exception is swallowed, so callers only ever see a bitmap
            // or null.
            if (responseBytes != null && responseBytes.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(responseBytes, 0, responseBytes.length);
            }
        } catch (Exception e) {
        }

        return bitmap;
    }

    protected String buildResearchEmailParams(Activity activity) {
        JSONObject researchEmailParams = new JSONObject();

        // The cast requires a BaseActivity; any other Activity throws ClassCastException here,
        // outside the try.
        SharedPreferences prefs = ((BaseActivity) activity).getPrefs();
        try {
            researchEmailParams.put(
                "research_email",
                prefs.getString("PREF_RESEARCH_EMAIL", "")
            );

            // An indent of 4 pretty-prints a one-key object; a JSONException makes the method
            // return an empty string instead.
            return researchEmailParams.toString(4);
        } catch (JSONException exc) {
            exc.printStackTrace();
        }

        return "";
    }

    /**
     * Each adapter uses HTTPS with a client pinned to the same domain; request logging is off.
     * The system property splash.api.base, when set, replaces the endpoint (a local stand-in).
     */
    protected RestAdapter createRestAdapter(String domain) {
        RestAdapter adapter = new RestAdapter.Builder()
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .setEndpoint(System.getProperty("splash.api.base", "https://" + domain))
            .setClient(createPinnedHttpHandler(domain))
            .build();

        return adapter;
    }
}
