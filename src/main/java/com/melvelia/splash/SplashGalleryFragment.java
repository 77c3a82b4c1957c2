/*
 * Shows every splash as a grid of cards and drives the toolbar menu for it. A loader queries
 * splash ids newest first. populateSplashes turns each row into a Splash, gives the list and any
 * saved selection to the SplashGalleryAdapter, and hides the progress view. The adapter calls
 * refreshMenu when its mode, selection or masking changes, and inflateMenu rebuilds the menu from
 * that state. Masking and selected cursor rows are saved with the instance state and restored in
 * onCreate, so they are in place before onCreateView creates the adapter and the first load
 * matches rows against them.
 */
package com.melvelia.splash;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvelia.splash.model.Splash;
import com.melvelia.splash.model.SplashDataProvider;

import java.util.ArrayList;
import java.util.List;

public class SplashGalleryFragment extends Fragment
        implements
            LoaderManager.LoaderCallbacks,
            Validatable
{

    private View progressContainer;
    private Menu optionsMenu;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SplashGalleryAdapter adapter;
    private boolean obscureNames = false;
    private List<Integer> selectedPositions;

    public SplashGalleryFragment() {
        super();
    }

    public static SplashGalleryFragment newInstance() {
        SplashGalleryFragment fragment = new SplashGalleryFragment();

        Bundle arguments = new Bundle();

        fragment.setArguments(arguments);

        return fragment;
    }

    public void populateSplashes(Loader<Cursor> loader, Cursor data) {

        // A load that finishes after the fragment has left its activity is ignored, since each
        // Splash needs the activity as its context.
        if (getActivity() == null) {
            return;
        }

        List<Splash> splashes = new ArrayList<>();
        List<Splash> selectedSplashes = new ArrayList<>();
        if (data != null && data.moveToFirst()) {

            do {
                Splash splash = new Splash(
                        getActivity(),
                        data.getInt(0));
                // A retained cursor can still list a splash deleted since (an edit saves a new
                // copy and deletes the old): it loads nothing, so it is left out.
                if (splash.getLearner() == null) continue;
                // The stored position is the cursor row, so after a skipped row it differs from
                // the splash's index in the list; saved selections are matched on this row number.
                splash.setPosition(data.getPosition());
                splashes.add(splash);
                if (selectedPositions.contains(data.getPosition())) {
                    selectedSplashes.add(splash);
                }
            } while (data.moveToNext());
        }

        // Both lists must be set before entering or leaving selection mode; exitSelectionMode
        // clears the selection list.
        adapter.setSplashes(splashes);
        adapter.setSelectedSplashes(selectedSplashes);

        // A restored selection reopens selection mode, and an empty one forces normal mode, which
        // also rebinds and refreshes the menu.
        if (selectedSplashes.size() > 0) {
            adapter.enterSelectionMode();
        }
        else {
            adapter.exitSelectionMode();
        }

        // Rebinds every card, including after enterSelectionMode, which does not notify by itself.
        adapter.notifyDataSetChanged();

        progressContainer.setVisibility(View.GONE);
    }

    public void inflateMenu(Menu menu, MenuInflater menuInflater) {

        MainActivity activity = (MainActivity) getActivity();

        // refreshMenu can run before onCreateOptionsMenu has stored a menu, or while the fragment
        // is detached, so any missing piece skips the rebuild.
        if (menu == null || menuInflater == null || activity == null) {
            return;
        }

        // Clearing and rebuilding from scratch keeps the menu matched to the adapter's current
        // mode on every call.
        menu.clear();

        activity.resetToolbar();

        if (adapter.isSelectionMode()) {
            // The compare action is added only when exactly two splashes are selected, as
            // compareSelectedSplashes requires; the title shows the count, for example 3 followed
            // by the selected label.
            if (adapter.getSelectedSplashes().size() == 2) {
                menuInflater.inflate(R.menu.splash_gallery_compare, menu);
            }
            menuInflater.inflate(R.menu.splash_gallery_selection, menu);
            activity.setNavigationIconRes(R.drawable.ic_close_white_24dp);
            activity.setTitle(adapter.getSelectedSplashes().size() + " " + getResources().getString(R.string.SPLASHES_SELECTED));
        }
        else {
            menuInflater.inflate(R.menu.splash_gallery, menu);
            MenuItem obscureNamesMenuItem = menu.findItem(R.id.action_obscure_names);
            // While names are masked the icon and title offer to reveal them; otherwise they offer
            // to mask them.
            obscureNamesMenuItem.setIcon(adapter.isObscureNames()?R.drawable.ic_visibility_off_white_24dp:R.drawable.ic_visibility_white_24dp);
            obscureNamesMenuItem.setTitle(getString(adapter.isObscureNames()?R.string.STATIC_GALLERY_REVEAL_NAMES_BUTTON: R.string.STATIC_GALLERY_OBSCURE_NAMES_BUTTON));
        }
    }

    @Override
    public boolean isValid() {
        // Returns true only when it has just left selection mode, and false when the gallery was
        // already in normal mode.
        if (adapter.isSelectionMode()) {
            adapter.exitSelectionMode();
            return true;
        }
        return false;
    }

    public void refreshMenu() {
        this.inflateMenu(
                this.optionsMenu,
                this.getActivity().getMenuInflater());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager loaderManager = getLoaderManager();
        // Loader id 0 with no arguments; onCreateLoader builds the query for it.
        loaderManager.initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty so populateSplashes has a list to match against when there is no saved
        // state.
        selectedPositions = new ArrayList<>();
        if (savedInstanceState != null) {
            this.obscureNames = savedInstanceState.getBoolean("obscureNames");
            this.selectedPositions = savedInstanceState.getIntegerArrayList("selectedSplashPositions");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Progress shows while the query runs and is hidden again at the end of populateSplashes.
        progressContainer.setVisibility(View.VISIBLE);

        // Only the _id column is fetched, since each Splash loads its own data from that id; rows
        // come newest first by date_created.
        CursorLoader cursorLoader = new CursorLoader(
                getActivity(),
                SplashDataProvider.SPLASH_CONTENT_URI,
                new String[] {
                        "_id"
                },
                null, null, "date_created DESC");

        return cursorLoader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        optionsMenu = menu;
        inflateMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Opts the fragment into the options menu so onCreateOptionsMenu is called.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_splash_gallery, container, false);

        progressContainer = view.findViewById(R.id.splash_gallery_progress_container);

        recyclerView = (RecyclerView) view.findViewById(R.id.splash_gallery_recycler_view);
        int thumbnailWidth = LayoutUtils.dpToPx(getActivity(), 150.0f);
        // The column count is how many 150 dp thumbnails fit across the screen, with at least one.
        // Example: if dpToPx gives 450 pixels, a 1080-pixel-wide screen gets 1080 / 450 = 2
        // columns by integer division.
        layoutManager = new GridLayoutManager(getActivity(), Math.max(1, getResources().getDisplayMetrics().widthPixels / thumbnailWidth), GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SplashGalleryAdapter(getActivity(), this);
        // Applies the restored masking flag to the new adapter.
        adapter.setObscureNames(obscureNames);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        populateSplashes(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        adapter.setSplashes(new ArrayList<>());
        adapter.setSelectedSplashes(new ArrayList<Splash>());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_obscure_names:
                adapter.toggleObscureNames();
                // Keeps the fragment's copy in step with the adapter; this case then falls through
                // to the superclass call.
                obscureNames = adapter.isObscureNames();
                break;
            case R.id.action_compare_splashes:
                adapter.compareSelectedSplashes();
                return true;
            case R.id.action_select_splashes:
                adapter.enterSelectionMode();
                this.refreshMenu();
                return true;
            case R.id.action_add_splash:
                ((MainActivity)getActivity()).showAddSplashFragment();
                return true;
            case R.id.action_logout:
                ((MainActivity)getActivity()).showLogin(true);
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("obscureNames", adapter.isObscureNames());
        // getSelectedSplashPositions returns cursor row positions, which populateSplashes matches.
        outState.putIntegerArrayList("selectedSplashPositions", adapter.getSelectedSplashPositions());
        super.onSaveInstanceState(outState);
    }
}
