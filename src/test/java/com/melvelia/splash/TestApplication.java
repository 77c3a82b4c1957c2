package com.melvelia.splash;

import android.app.Application;
import android.content.pm.ProviderInfo;

import com.melvelia.splash.model.SplashDataProvider;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The app as the tests run it (robolectric.properties): its content provider is set up with the app,
 * as on a device. Robolectric would otherwise make it at its first use, and a background thread left
 * from the test before can be that first use while the old app is still current, so that this test
 * would run on the old test's database.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ProviderInfo info = new ProviderInfo();
        info.authority = SplashDataProvider.SPLASH_CONTENT_URI.getAuthority();
        SplashDataProvider provider = new SplashDataProvider();
        provider.attachInfo(this, info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
    }
}
