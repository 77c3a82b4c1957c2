package com.melvelia.splash;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.melvelia.splash.model.Splash;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * One SplashViewerFragment page per cursor row, where column 0 holds the splash id. A comparison
 * splash can be put in front on each page.
 */
public class SplashPagerAdapter extends FragmentPagerAdapter
{
    private Integer comparisonItem;
    private Cursor cursor;
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Weak references keep the adapter from holding pages alive. Entries are keyed by position and
     * never removed, so a lookup can yield null.
     */
    private SparseArray<WeakReference<Fragment>> fragmentRefs = new SparseArray<>();

    /**
     * Splashes loaded by id. Cleared only by releaseFragments.
     */
    private SparseArray<Splash> splashCache;

    /**
     * SplashPagerAdapter constructor
     */
    public SplashPagerAdapter (Context context, FragmentManager fm, Cursor cursor)
        {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;
        this.cursor = cursor;
        }

    /**
     * Load a Splash based on it's ID.
     */
    private Splash getSplash (Context context, int splashId)
        {
        return getCachedSplash(context, splashId, true);
        }

    /**
     * Load a splash based on it's ID, with optional caching.
     */
    private Splash getCachedSplash (Context context, int splashId, boolean cached)
        {
        if (cached)
            {
            // Lazy initialize the splash cache
            if (splashCache == null) splashCache = new SparseArray<>();

            // Return the cached vesion, or load it if it's new
            Splash splash = splashCache.get(splashId);
            if (splash == null)
                {
                splash = new Splash(context, splashId);
                splashCache.put(splashId, splash);
                }
            return splash;
            }
        else
            {
            return new Splash(context,splashId);
            }
        }

    /**
     * Remove a Fragment from the FragmentManager
     */
    private void removeFragment (Fragment fragment)
        {
        // Uses commitAllowingStateLoss so removal still goes through after state has been saved.
        // Any exception is printed and swallowed.
        try
            {
            // Remove the fragment to save resources
            if (fragment != null && fragmentManager != null)
                {
                System.gc();
                FragmentTransaction trans = fragmentManager.beginTransaction();
                trans.remove(fragment);
                trans.commitAllowingStateLoss();
                System.gc();
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        }

    @Override
    public int getItemPosition(Object object)
        {
        // This makes sure the data set is always reloaded
        return POSITION_NONE;
        }

    /**
     * Get the Fragment at the given position
     */
    @Override
    public Fragment getItem (int position)
        {
        // If a comparison item is set, add it at the first
        // array position
        ArrayList<Splash> splashes = new ArrayList<>();

        if (comparisonItem != null)
            {
            // -1 selects the last row. With 5 rows that is row 4.
            int cursorPos = comparisonItem == -1 ? cursor.getCount() - 1 : comparisonItem;
            if (cursor != null && cursor.moveToPosition(cursorPos))
                {
                // Load the comparison splash without caching
                Splash cmpSplash = getCachedSplash(context, cursor.getInt(0), false);
                splashes.add(cmpSplash);
                }
            }

        // The comparison splash, if present, is at index 0 and this page's splash comes after it.
        // Returns null when there is no cursor or the position is out of range.
        if (cursor != null && cursor.moveToPosition(position))
            {
            // Load the main splash from the cache
            Splash splash = getSplash(context, cursor.getInt(0));
            splashes.add(splash);

            SplashViewerFragment splashViewerFragment = SplashViewerFragment.newInstance(splashes);
            splashViewerFragment.setInsideViewPager(true);
            splashViewerFragment.setViewPagerPosition(position);
            // Each page gets its own calculator.
            splashViewerFragment.setSplashCalculator(new SplashCalculator(context));
            splashViewerFragment.setSplashes(splashes);
            // Replaces any earlier reference for this position.
            fragmentRefs.put(position, new WeakReference<Fragment>(splashViewerFragment));
            return splashViewerFragment;
            }
        return null;
        }

    /**
     * Renew the Cursor so new data can be loaded to the fragments
     */
    public void swapCursor (Cursor cursor)
    {
        this.cursor = cursor;
        // Exceptions from the refresh are printed and swallowed.
        try { notifyDataSetChanged(); }
        catch (Exception e)
            {
            e.printStackTrace();
            }
    }

    /**
     * Close the current fragment and remove it from the FragmentManager
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
        {
        super.destroyItem(container, position, object);
        if (object != null && object instanceof SplashViewerFragment)
            {
            if (fragmentManager != null)
                {
                SplashViewerFragment fragment = (SplashViewerFragment) object;
                removeFragment(fragment);
                }
            }
        }

    /**
     * Set the item position of which Splash to compare the current position to
     */
    public void setComparisonItem(Integer item)
        {
        // Only pages built afterwards use it, which means after the next notifyDataSetChanged.
        comparisonItem = item;
        }

    /**
     * Get the number of pages to display
     */
    @Override
    public int getCount()
        {
        if (cursor != null)
            return cursor.getCount();
        else
            return 0;
        }

    /**
     * Get the fragment at the position from its WeakReference.
     * May return null.
     */
    public Fragment getFragment (int position)
        {
        // Null if no page was built at this position or it has been garbage collected.
        WeakReference<Fragment> fragref = fragmentRefs.get(position);
        if (fragref != null)
            {
            return fragref.get();
            }
        else
            {
            return null;
            }
        }

    /**
     * Releases all Fragments and data reference from this adapater, so that
     * the adapter can be immediate GC by the system.
     */
    public void releaseFragments ()
        {
        // Clean up all the items in the fragement manager's SplashPagerAdapter
        for (int i = 0; i < fragmentRefs.size(); i++)
            {
            // keyAt gives back the page position stored in getItem.
            Fragment fragment = getFragment(fragmentRefs.keyAt(i));
            if (fragment != null)
                {
                if (fragmentManager != null)
                    {
                    removeFragment(fragment);
                    }
                }
            }

        // Let this object be de-referenced
        context = null;
        fragmentManager = null;
        cursor = null;
        splashCache = null;
        comparisonItem = null;
        splashCache = null;
        }
    }
