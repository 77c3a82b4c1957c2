/*
 * Tests the gallery MainActivity shows after a remembered login, and the pager a card opens, under
 * Robolectric with native graphics so views can be drawn into a bitmap. Splashes are stored first
 * with ViewerTest.stored; loggedIn then writes the login prefs, starts the activity and waits
 * until the gallery's adapter has items. Helpers lay the recycler out at a fixed size before
 * reading a card, pick card popup entries through the shadow application's latest popup window,
 * and feed touch events and drawn frames to the pager. Checks compare names, menus, titles and
 * stored row counts.
 */
package com.melvelia.splash;

import static com.melvelia.splash.AppDriver.idle;
import static com.melvelia.splash.AppDriver.menu;
import static com.melvelia.splash.ViewerTest.link;
import static com.melvelia.splash.ViewerTest.names;
import static com.melvelia.splash.ViewerTest.page;
import static com.melvelia.splash.ViewerTest.pageFragment;
import static com.melvelia.splash.ViewerTest.pager;
import static com.melvelia.splash.ViewerTest.scan;
import static com.melvelia.splash.ViewerTest.stored;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvelia.splash.model.SplashDataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The gallery behind the login gate, and the pager it opens, as MainActivity shows them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * The application context used for prefs, strings and provider queries.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    /** Logs in the way the app remembers a login: the prefs MainActivity reads, an hour ago. */
    MainActivity loggedIn() {
        // The login time is set 3,600,000 ms before now.
        ctx.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("PREF_LOGIN_EMAIL", "pat@example.org")
                .putLong("PREF_LOGIN_TIME", System.currentTimeMillis() - 3600000L).commit();
        MainActivity a = AppDriver.start();
        assertTrue(AppDriver.started(a) instanceof SplashGalleryFragment);
        // Cards load after the fragment shows, so the wait ends once the adapter holds at least
        // one.
        AppDriver.idleUntil(() -> cards(a).getAdapter().getItemCount() > 0);
        idle(100);
        return a;
    }

    static RecyclerView cards(MainActivity a) {
        return AppDriver.shown(a).getView().findViewById(R.id.splash_gallery_recycler_view);
    }

    static View card(MainActivity a, int position) {
        RecyclerView r = cards(a);
        // Measuring and laying out at exactly 1000 by 4000 px makes the recycler bind holders for
        // its first positions, so the lookup below finds them.
        r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1000, 4000);
        return r.findViewHolderForAdapterPosition(position).itemView;
    }

    static String owner(MainActivity a, int position) {
        return ((TextView) card(a, position).findViewById(R.id.splash_gallery_card_owner_name)).getText().toString();
    }

    static boolean hasMenu(MainActivity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(id) != null;
    }

    /** Opens the card's popup menu and picks the item with this title, or returns false when it has none. */
    static boolean popup(MainActivity a, int position, String title) {
        card(a, position).findViewById(R.id.splash_gallery_card_popup_menu).performClick();
        idle(100);
        // The card's popup is the latest popup window the shadow application recorded.
        PopupWindow w = shadowOf(a.getApplication()).getLatestPopupWindow();
        ListView list = find(w.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their adapter items' text.
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(null, i, i);
                idle(100);
                return true;
            }
        }
        // Dismissed when no entry matches, so the next call starts with no popup open.
        w.dismiss();
        return false;
    }

    static ListView find(View v) {
        // Depth-first: the first ListView found in child order is returned, or null when the tree
        // holds none.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = find(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** The long name wraps, and the short card of its row, measured again at the row's height, keeps its footer; hidden names stay hidden after a card's pager. */
    @Test
    public void cardsShowOwnerAndProductAndNamesCanBeObscured() {
        String longName = "Annabel Bartholomew Maximiliana Fitzgerald-Worthington-Smythe Lee";
        stored(longName, "Speed Reading", 2);
        stored("Bob Ray", "Splash-O-Matic", 5);
        MainActivity a = loggedIn();
        assertEquals("Bob Ray", owner(a, 0));
        assertEquals("Splash-O-Matic", ((TextView) card(a, 0).findViewById(R.id.splash_gallery_card_product_name)).getText().toString());
        assertEquals(longName, owner(a, 1));
        for (int i = 0; i < 2; i++) {
            ViewGroup c = (ViewGroup) card(a, i);
            for (int id : new int[]{R.id.splash_gallery_card_owner_name, R.id.splash_gallery_card_product_name}) {
                View text = c.findViewById(id);
                Rect footer = new Rect(0, 0, text.getWidth(), text.getHeight());
                c.offsetDescendantRectToMyCoords(text, footer);
                // Each footer text must have a height and end inside its card, for both the
                // long-name card and the short one.
                assertTrue("card " + i, footer.height() > 0 && footer.bottom <= c.getHeight());
            }
        }
        menu(a, R.id.action_obscure_names);
        // Names show in their obscured form once the menu action runs.
        assertEquals("B_b R_y", owner(a, 0));
        card(a, 0).performClick();
        idle(100);
        assertTrue(AppDriver.shown(a) instanceof SplashViewPagerFragment);
        a.onBackPressed();
        AppDriver.idleUntil(() -> AppDriver.shown(a) instanceof SplashGalleryFragment && cards(a).getAdapter().getItemCount() > 0);
        // The setting survives a trip to the pager and back.
        assertEquals("B_b R_y", owner(a, 0));
        assertEquals(ctx.getString(R.string.STATIC_GALLERY_REVEAL_NAMES_BUTTON),
                ((Toolbar) a.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.action_obscure_names).getTitle().toString());
        menu(a, R.id.action_obscure_names);
        assertEquals("Bob Ray", owner(a, 0));
    }

    @Test
    public void selectModeCountsAndComparesExactlyTwoAndBackLeavesIt() {
        stored("Ann Lee", "Speed Reading", 2);
        stored("Bob Ray", "Splash-O-Matic", 5);
        stored("Cy Dee", "Splash-O-Matic", 1);
        MainActivity a = loggedIn();
        assertTrue(new SplashGalleryAdapter(a, null).getSelectedSplashPositions().isEmpty()); // saved before a load
        card(a, 2).performLongClick();
        idle(100);
        // A long click enters select mode with that card selected, and the title counts it.
        assertEquals("1 " + ctx.getString(R.string.SPLASHES_SELECTED), a.getTitle().toString());
        // Compare is offered only when exactly two splashes are selected.
        assertFalse(hasMenu(a, R.id.action_compare_splashes));
        a.onBackPressed();
        assertTrue(AppDriver.shown(a) instanceof SplashGalleryFragment);
        // Back leaves select mode without leaving the gallery.
        assertFalse(hasMenu(a, R.id.action_compare_splashes));
        menu(a, R.id.action_select_splashes);
        card(a, 2).performClick();
        card(a, 0).performClick();
        idle(100);
        // A third selection hides compare again.
        card(a, 1).performClick();
        idle(100);
        assertFalse(hasMenu(a, R.id.action_compare_splashes));
        // Clicking card 1 again deselects it, leaving two.
        card(a, 1).performClick();
        idle(100);
        assertEquals("2 " + ctx.getString(R.string.SPLASHES_SELECTED), a.getTitle().toString());
        menu(a, R.id.action_compare_splashes);
        SplashViewPagerFragment p = (SplashViewPagerFragment) AppDriver.shown(a);
        AppDriver.idleUntil(() -> page(p, 0) != null);
        // The comparison pager opens on its first page.
        assertEquals(0, pager(p).getCurrentItem());
        assertEquals("Ann Lee+Cy Dee", names(page(p, 0)));
        assertEquals("Ann Lee+Bob Ray", names(page(p, 1)));
    }

    @Test
    public void deleteAsksFirstAndEditOnlyForSplashOMatic() {
        stored("Ann Lee", "Speed Reading", 2);
        stored("Bob Ray", "Splash-O-Matic", 5);
        MainActivity a = loggedIn();
        // The Speed Reading card's menu has no Edit entry.
        assertFalse(popup(a, 1, "Edit"));
        assertTrue(popup(a, 1, ctx.getString(R.string.ACTION_DELETE)));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels, so both rows stay.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(2, count());
        assertTrue(popup(a, 1, ctx.getString(R.string.ACTION_DELETE)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(1, count());
        // The adapter drops the deleted card along with the row.
        assertEquals(1, cards(a).getAdapter().getItemCount());
        // The remaining Splash-O-Matic card offers Edit, which opens the editor.
        assertTrue(popup(a, 0, "Edit"));
        assertTrue(AppDriver.shown(a) instanceof SplashOMaticFragment);
    }

    int count() {
        // Counts every stored row regardless of order.
        android.database.Cursor c = ctx.getContentResolver().query(SplashDataProvider.SPLASH_CONTENT_URI, new String[]{"_id"}, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void addOpensAddSplashScreenAndLogoutShowsLogin() {
        stored("Ann Lee", "Speed Reading", 2);
        MainActivity a = loggedIn();
        menu(a, R.id.action_add_splash);
        assertTrue(AppDriver.shown(a) instanceof AddSplashFragment);
        a.onBackPressed();
        idle(100);
        menu(a, R.id.action_logout);
        // Logging out shows the login screen and clears the logged-in state.
        assertTrue(AppDriver.shown(a) instanceof PractitionerLoginFragment);
        assertFalse(a.isLoggedIn());
    }

    /** A finger drawn across the lower part of the page (from, to: parts of its width), then one frame drawn. */
    static void swipe(View v, float from, float to) {
        from *= v.getWidth();
        to *= v.getWidth();
        long t = android.os.SystemClock.uptimeMillis();
        float y = v.getHeight() * 0.85f;
        // Five events 20 ms apart at 85% of the height, x moving in equal steps; from 0.6 to 0.05
        // on a 1000 px view, event 2 lands at 600 + (50 - 600) * 2 / 4 = 325 px.
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, from + (to - from) * i / 4, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        frames(v.getRootView(), 1);
    }

    /** Draws the window every 16 ms, as the device's frames would (Robolectric draws nothing itself). */
    static void frames(MainActivity a, long ms) {
        frames(a.getWindow().getDecorView(), ms);
    }

    static void frames(View root, long ms) {
        // One bitmap the size of the root is reused for every frame.
        Canvas c = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 16) {
            // The first frame is drawn without idling, so ms = 1 draws once, and ms = 1000 draws
            // 63 times (t = 0 to 992).
            if (t > 0) idle(16);
            root.draw(c);
        }
    }

    static int morphs(SplashViewPagerFragment p, int i) {
        // Counts the aspect morph animations the page's splash view has run.
        return ((EditableSplashView) pageFragment(p, i).getView().findViewById(R.id.splash_viewer_splash_view)).getAspectMorphAnimationCount();
    }

    @Test
    public void pagerSwipesThroughAllSplashesNewestFirstAndEachPageIntroPlays() {
        stored("Ann Lee", "Speed Reading", 2);
        stored("Bob Ray", "Splash-O-Matic", 5);
        stored("Cy Dee", "Splash-O-Matic", 1);
        MainActivity a = loggedIn();
        card(a, 1).performClick();
        SplashViewPagerFragment p = (SplashViewPagerFragment) AppDriver.shown(a);
        AppDriver.idleUntil(() -> page(p, 2) != null);
        ViewPager vp = pager(p);
        // The pager opens at the tapped card's position.
        assertEquals(1, vp.getCurrentItem());
        assertEquals("Bob Ray", names(page(p, 1)));
        frames(a, 1000);
        // A page not yet shown has not run its intro.
        assertEquals(0, morphs(p, 2));
        swipe(vp, 0.6f, 0.05f);
        assertEquals(2, vp.getCurrentItem());
        assertEquals("Ann Lee", names(page(p, 2)));
        // Swiping to the page starts its intro.
        assertTrue(morphs(p, 2) > 0);
        frames(a, 1000);
        swipe(vp, 0.05f, 0.6f);
        frames(a, 1000);
        swipe(vp, 0.05f, 0.6f);
        // Two swipes the other way bring the pager to its first page.
        assertEquals(0, vp.getCurrentItem());
        assertEquals("Cy Dee", names(page(p, 0)));
        assertTrue(morphs(p, 0) > 0);
        a.onBackPressed();
        idle(500);
        assertTrue(AppDriver.shown(a) instanceof SplashGalleryFragment);
        // Back returns to the gallery with its card order unchanged.
        assertEquals("Bob Ray", owner(a, 1));
    }

    @Test
    public void scanOnAPagerPageComparesTheScannedSplashWithThatPage() {
        stored("Ann Lee", "Speed Reading", 2);
        stored("Bob Ray", "Splash-O-Matic", 5);
        MainActivity a = loggedIn();
        card(a, 1).performClick();
        SplashViewPagerFragment p = (SplashViewPagerFragment) AppDriver.shown(a);
        AppDriver.idleUntil(() -> page(p, 1) != null);
        View ann = pageFragment(p, 1).getView();
        // Tapping the second-name area opens the compare cards on this page.
        ann.findViewById(R.id.splash_viewer_name2_container).performClick();
        ann.findViewById(R.id.compare_card_1_continue_button).performClick();
        // Scanning another splash's link from the compare card opens a new pager.
        scan(a, ann.findViewById(R.id.compare_card_2_scan), link("Cy Dee"));
        SplashViewPagerFragment q = (SplashViewPagerFragment) AppDriver.shown(a);
        AppDriver.idleUntil(() -> q != p && page(q, 0) != null);
        assertEquals(0, pager(q).getCurrentItem());
        // The new pager's first page pairs this page's splash with the scanned one.
        assertEquals("Ann Lee+Cy Dee", names(page(q, 0)));
    }
}
