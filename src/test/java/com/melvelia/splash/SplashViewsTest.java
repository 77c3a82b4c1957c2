/*
 * Builds splash views straight from a running MainActivity, lays them out at fixed pixel sizes,
 * feeds them real MotionEvents and checks the resulting scores, rendered pixels and visible
 * aspect. The helpers make a splash with uniform EUO aspect and colour scores plus chosen
 * overrides, and force a view to an exact size with a SplashCalculator. They also draw a view into
 * a bitmap, optionally saved under target/, and turn navigator gestures given as angle and
 * distance about the bottom-left corner into touch coordinates. Between gestures, AppDriver.idle
 * advances the clock so animations, morphs and spring-backs finish before the next assertion reads
 * state.
 */
package com.melvelia.splash;

import static com.melvelia.splash.AppDriver.idle;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.melvelia.splash.model.Lookup;
import com.melvelia.splash.model.Splash;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The splash views draw, edit, navigate and map touches, driven by real MotionEvents. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashViewsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity from
     * AppDriver.start() and shares it only among its own helpers.
     */
    final MainActivity act = AppDriver.start();

    // ---- helpers ----

    /** A splash whose eight EUO aspects and four colours are all `value`, then the given aspect key/value pairs. */
    Splash splash(int value, int... keyValues) {
        // The value given here is overwritten below for aspects 0 to 7 and colours 0 to 3, so only
        // other score types keep what createDefault sets.
        Splash s = Splash.createDefault(act, 3);
        // The tests later read scores back through this same call and see what the views changed,
        // so writes to this array change the splash itself.
        SparseIntArray a = scores(s, Lookup.ScoreType.ASPECT);
        for (int k = 0; k < 8; k++) a.put(k, value);
        for (int k = 0; k < 4; k++) scores(s, Lookup.ScoreType.COLOUR).put(k, value);
        // Overrides are applied after the uniform fill, so they win: splash(50, 0, 100, 4, 0)
        // leaves aspects 1 to 3 and 5 to 7 at 50, with aspect 0 at 100 and aspect 4 at 0. An odd
        // number of varargs throws on keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) a.put(keyValues[i], keyValues[i + 1]);
        return s;
    }

    static SparseIntArray scores(Splash s, Lookup.ScoreType type) {
        // The per-code list is indexed by the score type's ordinal, so its order has to match
        // Lookup.ScoreType.
        return Splash.getScoresByType(s, Lookup.Code.EUO).get(type.ordinal());
    }

    /**
     * The calculator is set before measuring. EXACTLY specs fix the size at w by h whatever the
     * view asks for, and the layout at the origin makes view coordinates equal the raw touch
     * coordinates the tests pass in.
     */
    static <V extends SplashView> V laidOut(V v, int w, int h) {
        v.setSplashCalculator(new SplashCalculator(v.getContext()));
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        return v;
    }

    static MotionEvent ev(int action, double x, double y) {
        // Down and event times are both 0 and meta state is 0; only the action and position matter
        // to the views under test.
        return MotionEvent.obtain(0, 0, action, (float) x, (float) y, 0);
    }

    /**
     * Draws the view's whole laid-out area into a fresh ARGB bitmap. A null file name skips
     * writing; otherwise the PNG goes to target/ relative to the working directory.
     */
    static Bitmap draw(View v, String file) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        if (file != null) {
            try (FileOutputStream o = new FileOutputStream("target/" + file)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        }
        return b;
    }

    /**
     * The centre pixel of a cached drawable is the reference colour that parts of a splash drawn
     * through that bitmap are expected to show.
     */
    int centreColour(int drawable) {
        Bitmap b = act.getBitmap(drawable);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * A throwaway SplashView is used only to map aspect k to its colour resource; the navigator's
     * background is compared against this.
     */
    int aspectColour(int k) {
        return act.getResources().getColor(new SplashView(act).getCategoryColourRes(k));
    }

    /** A navigator of 800x1200 as its screens lay it out, after its entry animation. */
    NavigableSplashView navigator(final ArrayList<Integer> stages) {
        // Onboarding is switched on only when a list is passed, and each stage the view reports is
        // appended to it, so the list records stages in order.
        NavigableSplashView v = new NavigableSplashView(act, null);
        v.addSplash(splash(50));
        if (stages != null) {
            v.setRequiresOnboard(true);
            v.setOnboardingCallback(stages::add);
        }
        laidOut(v, 800, 1200);
        // Waits out the entry animation so zoom, visible aspect and background are settled before
        // a test inspects them.
        idle(3000);
        return v;
    }

    // The navigator's drags are measured about its bottom-left corner: a point at `deg` clockwise
    // from straight up, `d` px away.
    static double px(double deg, double d) { return d * Math.sin(Math.toRadians(deg)); }
    /**
     * y is measured up from the bottom edge of the 1200 px tall navigator, while x needs no offset
     * because the corner is at x = 0. For example, 45° at 300 px gives (212.1, 987.9).
     */
    static double py(double deg, double d) { return 1200 - d * Math.cos(Math.toRadians(deg)); }

    static void press(NavigableSplashView v, double deg, double d) {
        // Only a down event; tests pair it with move and an explicit up to look at the view
        // mid-gesture.
        v.handleTouch(ev(MotionEvent.ACTION_DOWN, px(deg, d), py(deg, d)));
    }

    static void move(NavigableSplashView v, double deg, double d) {
        v.handleTouch(ev(MotionEvent.ACTION_MOVE, px(deg, d), py(deg, d)));
    }

    /**
     * A single move sits between down and up, so the gesture is judged only by its start and end
     * points. The 2.5 s idle lets the rotation or spring-back animation finish.
     */
    static void drag(NavigableSplashView v, double deg0, double d0, double deg1, double d1) {
        press(v, deg0, d0);
        move(v, deg1, d1);
        v.handleTouch(ev(MotionEvent.ACTION_UP, px(deg1, d1), py(deg1, d1)));
        idle(2500);
    }

    // ---- jobs ----

    @Test
    public void splashViewDrawsOneThenTwoSplashesFromTheirScores() throws Exception {
        // AppDriver.started waits for the start-up work, which is what fills the bitmap cache that
        // centreColour reads.
        AppDriver.started(act); // start-up has cached the background and mandala bitmaps
        SplashView v = laidOut(new SplashView(act), 600, 600);
        v.setShowSplashBackground(true);
        v.setShowSplashMandala(true);
        v.setCanvasPaddingFactor(0.15f); // splash radius 300 - 90 = 210 about (300, 300)
        v.setSplashFillColour(0xFF1E88E5);
        // Reference colours for pixels that fall on the mandala only and for those covered by a
        // splash drawn with the background swatch.
        int mandala = centreColour(R.drawable.splash_mandala), background = centreColour(R.drawable.splash_background);

        v.addSplash(splash(50, 0, 100, 4, 0)); // long lobe up (aspect 0), none down (aspect 4)
        Bitmap one = draw(v, null);
        assertEquals(background, one.getPixel(300, 300 - 180)); // a single splash shows the background swatch
        assertEquals(mandala, one.getPixel(300, 300 + 180));
        assertEquals(mandala, one.getPixel(300 - 180, 300)); // aspect 6 at 50 reaches 135 px only

        // This splash's long lobe points down (aspect 4), where the first splash has none. The
        // point 180 px below the centre can therefore only be covered by the second splash.
        v.addSplash(splash(50, 4, 100));
        Bitmap two = draw(v, "splashview.png");
        // One path is kept per added splash.
        assertEquals(2, v.splashPaths.size());
        assertEquals(0xFF1E88E5, two.getPixel(300, 300 - 180)); // the first splash in front, in its fill colour
        assertEquals(background, two.getPixel(300, 300 + 180)); // the second behind it, with the swatch
        assertEquals(mandala, two.getPixel(300 - 180, 300));
    }

    @Test
    public void viewerScreenShowsTheStoredSplashCentredInItsHeader() throws Exception {
        // The splash is stored before a fresh activity starts, so start-up finds it and opens the
        // viewer instead of another first screen.
        AppDriver.store(act, "Ann Lee", "Splash-O-Matic");
        MainActivity a = AppDriver.start();
        assertTrue(AppDriver.started(a) instanceof SplashViewerFragment);
        idle(3000);
        View decor = a.getWindow().getDecorView();
        Bitmap shot = draw(decor, "viewer.png");
        SplashView v = a.findViewById(R.id.splash_viewer_splash_view);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        assertEquals(decor.getWidth(), v.getWidth());
        // The splash centre may differ from exact half width by up to 1 px.
        assertEquals(v.getWidth() / 2f, v.centerX, 1);
        assertEquals(1, v.splashPaths.size());
        // the splash (drawn through the background swatch) covers the centre of the view
        assertEquals(centreColour(R.drawable.splash_background), shot.getPixel(at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2));
    }

    @Test
    public void pressAndDragSetsTheAspectWithTooltipAndReleaseRecomputesColours() {
        // as Splash-O-Matic passes every event: onTouchSplash(event, 0)
        EditableSplashView v = laidOut(new EditableSplashView(act, null), 800, 800);
        v.setCanvasPaddingFactor(0.15f); // as on that screen: radius 400 - 120 = 280 about (400, 400)
        Splash s = splash(60);
        v.addSplash(s);
        int colour = scores(s, Lookup.ScoreType.COLOUR).get(0);

        // The press at (400, 260) is 140 px above the centre, inside aspect 0's reach of 0.6 × 280
        // = 168 px. The move to y 190 puts the finger 210 px out, and 210 / 280 = 0.75 gives the
        // 75 asserted next.
        assertTrue(v.onTouchSplash(ev(MotionEvent.ACTION_DOWN, 400, 260), 0)); // aspect 0, straight up
        assertTrue(v.isScaling());
        assertTrue(v.onTouchSplash(ev(MotionEvent.ACTION_MOVE, 400, 190), 0));
        assertEquals(75, scores(s, Lookup.ScoreType.ASPECT).get(0));
        assertTrue(v.drawTooltip);
        assertEquals("75", v.tooltipText);
        // Colours stay as they were while the finger is down; they are recomputed only on release.
        assertEquals(colour, scores(s, Lookup.ScoreType.COLOUR).get(0));

        assertTrue(v.onTouchSplash(ev(MotionEvent.ACTION_UP, 400, 190), 0));
        assertFalse(v.drawTooltip);
        // colour 0 from aspects 0, 1, 2 = 75, 60, 60: ceil(100 * (1 - |(.25, .4, .4)| / sqrt 3))
        assertEquals(65, scores(s, Lookup.ScoreType.COLOUR).get(0));
        // After release the view animates its zoom back, so the scaling flag and zoom are checked
        // only after this idle.
        idle(600);
        assertFalse(v.isScaling());
        assertEquals(1f, v.getSplashZoom(), 0.001);
    }

    @Test
    public void morphAnimatesEveryAspectAndEndsAtTheScores() throws Exception {
        EditableSplashView v = laidOut(new EditableSplashView(act, null), 800, 800);
        Splash s = splash(60, 2, 90);
        v.addSplash(s);
        // A count of 0 followed by a draw makes the morph start; it runs once for each of the
        // eight aspects and begins every score at 0.
        v.setAspectMorphCount(0);
        draw(v, null); // the morph starts on a draw, from 0
        assertEquals(8, v.getAspectMorphAnimationCount());
        assertEquals(0, scores(s, Lookup.ScoreType.ASPECT).get(2));
        idle(1500);
        assertEquals(0, v.getAspectMorphAnimationCount());
        // Once the morph ends, each aspect is back at the value it had before, such as 90 for
        // aspect 2 and 60 for the rest.
        assertEquals(90, scores(s, Lookup.ScoreType.ASPECT).get(2));
        assertEquals(60, scores(s, Lookup.ScoreType.ASPECT).get(5));
        draw(v, null); // a finished morph does not restart by itself
        assertEquals(0, v.getAspectMorphAnimationCount());

        // two splashes take turns; stopped in the first one's turn, the morph leaves nothing listed
        // and the second splash where it was
        EditableSplashView two = laidOut(new EditableSplashView(act, null), 800, 800);
        Splash second = splash(60);
        two.addSplash(splash(60));
        two.addSplash(second);
        two.setAspectMorphCount(0);
        draw(two, null);
        // Stopping right after the first draw falls within the first splash's turn. The second
        // splash's aspect 2 then stays at 0 even after three seconds, because its own morph never
        // begins.
        two.stopAspectMorph(true);
        assertEquals(0, two.getAspectMorphAnimationCount());
        idle(3000);
        assertEquals(0, scores(second, Lookup.ScoreType.ASPECT).get(2));
    }

    @Test
    public void navigatorRotatesToNextAndPreviousSkipsToOppositeAndSpringsBack() throws Exception {
        NavigableSplashView v = navigator(null);
        assertEquals(0, v.getVisibleAspect());
        assertEquals(2f, v.getSplashZoom(), 0.001); // the aspect's corner view
        assertEquals(aspectColour(0), ((ColorDrawable) v.getBackground()).getColor());

        drag(v, 70, 600, 40, 600); // turned 30° back: next
        assertEquals(1, v.getVisibleAspect());
        assertEquals(aspectColour(1), ((ColorDrawable) v.getBackground()).getColor());
        // Each of these drags turns the same way as the one before and steps back by one: from 1
        // to 0, then from 0 wrapping to 7.
        drag(v, 20, 600, 50, 600); // 30° on: previous
        drag(v, 20, 600, 50, 600);
        assertEquals(7, v.getVisibleAspect());
        // The opposite aspect is four steps round: (7 + 4) mod 8 = 3.
        drag(v, 45, 300, 45, 500); // outward: opposite
        assertEquals(3, v.getVisibleAspect());

        Bitmap rest = draw(v, "navigator.png");
        press(v, 70, 600);
        move(v, 60, 600);
        // Mid-drag, before release, the drawing differs from the resting state, because the splash
        // turns with the finger.
        assertFalse(rest.sameAs(draw(v, null))); // the splash follows the finger
        v.handleTouch(ev(MotionEvent.ACTION_UP, px(60, 600), py(60, 600)));
        idle(1000);
        assertEquals(3, v.getVisibleAspect());
        assertTrue(rest.sameAs(draw(v, null))); // and springs back
    }

    @Test
    public void onboardingAdvancesByPreviousNextOppositeAndFadeOutCallsBack() {
        ArrayList<Integer> stages = new ArrayList<>();
        NavigableSplashView v = navigator(stages);
        // Stage 2 is reported as soon as the entry animation has run, before any gesture.
        assertEquals("[2]", stages.toString());
        drag(v, 70, 600, 40, 600); // next is not what stage 2 asks
        assertEquals("[2]", stages.toString());
        drag(v, 20, 600, 50, 600);
        assertEquals("[2, 1]", stages.toString());
        drag(v, 70, 600, 40, 600);
        assertEquals("[2, 1, 3]", stages.toString());
        drag(v, 45, 300, 45, 500);
        assertEquals("[2, 1, 3, 0]", stages.toString());

        final boolean[] faded = {false};
        // The callback runs only after the fade-out animation; it has not run yet when fadeOutThen
        // returns.
        v.fadeOutThen(() -> faded[0] = true);
        assertFalse(faded[0]);
        idle(600);
        assertTrue(faded[0]);
    }

    @Test
    public void findTouchedSplashMapsATouchToItsSector() {
        TouchableSplashView v = laidOut(new TouchableSplashView(act), 800, 800);
        v.addSplash(splash(50));
        // Each probe is 10° clockwise past aspect k's direction of k × 45° and 200 px from the
        // centre, so it falls inside sector k. For k = 2, the probe sits at 100° and lands at
        // (596.96, 434.73).
        for (int k = 0; k < 8; k++) {
            double a = Math.toRadians(k * 45 + 10);
            assertEquals(Integer.valueOf(k), v.findTouchedSplash(ev(MotionEvent.ACTION_UP, 400 + 200 * Math.sin(a), 400 - 200 * Math.cos(a)), false));
        }
    }

    @Test
    public void editableNavigatorEditsTheVisibleAspectAlongTheBottomEdge() {
        // as speed reading sets it up
        NavigableSplashView v = navigator(null);
        v.setEditable(true);
        v.setForceDiagonalAspectOnEdge(true);
        // The navigator built its own splash, so this reads the splash it holds rather than a new
        // one.
        Splash s = v.splashes.get(0);
        int colour = scores(s, Lookup.ScoreType.COLOUR).get(0);
        // With diagonal-on-edge editing, the horizontal position sets the visible aspect's value:
        // x 200 of 800 is 25 %, and later x 600 of 800 is 75 %, whatever the y.
        assertTrue(v.handleTouch(ev(MotionEvent.ACTION_DOWN, 200, 500))); // 200 of 800 across
        assertEquals(25, scores(s, Lookup.ScoreType.ASPECT).get(0));
        assertTrue(v.drawTooltip);
        assertTrue(v.handleTouch(ev(MotionEvent.ACTION_MOVE, 600, 100)));
        assertEquals(75, scores(s, Lookup.ScoreType.ASPECT).get(0));
        assertEquals(colour, scores(s, Lookup.ScoreType.COLOUR).get(0));
        assertTrue(v.handleTouch(ev(MotionEvent.ACTION_UP, 600, 100)));
        assertFalse(v.drawTooltip);
        // The rule used at the earlier release gives this value: |(.25, .5, .5)| = .75, .75 / sqrt
        // 3 ≈ .433, and ceil(100 × (1 − .433)) = 57.
        assertEquals(57, scores(s, Lookup.ScoreType.COLOUR).get(0)); // aspects 75, 50, 50
        v.showAllAspects();
        idle(600);
        // showAllAspects leaves the single aspect's corner view and returns to zoom 1 once its
        // animation ends.
        assertEquals(1f, v.getSplashZoom(), 0.001);
    }

    // ---- the rules these rest on ----

    @Test
    public void sectorBoundariesAndReach() {
        TouchableSplashView v = laidOut(new TouchableSplashView(act), 800, 800);
        v.addSplash(splash(50)); // radius 400: a 50 % aspect reaches 200 px, touches count up to 100 px beyond
        // Sector k spans k × 45° ± 22.5°, so 22.4° is still sector 0 and 22.6° is sector 1. The
        // range 337.6° to 359.9° wraps back to sector 0. Each probe is 250 px out, past the 200 px
        // lobe but within the 100 px margin.
        double[][] angleSector = {{22.4, 0}, {22.6, 1}, {67.4, 1}, {67.6, 2}, {337.4, 7}, {337.6, 0}, {359.9, 0}};
        for (double[] c : angleSector) {
            double a = Math.toRadians(c[0]);
            assertEquals("at " + c[0] + "°", Integer.valueOf((int) c[1]),
                    v.findTouchedSplash(ev(MotionEvent.ACTION_UP, 400 + 250 * Math.sin(a), 400 - 250 * Math.cos(a)), false));
        }
        // With the reach check on, a 50 % lobe of 200 px plus the 100 px margin accepts 299 px and
        // rejects 301 px. Without the check, the same 301 px touch still maps to its sector.
        assertEquals(Integer.valueOf(4), v.findTouchedSplash(ev(MotionEvent.ACTION_UP, 400, 400 + 299), true));
        assertNull(v.findTouchedSplash(ev(MotionEvent.ACTION_UP, 400, 400 + 301), true));
        assertEquals(Integer.valueOf(4), v.findTouchedSplash(ev(MotionEvent.ACTION_UP, 400, 400 + 301), false));
    }

    @Test
    public void rotateSwitchesOnlyPast22AndAHalfDegreesEitherWay() {
        NavigableSplashView v = navigator(null);
        // The turns are just under 22.5° and leave the aspect as it was; the next two, at 23°,
        // switch it.
        drag(v, 70, 600, 48, 600); // -22°
        assertEquals(0, v.getVisibleAspect());
        drag(v, 20, 600, 42, 600); // +22°
        assertEquals(0, v.getVisibleAspect());
        drag(v, 70, 600, 47, 600); // -23°
        assertEquals(1, v.getVisibleAspect());
        drag(v, 20, 600, 43, 600); // +23°
        assertEquals(0, v.getVisibleAspect());
    }

    @Test
    public void outwardDragSkipsOnlyPastAThirdOfAQuarterAndOnlyFromTheMiddleBand() {
        NavigableSplashView v = navigator(null); // a quarter of 1200 is 300: the skip needs more than 99 px
        // 398 − 300 = 98 px of outward travel stays below the 99 px bound, so nothing changes; the
        // final 100 px drag is enough to reach aspect 4.
        drag(v, 45, 300, 45, 398);
        assertEquals(0, v.getVisibleAspect());
        // A press at 20° is outside the 33° to 57° middle band, so even a 200 px outward move is
        // handled as a turn of zero degrees.
        drag(v, 20, 300, 20, 500); // pressed outside 33°..57°: a rotation, not a pan
        assertEquals(0, v.getVisibleAspect());
        drag(v, 45, 300, 45, 400);
        assertEquals(4, v.getVisibleAspect());
    }

    @Test
    public void editIgnoresAPressBeyondTheSplashAndCapsAtTheRadius() {
        EditableSplashView v = laidOut(new EditableSplashView(act, null), 800, 800);
        // Here the radius is 400 px with no padding, so 20 % reaches 80 px.
        Splash s = splash(20); // aspect 4 reaches 80 px: presses count up to 180 px
        v.addSplash(s);
        assertFalse(v.onTouchSplash(ev(MotionEvent.ACTION_DOWN, 400, 400 + 190), 0));
        assertFalse(v.isScaling());
        // Without an accepted press, a move is ignored as well and the score keeps its value.
        assertFalse(v.onTouchSplash(ev(MotionEvent.ACTION_MOVE, 400, 400 + 300), 0));
        assertEquals(20, scores(s, Lookup.ScoreType.ASPECT).get(4));

        assertTrue(v.onTouchSplash(ev(MotionEvent.ACTION_DOWN, 400, 400 + 170), 0));
        // y 790 is 390 px below the centre, and 390 / 400 = 97.5 rounds to 98.
        assertTrue(v.onTouchSplash(ev(MotionEvent.ACTION_MOVE, 400, 790), 0));
        assertEquals(98, scores(s, Lookup.ScoreType.ASPECT).get(4));
        // The release at y 900 is 500 px out, beyond the 400 px radius, and the value stops at 100
        // rather than going past it.
        assertTrue(v.onTouchSplash(ev(MotionEvent.ACTION_UP, 400, 900), 0)); // past the edge
        assertEquals(100, scores(s, Lookup.ScoreType.ASPECT).get(4));
    }
}
