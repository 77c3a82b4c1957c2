/*
 * Drives MainActivity under Robolectric the way the launcher, a share link, a search or the camera
 * would start it, then checks which fragment it shows, what reaches the splash store and how back
 * behaves. link() builds a share link by encrypting one fixed splash path with a product's shared
 * AES key, and stored() counts rows through the content provider, so an import shows up as one
 * more row. click() runs a click and then drains the main looper, so fragment changes and other
 * posted work land before the next assertion. AppDriver starts the activity and waits for its
 * fragments.
 */
package com.melvelia.splash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.melvelia.splash.model.Lookup;
import com.melvelia.splash.model.Splash;
import com.melvelia.splash.model.SplashDataProvider;

import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** The app shell: start-up, welcome pages, deep links, QR import and back, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Plain splash path that link() encrypts; the viewer tests expect its two name segments to
     * come back joined by a space.
     */
    static final String PATH = "/v/1/l/euo/010050090020030040060070040060080020/n/Ann/n/Lee/g/1/age/34/lc/en_GB/cc/GB";
    /**
     * Same action and category the home screen sends, so MainActivity takes its normal start-up
     * path and not the link path.
     */
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    /**
     * Application context used for key lookup, provider queries and preferences; Robolectric gives
     * each test a fresh application.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    /** A share link (as SplashUri.toUrl() writes it) of a splash that is not stored. */
    String link(String host) {
        // Reads the AES key stored for the product; a link built with one product's key is only
        // good for that product.
        String key = ProductParser.findProduct(ctx, "Splash-O-Matic").get("shared_aes_key");
        // encryptAes yields two segments, the IV and then the encrypted text, so the link path is
        // host, IV, text and a trailing slash.
        return "https://" + host + "/" + SplashUriParser.encryptAes(PATH, key) + "/";
    }

    int stored() {
        // Only _id is asked for because only the row count matters; the cursor is closed here so
        // repeated calls leave nothing open.
        Cursor c = ctx.getContentResolver().query(SplashDataProvider.SPLASH_CONTENT_URI, new String[]{"_id"}, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static Intent view(String link) {
        // Same shape as the intent a browser or another app sends when a link is opened.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    static void click(Activity a, int id) {
        // performClick returns true only when a click listener ran, so a view with no handler
        // fails here rather than later.
        assertTrue(a.findViewById(id).performClick());
        // Idling runs whatever the listener posted, such as fragment transactions, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean visible(Activity a, int id) {
        // Checks the view's own flag only: a VISIBLE view inside a hidden parent still counts,
        // unlike isShown().
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String viewerName(MainActivity a) {
        // The viewer is reached after start-up or an import has finished, so the name is read only
        // once that fragment is shown.
        AppDriver.idleUntil(() -> AppDriver.shown(a) instanceof SplashViewerFragment);
        return ((TextView) a.findViewById(R.id.splash_viewer_name)).getText().toString();
    }

    /** Welcome page 1 with its import card open, as a new user reaches it. */
    static MainActivity importCard() {
        MainActivity a = AppDriver.start();
        // Fails at once if start-up lands anywhere but the welcome page, as it would when splashes
        // are already stored.
        assertTrue(AppDriver.started(a) instanceof WelcomeFragment);
        click(a, R.id.get_started_button);
        // Answering yes is what swaps the question card for the import card.
        click(a, R.id.have_splash_question_yes);
        return a;
    }

    @Test
    public void freshStartShowsLoadingThenWelcomePagesAndCards() {
        // create() alone stops before onStart, so the loading fragment can be seen before start-up
        // completes.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, LAUNCHER).create();
        MainActivity a = c.get();
        assertTrue(AppDriver.shown(a) instanceof LoadingFragment);
        // The remaining lifecycle steps are what move the activity on from loading to the welcome
        // page.
        c.start().postCreate(null).resume().visible();
        assertTrue(AppDriver.started(a) instanceof WelcomeFragment);

        // the demo splash morphs from the first frame drawn (frames run on the clock from here)
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, frames advance only with the looper clock: 20 steps of
        // 100 ms give the demo two seconds of animation.
        EditableSplashView demo = (EditableSplashView) a.findViewById(R.id.welcome_splash);
        // Scores are captured as text before any frame so that a later change to them can be
        // detected.
        String before = Splash.getScoresByType(demo.splashes.get(0), Lookup.Code.EUO).get(Lookup.ScoreType.ASPECT.ordinal()).toString();
        // A small off-screen bitmap is enough, as only the fact of drawing matters here.
        demo.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Eight morphs must have run in those two seconds; changing the step size or count changes
        // how many can complete.
        assertEquals(8, demo.getAspectMorphAnimationCount());
        assertNotEquals(before, Splash.getScoresByType(demo.splashes.get(0), Lookup.Code.EUO).get(Lookup.ScoreType.ASPECT.ordinal()).toString());

        click(a, R.id.get_started_button);
        // Get started shows the question card but not yet the import card.
        assertTrue(visible(a, R.id.have_splash_card) && !visible(a, R.id.import_splash_card));
        click(a, R.id.have_splash_question_no);
        // No leads to the third welcome page; isShown below also requires every parent to be
        // visible.
        assertTrue(AppDriver.shown(a) instanceof WelcomePage3Fragment);
        assertTrue(a.findViewById(R.id.speed_reading_name).isShown());

        a.onBackPressed();
        // Runs the back stack pop now instead of waiting for the looper, so the next assertion
        // sees the welcome page.
        a.getFragmentManager().executePendingTransactions();
        assertTrue(AppDriver.shown(a) instanceof WelcomeFragment);
        click(a, R.id.get_started_button);
        click(a, R.id.have_splash_question_yes);
        assertTrue(visible(a, R.id.import_splash_card) && !visible(a, R.id.have_splash_card));
    }

    @Test
    public void storedSplashesShowOldestInViewerOrGalleryWhenLoggedIn() {
        // One splash is saved with the current creation time and then one with an older date, so
        // insertion order and age disagree.
        AppDriver.store(ctx, "Newer", "Splash-O-Matic");
        Splash oldest = Splash.createDefault(ctx, -1);
        oldest.getLearner().setNames("Oldest");
        oldest.setDateCreated("2020-01-01 00:00:00.000+0000");
        Splash.save(oldest, ctx, "Splash-O-Matic", true);
        // The viewer must show the one with the older creation date, not the first row inserted.
        assertEquals("Oldest", viewerName(AppDriver.start()));

        // Login state is kept in the private preferences file named MainActivity under an email
        // key and a time key.
        SharedPreferences prefs = ctx.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis(), day = 86400000L;
        // A login made a day ago with an email set counts, so start-up goes to the gallery instead
        // of the viewer.
        prefs.edit().putString("PREF_LOGIN_EMAIL", "p@example.org").putLong("PREF_LOGIN_TIME", now - day).commit();
        MainActivity a = AppDriver.start();
        assertTrue(AppDriver.started(a) instanceof SplashGalleryFragment);

        // the login gate: a week at most, never from the future, and both values needed
        long[] refused = {now - 8 * day, now + day};
        // Eight days old and one day ahead are both refused; isLoggedIn is checked on the same
        // activity, so it reads the preferences again on each call.
        for (long time : refused) {
            prefs.edit().putLong("PREF_LOGIN_TIME", time).commit();
            assertFalse(a.isLoggedIn());
        }
        // With a valid time but no email, the login is refused.
        prefs.edit().putLong("PREF_LOGIN_TIME", now - day).remove("PREF_LOGIN_EMAIL").commit();
        assertFalse(a.isLoggedIn());
        // With the email back but no time, the login is refused too.
        prefs.edit().putString("PREF_LOGIN_EMAIL", "p@example.org").remove("PREF_LOGIN_TIME").commit();
        assertFalse(a.isLoggedIn());
    }

    @Test
    public void viewLinksFromEveryAcceptedHostImportAndGoHome() {
        PackageManager pm = ctx.getPackageManager();
        // The third link keeps only the web link's path under the splash scheme, dropping the
        // leading slash, so the IV becomes the host and the text the path.
        String[] links = {link("app.example"), link("stage.app.example"), "splash://" + Uri.parse(link("app.example")).getPath().substring(1)};
        for (String l : links) { // the manifest delivers each to MainActivity
            // Resolving against the manifest proves each scheme and host reaches MainActivity
            // before any import runs; the link is the failure message.
            assertEquals(l, MainActivity.class.getName(), pm.resolveActivity(view(l), 0).activityInfo.name);
        }
        // setup() runs the lifecycle through resume with the link as the start intent, so the
        // import happens during start-up.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, view(links[0])).setup();
        assertEquals(1, stored());
        assertEquals("Ann Lee", viewerName(c.get()));

        // newIntent delivers a link to the running activity; each import adds a row even for the
        // same splash, so the count goes 2 and then 3.
        c.newIntent(view(links[1]));
        assertEquals(2, stored());
        // After a second splash is stored, the pager is on screen instead of a single viewer.
        assertTrue(AppDriver.shown(c.get()) instanceof SplashViewPagerFragment);
        c.newIntent(view(links[2]));
        assertEquals(3, stored());
    }

    @Test
    public void invalidViewLinksImportNothing() {
        String good = link("app.example");
        // For a web link the encrypted text is the second path segment, after the IV.
        String obscured = Uri.parse(good).getPathSegments().get(1);
        // Swapping the first character between A and B always changes the text while keeping it
        // within the Base64 alphabet.
        String tampered = good.replace(obscured, (obscured.charAt(0) == 'A' ? "B" : "A") + obscured.substring(1));
        // An unknown host, altered text, a splash link with nothing decodable and a web link with
        // no path at all.
        String[] bad = {good.replace("app.example", "other.example"), tampered, "splash://nothing/here", "https://app.example"};
        // The first bad link is also the start intent, so start-up must fall back to the welcome
        // page.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, view(bad[0])).setup();
        assertTrue(AppDriver.started(c.get()) instanceof WelcomeFragment);
        for (String l : bad) {
            c.newIntent(view(l));
        }
        // None of the four links added a row, and the welcome page is still shown after all of
        // them.
        assertEquals(0, stored());
        assertTrue(AppDriver.shown(c.get()) instanceof WelcomeFragment);
    }

    @Test
    public void qrImportAsksForCameraScansAndImports() {
        MainActivity a = importCard();
        ShadowActivity shadow = shadowOf(a);
        // Without camera permission, the import card first asks the system for it.
        click(a, R.id.spark_onboarding_card_import);
        // Request code 1 is the code the results below are reported with.
        assertEquals(1, shadow.getLastRequestedPermission().requestCode); // the system's permission dialog:
        // Robolectric records the permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal starts nothing: no scanner and no further request.
        assertNull(shadow.getNextStartedActivity());

        click(a, R.id.spark_onboarding_card_import);
        // Asking again and granting this time makes the activity launch the scanner for a result.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // the camera reads the code: the scan activity's result goes back to the welcome page
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, link("app.example")));
        assertEquals(1, stored());
        assertEquals("Ann Lee", viewerName(a));

        // an app recreated while the system asked holds no scanner: the grant starts nothing
        MainActivity again = AppDriver.start();
        // Drops whatever start-up launched, so the null check below sees only what the grant
        // itself starts.
        shadowOf(again).clearNextStartedActivities();
        again.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void scannedCodeThatIsNoSplashLinkShowsScanError() {
        MainActivity a = importCard();
        // Granting up front means the card skips the permission request.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(a, R.id.spark_onboarding_card_import); // granted already: straight to the scan
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        // A web address that is not a share link, returned as if the camera had read it.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "https://example.org/menu"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog title must be the scan error string; nothing is stored and the welcome page
        // stays.
        assertEquals(a.getString(R.string.STATIC_SPLASH_SCAN_ERROR_TITLE), shadowOf(dialog).getTitle().toString());
        assertEquals(0, stored());
        assertTrue(AppDriver.shown(a) instanceof WelcomeFragment);
    }

    @Test
    public void backClosesCardsThenFinishesAppAtRoot() {
        MainActivity a = AppDriver.start();
        // Waits for the welcome page before the first click.
        AppDriver.started(a);
        click(a, R.id.get_started_button);
        click(a, R.id.have_splash_question_no);
        // The half-second idles let the toolbar fade finish, so its alpha reads exactly 0.
        AppDriver.idle(500);
        a.onBackPressed(); // the name form's toolbar hides again on the welcome page
        AppDriver.idle(500);
        assertEquals(0f, a.findViewById(R.id.toolbar_actionbar).getAlpha(), 0f);
        click(a, R.id.get_started_button);
        // With the question card open, back closes it and leaves the activity running.
        a.onBackPressed();
        assertFalse(visible(a, R.id.already_got_a_splash_card_scroll_container));
        assertFalse(a.isFinishing());

        System.setSecurityManager(new SecurityManager() { // JDK 17: stands in for the process end
            // Every other permission check is let through so that only exit is blocked.
            @Override public void checkPermission(Permission p) {}
            // Turns the exit call into an exception carrying its status, so the test can read it.
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // At the root, back ends in System.exit, which the manager above turns into the
            // exception.
            a.onBackPressed();
            fail("the app did not exit");
        } catch (SecurityException e) {
            // The status must be 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so the manager does not outlive this test.
            System.setSecurityManager(null);
        }
        // finish() has run before the exit call, because the activity is already finishing when
        // the exception arrives.
        assertTrue(a.isFinishing());
    }

    @Test
    public void searchIntentIsAccepted() {
        // setPackage keeps the search intent within this app, as the search system delivers it.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Ann").setPackage(ctx.getPackageName());
        assertEquals(MainActivity.class.getName(), ctx.getPackageManager().resolveActivity(search, 0).activityInfo.name);
        MainActivity a = AppDriver.start(search);
        // handleIntent accepts the search, yet with nothing stored the welcome page is still what
        // start-up shows.
        assertTrue(a.handleIntent(search));
        assertTrue(AppDriver.started(a) instanceof WelcomeFragment);
    }
}
