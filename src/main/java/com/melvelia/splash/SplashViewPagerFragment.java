package com.melvelia.splash;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvelia.splash.model.SplashDataProvider;

/**
 * Pages through all splashes, newest first. Back handling is passed to the current page.
 */
public class SplashViewPagerFragment extends Fragment implements LoaderManager.LoaderCallbacks, Validatable
    {
    private ViewPager viewPager;
    /**
     * The first page until set or restored.
     */
    private Integer currentPosition = 0;
    private Integer comparisonPosition;
    private SplashPagerAdapter pagerAdapter;

    private TextView pleaseWaitText;

    protected Menu optionsMenu;

    /**
     * Instantiate a SplashViewPager
     */
    public static SplashViewPagerFragment newInstance()
        {
        SplashViewPagerFragment fragment = new SplashViewPagerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
        }

    /**
     * Start the intro animation of the fragment on a page
     */
    private void showPage (int pageNumber)
        {
        // Called for the page that becomes current; starts its intro animation.
        SplashViewerFragment fragment = (SplashViewerFragment) pagerAdapter.getFragment(pageNumber);
        if (fragment != null)
            {
            fragment.playIntroAnimation();
            }
        }

    /**
     * Stop the splash animation of the fragment on a page
     */
    private void hidePage (int pageNumber)
        {
        // Called for the page being left; stops its animation.
        SplashViewerFragment fragment = (SplashViewerFragment) pagerAdapter.getFragment(pageNumber);
        if (fragment != null) fragment.stopSplashAnimation();
        }

    /**
     * If the current fragment supports an options menu, display it on the top filling
     * using the current fragment inflators and menu.
     */
    private void inflateMenu ()
        {
        // The current page adds its own items. Does nothing if that page is not available.
        SplashViewerFragment fragment = (SplashViewerFragment) pagerAdapter.getFragment(currentPosition);
        if (fragment != null)
            {
            fragment.configureMenu(optionsMenu, getActivity().getMenuInflater());
            }
        }

    /**
     * Set the current position of the view pager. If already bound, also set the
     * ViewPager's current item.
     */
    public void setCurrentPosition (int currentPosition)
        {
        this.currentPosition = currentPosition;
        if (viewPager != null) viewPager.setCurrentItem(this.currentPosition);
        }

    /**
     * Loads new data into the pageradapter and refreshes views if ViewPager is in use.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor)
        {
        // Data is swapped before the position is applied, so the pager has pages to select. The
        // current page is animated last. Errors are printed and swallowed.
        try
            {
            // Renew the data set on the ViewPager fragments
            if (pagerAdapter != null)
                {
                pagerAdapter.swapCursor(cursor);
                pagerAdapter.notifyDataSetChanged();

                if (pleaseWaitText != null) pleaseWaitText.setVisibility(View.INVISIBLE);

                // Set the view pager to the right place and start the current page
                applyCurrentItem();
                showPage(currentPosition);
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        }

    /**
     * Set the comparison item used by the comparison fragments in the ViewPager and
     * instruct the pager adapater to use it.
     */
    public void setComparisonPosition (Integer comparisonPosition)
        {
        this.comparisonPosition = comparisonPosition;

        // Apply the comparison item to the pager adapter
        if (pagerAdapter != null)
            {
            // Takes effect for pages built after the adapter's next refresh.
            pagerAdapter.setComparisonItem(this.comparisonPosition);
            }
        }

    /**
     * Pass the check to the current page; otherwise return to the first page.
     */
    @Override
    public boolean isValid()
        {
        // Get the current page
        if (currentPosition != null && viewPager != null)
            {
            // See if the current page is valid
            SplashViewerFragment page =
                    (SplashViewerFragment) pagerAdapter.getFragment(currentPosition);

            // If the page handled it, we're done
            if(page != null && page.isValid())
                {
                return true;
                }
            }

        setCurrentPosition(0);
        return false;
        }

    /**
     * Apply the current value of currentPosition to the ViewPager. Does not
     * yet apply any animations.
     */
    public void applyCurrentItem()
        {
        if (currentPosition != null && viewPager != null)
            {
            viewPager.setCurrentItem(currentPosition);
            }
        }

    /**
     * Handle lifecycle of the SplashPagerAdapter when attaching to the Fragment
     */
    @Override
    public void onAttach(Activity activity)
        {
        super.onAttach(activity);
        // When the fragment reattaches with its pager still present, the adapter and position are
        // bound again.
        if (pagerAdapter != null && viewPager != null)
            {
            viewPager.setAdapter(pagerAdapter);
            applyCurrentItem();
            }
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // Setup the option menu
        setHasOptionsMenu(true);

        // Initialize an adapter with a null cursor content
        if (pagerAdapter == null)
            pagerAdapter = new SplashPagerAdapter(getActivity(), getChildFragmentManager(), null);

        // Load saved state
        if (savedInstanceState != null)
            {
            // getInt yields 0 if the key is missing.
            setCurrentPosition(savedInstanceState.getInt("currentItem"));
            Object cmpItem = savedInstanceState.getSerializable("comparisonItem");
            if (cmpItem != null)
                {
                setComparisonPosition((Integer) cmpItem);
                }
            }
        else if (getArguments() != null)
            {
            }
        }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
        // Only _id is projected because the adapter reads column 0 as the splash id. The newest
        // splash comes first.
        return new CursorLoader(getActivity(), SplashDataProvider.SPLASH_CONTENT_URI,
              new String[]{"_id"},null,null, "date_created DESC");
        }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so inflateMenu can pass it to the current page later.
        optionsMenu = menu;
        inflateMenu();
        }

    /**
     * Instantiate the ViewPager (with the help of the PagerAdapater) to swipe between
     * different pages of data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        View view = null;

        try
            {
            view = inflater.inflate(R.layout.fragment_splash_view_pager, container, false);
            if (view != null)
                {
                // Set up the view pager
                viewPager = (ViewPager) view.findViewById(R.id.splash_pager);
                pleaseWaitText = (TextView) view.findViewById(R.id.splash_pager_please_wait);

                if (viewPager != null)
                    {
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setCurrentItem(currentPosition);
                    viewPager.setPageTransformer(true, new FadePageTransformer());
                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
                        {
                        @Override
                        public void onPageScrollStateChanged(int state) { }

                        @Override
                        public void onPageScrolled(int i, float v, int i2) { }

                        @Override
                        public void onPageSelected(int position)
                            {
                            // Notify the page we're moving from, then the new page
                            int oldPosition = currentPosition;
                            hidePage(oldPosition);
                            currentPosition = position;
                            showPage(currentPosition);
                            }
                        });
                    // Loader 0 starts only when the pager exists, and its results arrive through
                    // onLoadFinished.
                    getLoaderManager().initLoader(0,null,this);
                    }
                }
            }
        catch (Exception e) { e.printStackTrace(); }
        return view;
        }

    @Override
    public void onDestroy()
        {
        // Pages are removed before the adapter is dropped.
        pagerAdapter.releaseFragments();
        pagerAdapter = null;
        viewPager = null;
        super.onDestroy();
        }

    @Override
    public void onLoadFinished(Loader loader, Object cursor)
        {
        onCursorLoaded(loader, (Cursor) cursor);
        }

    @Override
    public void onLoaderReset(Loader loader)
        {
        try
            {
            // Clear the data on the ViewPager fragments
            if (pagerAdapter != null)
                {
                // Dropping the cursor empties the pager.
                pagerAdapter.swapCursor(null);
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
        {
        super.onPrepareOptionsMenu(menu);
        inflateMenu();
        }

    @Override
    public void onSaveInstanceState (Bundle saveState)
        {
        super.onSaveInstanceState(saveState);
        if (currentPosition != null) saveState.putInt("currentItem", currentPosition);
        if (comparisonPosition != null) saveState.putSerializable("comparisonItem", comparisonPosition);
        }
    }
