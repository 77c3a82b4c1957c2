/*
 * Drives MainActivity through AppDriver from splashes written to the store beforehand, with no one
 * logged in, and checks what the user would see. It covers the viewer's texts and toolbar fade,
 * persona buttons and cards, the aspect navigator opened by a tap, comparisons with a stored or
 * scanned splash in a pager, and sharing with its QR screen. Helpers save splashes directly, look
 * up strings by computed resource names with first names filled in, and turn angles into taps and
 * drags on real views. They also answer camera scans as the capture activity would and read the
 * pager's built pages. Asynchronous loading and animations are waited out with idle or idleUntil
 * before state is read.
 */
package com.melvelia.splash;

import static com.melvelia.splash.AppDriver.idle;
import static com.melvelia.splash.AppDriver.touch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.melvelia.splash.model.Lookup;
import com.melvelia.splash.model.Score;
import com.melvelia.splash.model.Scorecard;
import com.melvelia.splash.model.Splash;
import com.melvelia.splash.model.SplashUri;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The viewer, compare, share and QR screen, navigator, as MainActivity shows them (not logged in). */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * Static, because the static helpers stored and link build splashes outside any test instance.
     */
    static Context ctx() { return RuntimeEnvironment.getApplication(); }
    final Context ctx = ctx();

    /** Stores a splash whose every aspect is 40 but `top` (80), with the EUO persona and the given extra ones. */
    static Splash stored(String name, String product, int top, String... personas) {
        // Extra personas are keyed by the given codes, each given scores from generateScores(40),
        // and tied back to this splash before it is added.
        Splash s = Splash.createDefault(ctx(), 40);
        s.getLearner().setNames(name);
        for (String code : personas) {
            Scorecard p = new Scorecard();
            p.setKey(code);
            p.generateScores(40);
            p.setProject(s);
            s.addPersona(p);
        }
        // Runs over every persona, the EUO one included, so the `top` aspect reads 80 whichever
        // persona the screen shows.
        for (Scorecard p : s.getPersonas()) {
            for (Score score : p.getScores()) {
                if (score.getKeyType() == Lookup.ScoreType.ASPECT.ordinal() && score.getKey() == top) score.setValue(80);
            }
        }
        // The product string passed here decides what the viewer later shows; a "Speed Reading"
        // splash gets the low-fidelity introduction suffix.
        Splash.save(s, ctx(), product, true);
        return s;
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    String res(String name, String first1) {
        // Names such as SELF_INTRODUCTION_2_H_M are built per case, so the id is resolved by name
        // at run time. An unknown name gives id 0, and getString then throws. Only {{FIRST1}} is
        // filled here; callers replace {{FIRST2}} themselves.
        return ctx.getString(ctx.getResources().getIdentifier(name, "string", ctx.getPackageName())).replace("{{FIRST1}}", first1);
    }

    @Test
    public void viewerShowsNameIntroAndTipAndFadesToolbarInOnScroll() {
        stored("Ann Lee", "Splash-O-Matic", 2);
        MainActivity a = AppDriver.start();
        SplashViewerFragment v = (SplashViewerFragment) AppDriver.started(a);
        assertEquals("Ann Lee", text(v, R.id.splash_viewer_name));
        assertEquals(res("SELF_INTRODUCTION_2_H_M", "Ann"), text(v, R.id.splash_viewer_introduction));
        assertEquals(res("TIP_4", "Ann"), text(v, R.id.splash_viewer_tap_aspect_tip));
        Drawable bar = a.findViewById(R.id.toolbar_actionbar).getBackground();
        // At the top of the scroll the toolbar background is fully transparent. A 100 px scroll
        // leaves it part-way, and scrolling well past the content makes it opaque.
        assertEquals(0, bar.getAlpha());
        v.getView().findViewById(R.id.splash_viewer_scrollview).scrollTo(0, 100);
        int part = bar.getAlpha();
        assertTrue(part > 0 && part < 255);
        v.getView().findViewById(R.id.splash_viewer_scrollview).scrollTo(0, 5000);
        assertEquals(255, bar.getAlpha());
    }

    @Test
    public void personaButtonsRewriteTextsOrOpenLowFidelityCardAndBackClosesIt() {
        stored("Ann Lee", "Splash-O-Matic", 2, "e");
        MainActivity a = AppDriver.start();
        SplashViewerFragment v = (SplashViewerFragment) AppDriver.started(a);
        EditableSplashView sv = v.getView().findViewById(R.id.splash_viewer_splash_view);
        // Frames are run until the intro morph ends, so the morph seen after the persona click is
        // a new one.
        GalleryTest.frames(a, 1500);    // the intro morph runs and ends
        assertEquals(0, sv.getAspectMorphAnimationCount());
        v.getView().findViewById(R.id.action_persona_e).performClick();
        GalleryTest.frames(a, 1);
        assertTrue(sv.getAspectMorphAnimationCount() > 0);
        assertEquals(Lookup.Code.E, a.getPersona());
        assertEquals(ctx.getString(R.string.PERSONA_E), text(v, R.id.splash_viewer_introduction_persona));
        assertEquals(res("SELF_INTRODUCTION_2_H_M_E", "Ann"), text(v, R.id.splash_viewer_introduction));
        assertTrue(text(v, R.id.splash_viewer_splash_caption).endsWith(res("PERSONA_E_DESCRIPTION", "Ann")));
        View cards = v.getView().findViewById(R.id.splash_viewer_card_scroll_container);
        assertEquals(View.GONE, cards.getVisibility());
        // The U persona opens the low-fidelity card instead of switching persona, so the persona
        // stays E.
        v.getView().findViewById(R.id.action_persona_u).performClick();
        assertEquals(View.VISIBLE, cards.getVisibility());
        assertEquals(View.VISIBLE, v.getView().findViewById(R.id.low_fidelity_card_view).getVisibility());
        assertEquals(Lookup.Code.E, a.getPersona());
        // Back closes the open card first and leaves the viewer showing.
        a.onBackPressed();
        assertEquals(View.GONE, cards.getVisibility());
        assertSame(v, AppDriver.shown(a));
    }

    /** A tap on the splash `r` px from its centre at the given angle (0 up, clockwise). */
    static void tap(View v, double degrees, float r) {
        // Angles run clockwise from straight up about the view's centre; 90° at 40 px is 40 px
        // right of centre, which is aspect 2's direction.
        float x = v.getWidth() / 2f + r * (float) Math.sin(Math.toRadians(degrees));
        float y = v.getHeight() / 2f - r * (float) Math.cos(Math.toRadians(degrees));
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** A drag on the navigator, about its bottom-left corner: from (deg0, r0) to (deg1, r1). */
    static void drag(View v, double deg0, float r0, double deg1, float r1) {
        float h = v.getHeight();
        // Same polar scheme as the navigator helpers in the splash view tests, but with the view's
        // real height, and sent through AppDriver.touch to the on-screen view.
        touch(v, MotionEvent.ACTION_DOWN, r0 * (float) Math.sin(Math.toRadians(deg0)), h - r0 * (float) Math.cos(Math.toRadians(deg0)));
        touch(v, MotionEvent.ACTION_MOVE, r1 * (float) Math.sin(Math.toRadians(deg1)), h - r1 * (float) Math.cos(Math.toRadians(deg1)));
        touch(v, MotionEvent.ACTION_UP, r1 * (float) Math.sin(Math.toRadians(deg1)), h - r1 * (float) Math.cos(Math.toRadians(deg1)));
        idle(2500);
    }

    @Test
    public void tapOpensNavigatorAtTappedAspectWhereGesturesTipsAspectCardAndBackWork() {
        stored("Ann Lee", "Splash-O-Matic", 2);
        MainActivity a = AppDriver.start();
        SplashViewerFragment v = (SplashViewerFragment) AppDriver.started(a);
        // Aspect 2 is the stored `top`, so the navigator title reads 80 %.
        tap(v.getView().findViewById(R.id.splash_viewer_splash_view), 90, 40);
        AspectNavigatorFragment n = (AspectNavigatorFragment) AppDriver.shown(a);
        idle(3000);
        assertEquals("80% " + ctx.getString(R.string.ASPECT_2), a.getTitle().toString());
        assertEquals(res("SELF_TAP_2_H", "Ann"), text(n, R.id.splash_navigator_aspect_description));
        View sv = n.getView().findViewById(R.id.splash_navigator_splash_view);
        View tips = n.getView().findViewById(R.id.splash_navigator_tooltip_layout);
        assertEquals(1f, tips.getAlpha(), 0.01);
        // Turning from 10° to 50° moves back one, to aspect 1, which is at 40 %.
        drag(sv, 10, 100, 50, 100);     // turn back: the previous aspect
        assertEquals("40% " + ctx.getString(R.string.ASPECT_1), a.getTitle().toString());
        assertEquals(res("SELF_TAP_1_M", "Ann"), text(n, R.id.splash_navigator_aspect_description));
        drag(sv, 50, 100, 10, 100);     // turn on: the next aspect
        assertEquals("80% " + ctx.getString(R.string.ASPECT_2), a.getTitle().toString());
        assertEquals(ctx.getString(R.string.STATIC_EXPLAIN_OPPOSITE_ASPECT), text(n, R.id.splash_navigator_tooltip));
        // An outward drag at 45° from 50 to 150 px jumps from aspect 2 to aspect 6. That jump ends
        // onboarding, which fades the tips and records the preference.
        drag(sv, 45, 50, 45, 150);      // outwards: the opposite aspect, which ends the tips
        assertEquals("40% " + ctx.getString(R.string.ASPECT_6), a.getTitle().toString());
        assertEquals(0f, tips.getAlpha(), 0.01);
        assertTrue(a.getPrefs().getBoolean("PREF_ONBOARDED_NAVIGATOR", false));
        // A 10° turn is under the switching threshold, so the title stays on aspect 6.
        drag(sv, 10, 100, 20, 100);     // a small turn springs back
        assertEquals("40% " + ctx.getString(R.string.ASPECT_6), a.getTitle().toString());

        n.getView().findViewById(R.id.splash_navigator_read_more).performClick();
        View card = n.getView().findViewById(R.id.aspect_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(ctx.getString(R.string.ASPECT_6), text(n, R.id.aspect_card_title));
        assertEquals(ctx.getString(R.string.ASPECT_6_DESCRIPTION), text(n, R.id.aspect_card_description));
        // The first back closes the aspect card and the navigator stays shown; the second leaves
        // the navigator, and the viewer returns after its animation.
        a.onBackPressed();
        assertEquals(View.GONE, card.getVisibility());
        assertSame(n, AppDriver.shown(a));
        a.onBackPressed();
        idle(1000);
        assertSame(v, AppDriver.shown(a));
    }

    /** A share link of a splash that is not stored. */
    static String link(String name) {
        // The splash is never saved, so the only way it reaches the app is through the link it
        // produces.
        ArrayList<Splash> l = new ArrayList<>();
        l.add(Splash.createDefault(ctx(), 40));
        l.get(0).getLearner().setNames(name);
        return SplashUri.build(l, ctx(), "Splash-O-Matic").toUrl();
    }

    /** Presses the button that starts a scan (camera granted) and answers as the scan activity would. */
    static void scan(MainActivity a, View button, String contents) {
        // Camera permission is granted beforehand, so the click starts the capture activity for a
        // result straight away. The fake result then carries the contents as SCAN_RESULT.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        button.performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    static SplashViewerFragment pageFragment(SplashViewPagerFragment p, int i) {
        // The adapter hands back null for a page it has not built yet; page() checks for this.
        return (SplashViewerFragment) ((SplashPagerAdapter) pager(p).getAdapter()).getFragment(i);
    }

    static ViewPager pager(SplashViewPagerFragment p) {
        return p.getView().findViewById(R.id.splash_pager);
    }

    /** The splashes the pager's page i shows, or null before it is built. */
    static ArrayList<Splash> page(SplashViewPagerFragment p, int i) {
        return pageFragment(p, i) == null ? null : pageFragment(p, i).getSplashes();
    }

    static String names(ArrayList<Splash> l) {
        StringBuilder b = new StringBuilder();
        // Learners' joined names separated by "+", in the splash list's order.
        for (Splash s : l) b.append(b.length() > 0 ? "+" : "").append(s.getLearner().joinNames());
        return b.toString();
    }

    @Test
    public void compareWithExistingSplashOpensPagerComparingTheTwo() {
        stored("Ann Lee", "Splash-O-Matic", 2);
        stored("Bob Ray", "Splash-O-Matic", 5);
        MainActivity a = AppDriver.start();
        SplashViewerFragment v = (SplashViewerFragment) AppDriver.started(a);
        // Opening the comparison takes two cards: the name2 container shows the first, and its
        // continue button the second.
        v.getView().findViewById(R.id.splash_viewer_name2_container).performClick();
        assertEquals(View.VISIBLE, v.getView().findViewById(R.id.compare_card_view_1).getVisibility());
        v.getView().findViewById(R.id.compare_card_1_continue_button).performClick();
        assertEquals(View.VISIBLE, v.getView().findViewById(R.id.compare_card_view_2).getVisibility());
        Spinner spinner = v.getView().findViewById(R.id.existing_splash_spinner);
        // The spinner fills in the background, so this waits for its adapter to report two entries
        // before reading an item.
        AppDriver.idleUntil(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
        View item = spinner.getAdapter().getView(0, null, spinner);
        assertEquals("Bob Ray", ((TextView) item.findViewById(android.R.id.text1)).getText().toString());
        spinner.setSelection(0);
        v.getView().findViewById(R.id.compare_card_2_continue_button).performClick();
        SplashViewPagerFragment p = (SplashViewPagerFragment) AppDriver.shown(a);
        AppDriver.idleUntil(() -> page(p, 1) != null);
        assertEquals(0, pager(p).getCurrentItem());
        assertEquals("Ann Lee+Bob Ray", names(page(p, 0)));
        // The pager's second page pairs the root learner with herself, while the first page holds
        // the chosen comparison.
        assertEquals("Ann Lee+Ann Lee", names(page(p, 1)));
        Fragment p0 = pageFragment(p, 0);
        assertEquals("Bob Ray", text(p0, R.id.splash_viewer_name2));
        assertEquals(res("TIP_5", "Ann").replace("{{FIRST2}}", "Bob"), text(p0, R.id.splash_viewer_tap_aspect_tip));
        assertEquals(res("COMPARE_INTRODUCTION_1_M_M_M_H", "Ann").replace("{{FIRST2}}", "Bob"), text(p0, R.id.splash_viewer_introduction));
        idle(100);
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar_actionbar)).getMenu();
        assertNull(menu.findItem(R.id.action_share_splash_menu_button));   // only one splash is ever shared
        assertNull(menu.findItem(R.id.action_splash_gallery));
        // the navigator of a comparison describes both at the tapped aspect
        tap(p0.getView().findViewById(R.id.splash_viewer_splash_view), 90, 40);
        AspectNavigatorFragment n = (AspectNavigatorFragment) AppDriver.shown(a);
        idle(3000);
        assertEquals("80% " + ctx.getString(R.string.ASPECT_2), a.getTitle().toString());
        assertEquals(res("COMPARE_TAP_2_H_M", "Ann").replace("{{FIRST2}}", "Bob"), text(n, R.id.splash_navigator_aspect_description));
    }

    @Test
    public void scannedSplashOpensComparisonAndUpgradeScanBecomesTheRoot() {
        stored("Ann Lee", "Speed Reading", 2);
        MainActivity a = AppDriver.start();
        SplashViewerFragment v = (SplashViewerFragment) AppDriver.started(a);
        // A "Speed Reading" product appends the low-fidelity intro sentence to the usual
        // introduction.
        assertEquals(res("SELF_INTRODUCTION_2_H_M", "Ann") + " " + ctx.getString(R.string.STATIC_LOW_FIDELITY_SPLASH_INTRO), text(v, R.id.splash_viewer_introduction));
        v.getView().findViewById(R.id.splash_viewer_name2_container).performClick();
        v.getView().findViewById(R.id.compare_card_1_continue_button).performClick();
        // A URL that is not a splash link gives an error dialog and leaves the viewer in place.
        scan(a, v.getView().findViewById(R.id.compare_card_2_scan), "https://example.org/not-a-splash");
        assertEquals(ctx.getString(R.string.STATIC_SPLASH_SCAN_ERROR_TITLE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertSame(v, AppDriver.shown(a));
        scan(a, v.getView().findViewById(R.id.compare_card_2_scan), link("Cy Dee"));
        SplashViewPagerFragment p = (SplashViewPagerFragment) AppDriver.shown(a);
        AppDriver.idleUntil(() -> page(p, 1) != null);
        assertEquals("Ann Lee+Cy Dee", names(page(p, 0)));
        assertEquals("Ann Lee+Ann Lee", names(page(p, 1)));

        // back closes an open card on the page first, then leaves the pager
        Fragment p0 = pageFragment(p, 0);
        // On a pager page, the U persona opens the card container just as it does in the single
        // viewer.
        p0.getView().findViewById(R.id.action_persona_u).performClick();
        View cards = p0.getView().findViewById(R.id.splash_viewer_card_scroll_container);
        assertEquals(View.VISIBLE, cards.getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, cards.getVisibility());
        assertSame(p, AppDriver.shown(a));
        a.onBackPressed();
        idle(500);
        SplashViewerFragment root = (SplashViewerFragment) AppDriver.shown(a);
        root.getView().findViewById(R.id.action_persona_e).performClick();
        assertEquals(View.VISIBLE, root.getView().findViewById(R.id.low_fidelity_card_view).getVisibility());
        // A splash scanned from the upgrade button replaces the root viewer with a new viewer for
        // that splash, instead of opening a comparison.
        scan(a, root.getView().findViewById(R.id.low_fidelity_card_ready_to_upgrade_button), link("Di Fox"));
        AppDriver.idleUntil(() -> AppDriver.shown(a) instanceof SplashViewerFragment && AppDriver.shown(a) != root);
        assertEquals("Di Fox", text(AppDriver.shown(a), R.id.splash_viewer_name));
    }

    @Test
    public void shareWarnsThenOffersTheLinkWithThisAppFirstAndItsQrScreenShowsIt() throws Exception {
        Splash ann = stored("Ann Lee", "Splash-O-Matic", 2);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Two fake targets answer a text/plain SEND, so the chooser has installed apps to list
        // after the app's own QR entry.
        for (String pkg : new String[]{"a.mail", "z.chat"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Share";
            shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(send, info);
        }
        MainActivity a = AppDriver.start();
        AppDriver.started(a);
        idle(100);
        ((Toolbar) a.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(R.id.action_share_splash_menu_button, 0);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.STATIC_MAKE_PUBLIC), shadowOf(warning).getMessage().toString());
        // Nothing is started before the warning is confirmed.
        assertNull(shadowOf(a).getNextStartedActivity());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's initial intents put the QR activity first and then a.mail; z.chat is
        // carried in the chooser's main intent.
        Parcelable[] first = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent own = (Intent) first[0];
        assertEquals(ViewAsQRCodeActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("a.mail", ((Intent) first[1]).getPackage());
        assertEquals("z.chat", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        String url = ann.getSplashUri().toUrl();
        assertEquals(url, own.getStringExtra(Intent.EXTRA_TEXT));

        // The QR activity is started with the same intent the chooser would deliver, so it
        // receives the share URL as EXTRA_TEXT.
        ViewAsQRCodeActivity qr = Robolectric.buildActivity(ViewAsQRCodeActivity.class, own).setup().get();
        idle(100);
        ImageView image = qr.findViewById(R.id.qr_code_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The image's pixels are read back and decoded with ZXing; the decoded text has to equal
        // the splash's share URL exactly.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
        assertEquals(url, new QRCodeReader().decode(bits).getText());
        // Done closes the QR screen.
        qr.findViewById(R.id.view_as_qr_code_done).performClick();
        assertTrue(qr.isFinishing());
    }
}
