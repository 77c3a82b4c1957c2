package com.melvelia.splash;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Static access to the bitmap caches of every BitmapCacheFragment that has started loading.
 * Start-up waits until splash_background and splash_mandala are cached, so a clear decodes them
 * again at once and never leaves them missing.
 */
public final class CacheManager {

    // Each cache fragment with the activity it last loaded for; both are held weakly.
    private static final Map<BitmapCacheFragment, WeakReference<Activity>> caches =
            new WeakHashMap<BitmapCacheFragment, WeakReference<Activity>>();

    private CacheManager() {
    }

    static synchronized void register(BitmapCacheFragment fragment, Activity activity) {
        caches.put(fragment, new WeakReference<Activity>(activity));
    }

    /**
     * Drops every cached bitmap, then starts decoding the start-up bitmaps again.
     */
    public static synchronized void clear() {
        for (BitmapCacheFragment fragment : new ArrayList<BitmapCacheFragment>(caches.keySet())) {
            if (fragment.cache != null) {
                fragment.cache.evictAll();
            }
            reload(fragment);
        }
    }

    /**
     * Starts decoding whichever start-up bitmaps are not cached.
     */
    public static synchronized void refresh() {
        for (BitmapCacheFragment fragment : new ArrayList<BitmapCacheFragment>(caches.keySet())) {
            reload(fragment);
        }
    }

    private static void reload(BitmapCacheFragment fragment) {
        WeakReference<Activity> ref = caches.get(fragment);
        Activity activity = (ref != null) ? ref.get() : null;
        if (activity != null) {
            fragment.startLoading(activity);
        }
    }
}
