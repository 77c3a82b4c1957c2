/*
 * Hosts screens as fragments in one content container and drives a toolbar that also serves as the
 * support action bar, with helpers fragments use to restyle it. onCreate forces an RGBA_8888
 * window and starts the bitmap cache. It then inflates the layout, installs the toolbar, passes
 * the launching intent to handleIntent and shows a loading fragment only on a fresh start. Each
 * back-stack change and each resume reruns refreshActionBar, so the up arrow and title follow the
 * stack depth. Toolbar helpers look the toolbar up on every call and do nothing, or return false,
 * when the layout has none.
 */
package com.melvelia.splash;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Taken from this activity's fragment manager by initBitmapCache; getBitmap and hasBitmap pass
     * straight through to it.
     */
    protected BitmapCacheFragment bitmapCache;

    /**
     * Needs setContentView to have run, since the toolbar is found in the inflated layout; without
     * a toolbar no action bar is installed and no back-stack listener is added.
     */
    private void setupToolbar() {
        MainToolbar toolbar = (MainToolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // Let ourselves handle back on toolbar
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // Every push or pop of the back stack reconfigures the action bar, so replaceFragment
            // callers that add to the stack need not refresh it themselves.
            getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    refreshActionBar();
                }
            });
        }
    }

    /**
     * Clears the title and updates the navigation icon first, then picks the mode from the stack
     * depth: with one or more entries the up arrow shows and the title hides; with none the title
     * shows and the arrow hides. The options menu is then rebuilt for the new state.
     */
    private void refreshActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            resetToolbar();
            actionBar.setHomeButtonEnabled(true);
            if (getFragmentManager().getBackStackEntryCount() != 0) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
            }
            supportInvalidateOptionsMenu();
        }
    }

    protected void showFragment(Fragment fragment) {
        try {
            // Not added to the back stack, so back from this fragment pops whatever entries remain
            // or leaves the activity.
            getFragmentManager().beginTransaction().replace(R.id.main_content_container, fragment).commit();
            // Runs the replace at once so refreshActionBar below reads the updated stack count.
            getFragmentManager().executePendingTransactions();
            refreshActionBar();
            setNavigationVisible(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void showFragmentInStack(Fragment fragment, String tag) {
        replaceFragment(fragment, tag, true);
    }

    /**
     * Unlike showFragment this neither refreshes the action bar nor hides the toolbar; when
     * addToback is true the back-stack listener does the refresh, and the tag only names the stack
     * entry.
     */
    protected void replaceFragment(Fragment fragment, String tag, boolean addToback) {
        try {
            FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(R.id.main_content_container, fragment);
            if (addToback)
                transaction.addToBackStack(tag);
            transaction.commit();
            getFragmentManager().executePendingTransactions();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void showInitialFragment(Bundle savedState) {
        // A non-null state means the activity is being recreated, so no loading fragment is shown.
        if (savedState == null) {
            showFragment(LoadingFragment.newInstance());
        }
    }

    public boolean setNavigationVisible(boolean isVisible) {
        MainToolbar toolbar = (MainToolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            return toolbar.setVisibleAnimated(isVisible);
        } else {
            return false;
        }
    }

    public boolean setMenuVisible(boolean isVisible) {
        MainToolbar toolbar = (MainToolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            return toolbar.fadeBackground(isVisible);
        } else {
            return false;
        }
    }

    public Bitmap getBitmap(int id) {
        return bitmapCache.getBitmap(id);
    }

    /**
     * Hook for subclasses, called with the launching intent from onCreate and with each later
     * intent from onNewIntent; the base ignores the intent and reports false.
     */
    protected boolean handleIntent(Intent intent) {
        return false;
    }

    /**
     * Returns true only on API 19 or later with a toolbar present. A translucent status bar lets
     * content draw beneath it, so the toolbar is padded down by the platform status_bar_height,
     * for example 24 px of top padding when that dimension is 24 px; turning it off removes the
     * padding.
     */
    public boolean setTranslucentStatusBar(boolean translucent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MainToolbar toolbar = (MainToolbar) findViewById(R.id.toolbar_actionbar);
            if (toolbar != null) {
                if (translucent) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    int result = 0;
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    // getIdentifier returns 0 when no such resource exists, leaving the padding at
                    // 0.
                    if (resourceId > 0) {
                        result = getResources().getDimensionPixelSize(resourceId);
                    }
                    toolbar.setPadding(0, result, 0, 0);
                } else {
                    toolbar.setPadding(0, 0, 0, 0);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
                return true;
            }
        }
        return false;
    }

    public boolean hasBitmap(int id) {
        return bitmapCache.hasBitmap(id);
    }

    public void setNavigationIconRes(int res) {
        MainToolbar toolbar = (MainToolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(res);
        }
    }

    public boolean setToolbarAlpha(int alpha) {
        MainToolbar toolbar = (MainToolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            return toolbar.setBackgroundAlpha(alpha);
        } else {
            return false;
        }
    }

    public boolean setToolbarColor(int color) {
        MainToolbar toolbar = (MainToolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            return toolbar.tintBackground(color);
        } else {
            return false;
        }
    }

    protected void initBitmapCache() {
        bitmapCache = BitmapCacheFragment.getInstance(getFragmentManager());
        bitmapCache.startLoading(this);
    }

    /**
     * With back-stack entries the theme's up indicator from the drawer toggle delegate is used,
     * and if either is missing the current icon is left as is; with an empty stack the icon is set
     * to null, removing it.
     */
    public void updateNavigationIcon() {
        MainToolbar toolbar = (MainToolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            Drawable drawable = null;
            if (getFragmentManager().getBackStackEntryCount() != 0) {
                ActionBarDrawerToggle.Delegate indicator = getDrawerToggleDelegate();
                if (indicator == null) {
                    return;
                }
                drawable = indicator.getThemeUpIndicator();
                if (drawable == null) {
                    return;
                }
            }
            toolbar.setNavigationIcon(drawable);
        }
    }

    /**
     * Screen y of the toolbar's lower edge: its top on screen plus its height, so a toolbar at y
     * 24 that is 56 px high gives 80.
     */
    public int getToolbarBottom() {
        MainToolbar toolbar = (MainToolbar) findViewById(R.id.toolbar_actionbar);
        int loc[] = {0, 0};
        toolbar.getLocationOnScreen(loc);
        loc[1] += toolbar.getHeight();
        return loc[1];
    }

    public void clearTitle() {
        setTitle("");
    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragMan = getFragmentManager();
        Fragment fragment = fragMan.findFragmentById(R.id.main_content_container);
        // A Validatable fragment that reports valid consumes the press and nothing happens; any
        // other fragment, or none, lets back pop the stack or leave.
        if (!(fragment instanceof Validatable) || !((Validatable) fragment).isValid()) {
            if (fragMan.getBackStackEntryCount() != 0) {
                getFragmentManager().popBackStack();
            } else {
                super.onBackPressed();
                // After the activity finishes through super, the whole process is terminated.
                System.exit(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // drop saved fragment state so fragments are not restored
        if (savedInstanceState != null)
            savedInstanceState.remove("android:support:fragments");

        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copies the current attributes so only the pixel format changes.
        params.copyFrom(getWindow().getAttributes());
        params.format = PixelFormat.RGBA_8888;

        getWindow().setAttributes(params);

        // bitmapCache must be set before any fragment calls getBitmap or hasBitmap, which do not
        // check it for null.
        initBitmapCache();
        setContentView(R.layout.activity_main);

        setupToolbar();

        // A link in the starting intent is imported before the first screen reads the database.
        handleIntent(getIntent());

        showInitialFragment(savedInstanceState);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshActionBar();
    }

    public void resetToolbar() {
        updateNavigationIcon();
        clearTitle();
    }

    /**
     * Restores the toolbar's default look: primary colour, no status-bar padding, background fade
     * off and toolbar shown; system UI flags are reset only above API 19, not on 19 itself.
     */
    public void applyDefaultStyle() {
        resetToolbar();
        setToolbarColor(getResources().getColor(R.color.splash_primary_color));
        setTranslucentStatusBar(false);
        setMenuVisible(false);
        setNavigationVisible(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public void hideKeyboard() {
        Log.i(TAG, "ensuring keyboard is hidden");
        final View v = getCurrentFocus();
        // The keyboard is hidden through the focused view's window token; with no focused view or
        // no token nothing happens.
        if (v != null) {
            IBinder token = v.getWindowToken();
            if (token != null) {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (keyboard != null) {
                    keyboard.hideSoftInputFromWindow(token, 0);
                }
            }
        }
    }

    public SharedPreferences getPrefs() {
        // Activity-level preferences, kept in a file named after the running activity class, so
        // each subclass gets its own.
        return this.getPreferences(Context.MODE_PRIVATE);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Also writes the title to the toolbar directly, so clearTitle empties both.
        super.setTitle(title);
        MainToolbar toolbar = (MainToolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public SharedPreferences.Editor getPrefsEditor() {
        // Each call returns a fresh editor whose changes land only when the caller applies or
        // commits it.
        return getPrefs().edit();
    }
}
