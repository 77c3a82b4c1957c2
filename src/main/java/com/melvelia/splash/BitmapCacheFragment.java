/*
 * Holds an LRU cache of decoded bitmaps in a headless, retained fragment so the cache survives
 * activity recreation. getInstance finds or adds the fragment under a fixed tag. startLoading must
 * then be called with an activity: it keeps a weak reference to it, registers with CacheManager,
 * creates the cache, and starts a background decode for each of the two splash drawables not yet
 * cached. Each BitmapLoadTask downsamples its resource to fit the screen's longer side and stores
 * the result on the main thread. getBitmap and hasBitmap read the cache, which stays null until
 * initCache runs.
 */
package com.melvelia.splash;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LruCache;
import android.view.Display;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class BitmapCacheFragment extends Fragment {
    private WeakReference<Activity> activityRef;
    public LruCache<String, Bitmap> cache;

    /**
     * Looking up the fixed tag first returns the retained instance after a configuration change,
     * so callers share one cache instead of creating a new fragment each time.
     */
    public static BitmapCacheFragment getInstance(FragmentManager fragmentManager) {
        BitmapCacheFragment bitmapCacheFragment =
            (BitmapCacheFragment) fragmentManager.findFragmentByTag(
            "com.melvelia.splash.RetainFragment");
        if (bitmapCacheFragment == null) {
            bitmapCacheFragment = new BitmapCacheFragment();
            fragmentManager.beginTransaction().add(bitmapCacheFragment,
                "com.melvelia.splash.RetainFragment").commit();
        }
        
        return bitmapCacheFragment;
    }

    public Bitmap getBitmap(int id) {
        return getBitmap(String.valueOf(id));
    }

    /**
     * Integer ids are stored under their decimal string, so getBitmap(5) and getBitmap("5") read
     * the same entry.
     */
    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    public void release() {
        
    }

    public void putBitmap(int id, Bitmap bitmap) {
        putBitmap(String.valueOf(id), bitmap);
    }

    public void startLoading(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        CacheManager.register(this, activity);
        initCache();
        
        for (int value : new int[]{R.drawable.splash_background, R.drawable.splash_mandala}) {
            if (!hasBitmap(value)) {
                (new BitmapLoadTask(value)).execute(new Integer[0]);
            }
        }
    }

    /**
     * An existing entry is kept, so a second put for the same key does not replace the first
     * bitmap.
     */
    public void putBitmap(String key, Bitmap bitmap) {
        if (getBitmap(key) == null) {
            cache.put(key, bitmap);
        }
    }

    public void stop() {
    }

    public boolean hasBitmap(int id) {
        return getBitmap(id) != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the cache across rotations, and the activity is held only
        // weakly, so the old activity is not kept alive through this fragment.
        setRetainInstance(true);
    }

    public void initCache() {
        if (cache == null) {
            System.gc();

            // Estimates the free heap in KiB as the maximum heap minus the memory in use. For
            // example, a 64 MiB maximum with 16 MiB in use gives 49152 KiB, and an eighth of that,
            // 6144 KiB, becomes the cache limit, in the same unit that sizeOf reports.
            final int memClass =
                (int) ((Runtime.getRuntime().maxMemory() -
                    (Runtime.getRuntime().totalMemory() -
                    Runtime.getRuntime().freeMemory())) / 1024L);
            int cacheSize = memClass / 8;
            if (cacheSize > memClass) {
                cacheSize = memClass;
            }

            cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Entries are measured in KiB to match the cache limit; a 1080x1920 ARGB_8888
                    // bitmap has 8294400 bytes and counts as 8100.
                    return (bitmap.getByteCount() / 1024);
                }
            };
        }
    }

    public class BitmapLoadTask extends AsyncTask {
        private int resId;

        public BitmapLoadTask(int id) {
            resId = id;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeSampledBitmap((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverBitmap((Bitmap) result);
        }

        /**
         * Decodes twice: first with inJustDecodeBounds to read only the dimensions, then with the
         * computed inSampleSize. Any exception, including one from a cleared activity reference,
         * is printed and turned into null, which deliverBitmap ignores.
         */
        protected Bitmap decodeSampledBitmap(Integer... params) {
            try {
                WindowManager windowManager =
                    activityRef.get().getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int maxSize = Math.max(size.x, size.y);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(
                    activityRef.get().getResources(), resId, options);
                options.inSampleSize = calculateSampleSize(options, maxSize, maxSize);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeResource(
                    activityRef.get().getResources(), resId, options);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void deliverBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                putBitmap(resId, bitmap);
            }
        }

        /**
         * Returns the largest power of two that keeps both halved dimensions above the request.
         * For an 8000x6000 image and a 1920 request, the halves are 4000 and 3000: size 1 passes
         * and doubles to 2, then 2000 > 1920 but 1500 is not, so 2 is returned and decoding yields
         * 4000x3000.
         */
        public int calculateSampleSize(BitmapFactory.Options options, int reqWidth,
                int reqHeight) {
            int sampleSize = 1;

            int height = options.outHeight;
            int width = options.outWidth;

            if ((height > reqHeight) || (width > reqWidth)) {

                final int halfHeight = height / 2;

                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power
                // of 2 and keeps both half height and half width larger
                // than the requested height and width.
                while ((halfHeight / sampleSize) > reqHeight
                        && (halfWidth / sampleSize) > reqWidth) {
                    sampleSize *= 2;
                }
            }

            return sampleSize;
        }
    }
}
