/*
 * Drives MainActivity under Robolectric through the screens that create a splash: the name form,
 * the timed speed reading, the Splash-O-Matic editor and the add-splash screen's scan action. Each
 * test starts the app through AppDriver, either fresh (nameForm, learnerReading) or with one
 * stored splash and a remembered login (gallery, addSplashScreen). It then acts through small
 * helpers that click views, pick menu items, press dialog buttons and drag on the window, idling
 * the main looper after each so posted work runs. Results are checked on screen and in stored rows
 * read oldest first through the content provider.
 */
package com.melvelia.splash;

import static com.melvelia.splash.AppDriver.idle;
import static com.melvelia.splash.AppDriver.touch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melvelia.splash.model.Answer;
import com.melvelia.splash.model.Lookup;
import com.melvelia.splash.model.Splash;
import com.melvelia.splash.model.SplashDataProvider;
import com.melvelia.splash.model.SplashDbHelper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The name form, speed reading, Splash-O-Matic and add-splash screen, as MainActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class CreateSplashTest {
    static final int OK = AlertDialog.BUTTON_POSITIVE, NO = AlertDialog.BUTTON_NEGATIVE, NEUTRAL = AlertDialog.BUTTON_NEUTRAL;
    /**
     * Set by nameForm or gallery through AppDriver.start and read by every instance helper; it
     * stays null until one of them runs, which leave() checks.
     */
    MainActivity a;

    /** Leaves the app as a user would, so a reading's clock (a Timer thread) stops with its test. */
    @After
    public void leave() {
        // Goes through the instrumentation so the activity's own onPause runs, as it would when
        // the user leaves the app.
        if (a != null) InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
    }

    /** Runs the main looper's clock along with real time (the reading clock is a thread) until cond holds. */
    static void waitFor(long maxMillis, Callable<Boolean> cond) throws Exception {
        // The deadline is checked only after a failed check, so a condition already true returns
        // at once and one never met fails with "timed out" after about maxMillis.
        long end = System.currentTimeMillis() + maxMillis;
        while (!cond.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass lets 25 ms of main-looper work run and then sleeps 25 ms of real time, so
            // posted UI work and the clock thread both move forward.
            idle(25);
            Thread.sleep(25);
        }
    }

    void click(int id) {
        // The click goes straight to the view's listener; the short idle then lets whatever it
        // posted run before the caller checks.
        a.findViewById(id).performClick();
        idle(10);
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Unlike click this does not idle; each test follows it with a click that reads the field.
     */
    void type(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    Menu menu() {
        return ((Toolbar) a.findViewById(R.id.toolbar_actionbar)).getMenu();
    }

    /** Picks an item of the options menu the toolbar shows. */
    void menu(int id) {
        // Idles first so the menu searched is the one the last action left; the assertion fails
        // the test when the item is absent instead of silently doing nothing.
        idle(10);
        Menu shown = menu();
        assertNotNull(shown.findItem(id));
        shown.performIdentifierAction(id, 0);
        idle(10);
    }

    static AlertDialog dialog() {
        // The most recent dialog Robolectric saw shown; tests compare it by identity to tell when
        // a new one has replaced it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    static String customTitle() {
        // The name-form prompts put their text in a custom title view, so it is read there rather
        // than through title().
        return ((TextView) shadowOf(dialog()).getCustomTitleView()).getText().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(10);
    }

    void back() {
        a.onBackPressed();
        // The long idle lets the fragment change or dialog that back starts finish before the next
        // check.
        idle(500);
    }

    Object shown() {
        // Tests compare the result against fragment classes to tell which screen is up.
        return AppDriver.shown(a);
    }

    String card() {
        return text(R.id.speed_reading_question_card_title);
    }

    /** Presses at one point, moves to a second and lets go there. */
    static void drag(View target, float x0, float y0, float x1, float y1) {
        touch(target, MotionEvent.ACTION_DOWN, x0, y0);
        // A single move event makes the finger jump straight from start to end.
        touch(target, MotionEvent.ACTION_MOVE, x1, y1);
        touch(target, MotionEvent.ACTION_UP, x1, y1);
        // The one-second idle lets animations and posted work started by the release finish before
        // the caller checks.
        idle(1000);
    }

    /** Drags the question card from the middle of the screen to this fraction of its width. */
    void swipe(float to) {
        View root = a.getWindow().getDecorView();
        // Both points sit at 70% of the window height; x goes from half the width to width * to,
        // so on a 480 px window to = 0.9 ends at 432 px and to = 0.1 at 48 px.
        float y = root.getHeight() * 0.7f;
        drag(root, root.getWidth() / 2f, y, root.getWidth() * to, y);
    }

    /** Fresh start: welcome page, "get started", "no": the name form. */
    void nameForm() {
        a = AppDriver.start();
        // The welcome page must be up before get started can be clicked.
        AppDriver.started(a);
        click(R.id.get_started_button);
        // Answering no to having a splash is the path that leads to the name form.
        click(R.id.have_splash_question_no);
        assertTrue(shown() instanceof WelcomePage3Fragment);
    }

    /** The name form, a learner's name, "go": speed reading's first intro screen. */
    void learnerReading(String name) {
        nameForm();
        type(R.id.speed_reading_name, name);
        click(R.id.speed_reading_start_button);
        assertTrue(shown() instanceof SpeedReadingFragment);
    }

    /** Logged in with one stored splash: the gallery. */
    void gallery() {
        Context c = org.robolectric.RuntimeEnvironment.getApplication();
        // The one splash stored here is why tests built on gallery() expect one more row than they
        // create themselves.
        AppDriver.store(c, "Cy", "Splash-O-Matic");
        // The login prefs are written before start so MainActivity finds them; the assertion below
        // holds only when it accepts them and shows the gallery.
        c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("PREF_LOGIN_EMAIL", "pat@example.org")
                .putLong("PREF_LOGIN_TIME", System.currentTimeMillis() - 60000).commit();
        a = AppDriver.start();
        assertTrue(AppDriver.started(a) instanceof SplashGalleryFragment);
    }

    void addSplashScreen() {
        gallery();
        menu(R.id.action_add_splash);
        assertTrue(shown() instanceof AddSplashFragment);
    }

    /** Walks the four intro screens; the last ("Go") starts 3-2-1-GO over the first statement. */
    void intro() {
        for (int i = 0; i < 4; i++) {
            // Each press advances one intro screen, and the 600 ms idle lets the next one appear
            // before the following press.
            click(R.id.speed_reading_supplementary_button);
            idle(600);
        }
    }

    String clock() {
        // String.valueOf turns a null title into "null" instead of throwing, so the comparison in
        // countdown still works.
        return String.valueOf(((Toolbar) a.findViewById(R.id.toolbar_actionbar)).getTitle());
    }

    /** Waits out 3-2-1-GO until the reading clock in the title runs; answers count from then on. */
    void countdown() throws Exception {
        // The title is captured before waiting, so a change shows the clock has started ticking.
        final String stopped = clock();
        // Both must hold: the title must differ from its stopped value and the countdown view must
        // be gone, within eight seconds.
        waitFor(8000, () -> !clock().equals(stopped) && a.findViewById(R.id.speed_reading_countdown).getVisibility() == View.GONE);
        // The extra idle passes the point from which answers count.
        idle(600);
    }

    String question(String kind, int index) {
        // Builds the resource name from the index: index % 8 gives the number and index / 8 picks
        // round A, B or C, so ("SELF", 10) looks up SELF_QUESTION_2_B and ("OTHER", 23)
        // OTHER_QUESTION_7_C.
        return a.getString(a.getResources().getIdentifier(kind + "_QUESTION_" + index % 8 + "_" + "ABC".charAt(index / 8), "string", a.getPackageName()));
    }

    ArrayList<Integer> ids() {
        ArrayList<Integer> ids = new ArrayList<>();
        // Sorting by date_created ascending puts the newest splash last, which newest() relies on.
        Cursor cursor = a.getContentResolver().query(SplashDataProvider.SPLASH_CONTENT_URI, new String[]{"_id"}, null, null, "date_created ASC");
        while (cursor.moveToNext()) ids.add(cursor.getInt(0));
        cursor.close();
        return ids;
    }

    Splash newest() {
        ArrayList<Integer> ids = ids();
        // Needs at least one stored row; with none, the index is -1 and get throws.
        return new Splash(a, ids.get(ids.size() - 1));
    }

    static SparseIntArray aspects(Splash s) {
        // Picks the ASPECT entry by its ordinal from the per-type scores; tests read aspects 0 to
        // 7 from it.
        return Splash.getScoresByType(s, Lookup.Code.EUO).get(Lookup.ScoreType.ASPECT.ordinal());
    }

    @Test
    public void nameFormAsksForMissingNames() {
        nameForm();
        // Pressing start with an empty name must bring up the name prompt.
        click(R.id.speed_reading_start_button);
        assertEquals(a.getString(R.string.STATIC_SPEED_READ_CONFIRM_NAME), customTitle());

        type(R.id.speed_reading_name, "Ann");
        // Checking the workshop box reveals the practitioner name field.
        click(R.id.speed_reading_on_workshop);
        assertEquals(View.VISIBLE, a.findViewById(R.id.speed_reading_on_workshop_practitioner).getVisibility());
        click(R.id.speed_reading_start_button);
        // With a learner name given but no practitioner name, the prompt asks for the practitioner
        // instead, and the form stays up.
        assertEquals(a.getString(R.string.STATIC_SPEED_READ_CONFIRM_PRACTITIONER_NAME), customTitle());
        assertTrue(shown() instanceof WelcomePage3Fragment);
    }

    /** Add-splash "speed reading": the practitioner's form offers "themselves" (quit with back) and "perception", which ends in the pager at the new splash. */
    @Test
    public void practitionerModeReadsThemselvesOrAnother() throws Exception {
        addSplashScreen();
        // This path reaches the name form from the add-splash screen rather than from the welcome
        // pages.
        click(R.id.action_speed_reading);
        assertEquals(a.getString(R.string.STATIC_SPEED_READ_0), text(R.id.welcome_page3_introduction_0));
        type(R.id.speed_reading_name, "Bob");
        click(R.id.speed_reading_on_workshop);
        type(R.id.speed_reading_on_workshop_practitioner, "Pat");
        click(R.id.speed_reading_start_button);
        // The learner's name is put into the choice dialog's message.
        assertEquals("Will Bob answer about themselves, or will you answer as you see Bob?", shadowOf(dialog()).getMessage().toString());
        // The positive button is the "themselves" choice and opens the self intro.
        press(dialog(), OK);
        assertEquals(a.getString(R.string.STATIC_SPEED_READ_0_NEW), card());

        back();
        assertEquals("Quit?", title(dialog()));
        // Declining the quit prompt keeps the reading on screen.
        press(dialog(), NO);
        assertTrue(shown() instanceof SpeedReadingFragment);
        back();
        press(dialog(), OK);
        idle(500);
        assertTrue(shown() instanceof WelcomePage3Fragment);
        // Only the splash stored by gallery() remains, so quitting stored nothing.
        assertEquals(1, ids().size());

        click(R.id.speed_reading_start_button);
        assertEquals("I answer about Bob", dialog().getButton(NEUTRAL).getText().toString());
        // The neutral button is the "answer about the other" choice; a second dialog titled with
        // the learner's name confirms it.
        press(dialog(), NEUTRAL);
        assertEquals("Reading Bob", title(dialog()));
        press(dialog(), OK);
        assertEquals(a.getString(R.string.STATIC_SPEED_READ_0_NEW_ASSESS_OTHER), card());
        intro();
        // The question text holds a {{FIRST1}} placeholder that the screen fills with the
        // learner's name.
        assertEquals(question("OTHER", 0).replace("{{FIRST1}}", "Bob"), card());

        countdown();
        AlertDialog asked = dialog();
        // Swipes right until a new dialog replaces the last one, at most 24 times, one for each
        // question.
        for (int i = 0; i < 24 && dialog() == asked; i++) swipe(0.9f);
        press(dialog(), OK);
        idle(1500);
        waitFor(5000, () -> shown() instanceof SplashViewPagerFragment);
        // The pager must be the only view in the main container, not stacked over the reading.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.main_content_container)).getChildCount());
        SplashViewPagerFragment home = (SplashViewPagerFragment) shown();
        // Pager pages bind later than the fragment, so the test waits for page 0 before reading
        // its names.
        AppDriver.idleUntil(() -> ViewerTest.page(home, 0) != null);
        assertEquals("Bob", ViewerTest.names(ViewerTest.page(home, 0)));
    }

    /**
     * A learner reads herself: q0 times out, q1 is "not sure", the rest are swiped; round C fills in
     * where rounds A and B agree firmly. Reveal shows the scores, the research email is kept, the
     * splash is stored with its survey as "Speed Reading" and the app goes home to it.
     */
    @Test
    public void speedReadingStoresTheSplashItsAnswersGive() throws Exception {
        learnerReading("Ann");
        SpeedReadingFragment reading = (SpeedReadingFragment) shown();
        assertEquals(a.getString(R.string.STATIC_SPEED_READ_0_NEW), card());
        intro();
        // Right after the last intro press, the countdown shows its first number.
        assertEquals("3", text(R.id.speed_reading_countdown));
        countdown();
        assertEquals(question("SELF", 0), card());

        View unsure = a.findViewById(R.id.speed_reading_supplementary_button_container);
        // Question 0 is left alone: the unsure control appears, then the card moves to question 1
        // by itself.
        waitFor(12000, () -> unsure.getVisibility() == View.VISIBLE);
        waitFor(25000, () -> card().equals(question("SELF", 1)));
        waitFor(12000, () -> unsure.getVisibility() == View.VISIBLE);
        // Question 1 is answered with the unsure control, which stores the same value, 2, that the
        // timeout gave question 0.
        click(R.id.speed_reading_supplementary_button);
        idle(1000);
        // just past the dead zone (58, 42) counts too; q18, q19, q21 and q22 are never shown
        float[] to = {0.58f, 0.42f, 0.9f, 0.1f, 0.9f, 0.1f,  0.9f, 0.9f, 0.9f, 0.1f, 0.1f, 0.1f, 0.9f, 0.9f,  0.1f, 0.9f, 0.1f, 0.9f};
        // Entry i is the question the card must show after swipe i. The last swipe ends the
        // reading, so there is one entry fewer than there are swipes. Questions 18, 19, 21 and 22
        // are skipped because rounds A and B agreed: q2 and q10 both went right (3), so q18 is
        // filled with 3. q4 (3) and q12 (1) disagree, so q20 is shown.
        int[] next = {3, 4, 5, 6, 7, 8,  9, 10, 11, 12, 13, 14, 15, 16,  17, 20, 23};
        for (int i = 0; i < to.length; i++) {
            swipe(to[i]);
            if (i < next.length) assertEquals("after swipe " + i, question("SELF", next[i]), card());
        }
        // The aspect scores 0 to 7 these answers should give, checked on the revealed splash and
        // again on the stored one.
        int[] expected = {57, 86, 100, 14, 43, 14, 100, 71};

        AlertDialog done = dialog();
        // The finish dialog's title reports the elapsed time.
        assertTrue(title(done).matches("Finished in 0 min \\d+ s"));
        // sent to the background and back: the result shows again, with no 3-2-1-GO over it
        AppDriver.controller.pause().resume();
        idle(10);
        assertTrue(done.isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.speed_reading_countdown).getVisibility());
        press(done, OK);
        idle(700);
        // The scores are read from the reading fragment's own splash view once the reveal has
        // started.
        for (int i = 0; i < 8; i++) assertEquals("revealed " + i, expected[i], aspects(reading.splashView.splashes.get(0)).get(i));
        idle(1500);
        AlertDialog research = dialog();
        // A second, separate dialog asks for a research email.
        assertNotSame(done, research);
        ((EditText) ((ViewGroup) shadowOf(research).getView()).getChildAt(0)).setText("ann@example.org");
        press(research, OK);
        assertEquals("ann@example.org", a.getPrefs().getString("PREF_RESEARCH_EMAIL", null));

        ArrayList<Integer> ids = ids();
        assertEquals(1, ids.size());
        Splash stored = new Splash(a, ids.get(0));
        assertEquals("Ann", stored.getLearner().joinNames());
        assertEquals("Speed Reading", stored.getProductOrUnknown());
        for (int i = 0; i < 8; i++) assertEquals("stored " + i, expected[i], aspects(stored).get(i));
        // Indexed by question number: right swipes give 3, left swipes 1, and the timed-out and
        // unsure questions 2.
        int[] answers = {2, 2, 3, 1, 3, 1, 3, 1,  3, 3, 3, 1, 1, 1, 3, 3,  1, 3, 3, 1, 1, 1, 3, 3};
        ArrayList<Answer> survey = stored.getSpeedReading().getAnswers();
        // One answer for each of the 24 questions, including the four filled in automatically.
        assertEquals(24, survey.size());
        for (Answer answer : survey) {
            int q = answer.getQuestion();
            assertEquals("answer " + q, answers[q], (int) answer.getAnswer());
            // The automatic flag is 1 only for the four questions filled in from rounds A and B.
            assertEquals("automatic " + q, q == 18 || q == 19 || q == 21 || q == 22 ? 1 : 0, (int) answer.getAutomatic());
        }
        // Recorded after an email was entered and accepted in the research dialog.
        assertEquals(1, (int) stored.getSpeedReading().getInterestedInResearch());

        waitFor(5000, () -> shown() instanceof SplashViewerFragment);
        // The viewer opens on the splash just stored.
        assertEquals(ids.get(0), ((SplashViewerFragment) shown()).getSplashes().get(0).getId());
        assertEquals("Ann", text(R.id.splash_viewer_name));
    }

    /** A release inside 45-55 records nothing; paused, the clock stands; resumed, taps wait for 3-2-1-GO again. */
    @Test
    public void deadZoneAndPauseRecordNothing() throws Exception {
        learnerReading("Ann");
        intro();
        countdown();
        String first = question("SELF", 0);
        View root = a.getWindow().getDecorView();
        float y = root.getHeight() * 0.7f, w = root.getWidth();
        touch(root, MotionEvent.ACTION_DOWN, w / 2, y);
        // 54% of the width lies inside the dead zone, so the agree indicator must not show while
        // the finger is there.
        touch(root, MotionEvent.ACTION_MOVE, w * 0.54f, y);
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.speed_reading_agree).getVisibility());
        touch(root, MotionEvent.ACTION_UP, w * 0.54f, y);
        idle(1000);
        // Releasing there records nothing and leaves the first question up.
        assertEquals(first, card());

        menu(R.id.action_pause);
        assertEquals("Resume", menu().findItem(R.id.action_pause).getTitle().toString());
        String stopped = clock();
        // Half a second passes, partly in real time for the clock thread, yet the title clock must
        // not move.
        Thread.sleep(300);
        idle(300);
        assertEquals(stopped, clock());

        menu(R.id.action_pause);
        assertEquals("Pause", menu().findItem(R.id.action_pause).getTitle().toString());
        // Resuming brings 3-2-1-GO back.
        assertEquals(View.VISIBLE, a.findViewById(R.id.speed_reading_countdown).getVisibility());
        swipe(0.9f);
        // A swipe during that countdown must not answer question 0.
        assertEquals(first, card());
        countdown();
        swipe(0.9f);
        assertEquals(question("SELF", 1), card());
    }

    SeekBar slider(int aspect) {
        // Each aspect's slider carries a tag ending in its number, 0 to 7.
        return (SeekBar) a.getWindow().getDecorView().findViewWithTag("splash_o_matic_slider_" + aspect);
    }

    /** Drags a slider's thumb from its middle to this fraction of its width. */
    void slide(int aspect, float to) {
        SeekBar bar = slider(aspect);
        // An end fraction past 1 or below 0 drags beyond the bar, pinning the thumb at its maximum
        // or minimum.
        drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() * to, bar.getHeight() / 2f);
    }

    void openSheet() {
        // Tapping the mini preview is what expands the bottom sheet with the sliders.
        click(R.id.splash_o_matic_mini_splash_view);
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(a.findViewById(R.id.splash_o_matic_drawer)).getState());
    }

    /** Add-splash "Splash-O-Matic": randomise, slider and touch edits reach the splash, sliders and preview; save stores it. */
    @Test
    public void splashOMaticSavesANewSplash() throws Exception {
        addSplashScreen();
        click(R.id.action_splash_o_matic);
        assertTrue(shown() instanceof SplashOMaticFragment);
        idle(1000);
        EditableSplashView view = (EditableSplashView) a.findViewById(R.id.splash_o_matic_splash_view);
        SplashView mini = (SplashView) a.findViewById(R.id.splash_o_matic_mini_splash_view);
        Splash splash = view.splashes.get(0);
        // A new splash starts under the default name.
        assertEquals(a.getString(R.string.DEFAULT_SPLASH_NAME), splash.getLearner().joinNames());

        // Cloned so the comparison below sees the scores from before randomising.
        SparseIntArray before = aspects(splash).clone();
        menu(R.id.action_randomise_scores);
        boolean changed = false;
        for (int i = 0; i < 8; i++) {
            changed |= before.get(i) != aspects(splash).get(i);
            // Slider progress is the score minus one, so a score of 30 shows as progress 29.
            assertEquals(aspects(splash).get(i) - 1, slider(i).getProgress());
        }
        // At least one of the eight aspects must change.
        assertTrue(changed);

        openSheet();
        slide(7, 1.2f);
        assertEquals(100, aspects(splash).get(7));
        assertEquals("100", text(R.id.splash_o_matic_slider_text_7));
        // With aspect 7 at the top, the preview's fill colour turns to that aspect's colour.
        waitFor(3000, () -> mini.splashFillPaint.getColor() == mini.getCategoryColour(7));
        slide(7, -0.2f);
        assertEquals(1, aspects(splash).get(7));
        // With aspect 7 at the bottom, the fill follows whichever aspect now has the highest
        // score.
        waitFor(3000, () -> mini.splashFillPaint.getColor() == mini.getCategoryColour(Splash.findMaxKey(aspects(splash))));

        // touch editing: press near the centre on the right (aspect 2), let go at 30% of the radius
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        drag(view, cx + 5, cy, cx + view.getRadius() * 0.3f, cy);
        // The release point at 0.3 of the radius sets the score to 30.
        assertEquals(30, aspects(splash).get(2));
        assertEquals(29, slider(2).getProgress());

        type(R.id.splash_o_matic_edit_name, "Dee");
        // a save that fails (here the store refuses new rows) keeps the editor and its edits open
        SQLiteDatabase db = new SplashDbHelper(a).getWritableDatabase();
        // A trigger that aborts every insert into the splash table makes the next save fail.
        db.execSQL("CREATE TRIGGER no_room BEFORE INSERT ON splash BEGIN SELECT RAISE(ABORT, 'no room'); END");
        click(R.id.splash_o_matic_drawer_top_right_button);
        idle(500);
        assertTrue(shown() instanceof SplashOMaticFragment);
        // The failure shows an error toast while the editor stays open.
        assertEquals(a.getString(R.string.STATIC_API_ERROR_TITLE), ShadowToast.getTextOfLatestToast());
        // With the trigger dropped, the same save goes through.
        db.execSQL("DROP TRIGGER no_room");
        click(R.id.splash_o_matic_drawer_top_right_button);
        idle(500);
        assertTrue(shown() instanceof SplashGalleryFragment);
        // Two rows: the gallery's splash and the one just saved.
        assertEquals(2, ids().size());
        Splash stored = newest();
        assertEquals("Dee", stored.getLearner().joinNames());
        assertEquals("Splash-O-Matic", stored.getProductOrUnknown());
        for (int i = 0; i < 8; i++) assertEquals("aspect " + i, aspects(splash).get(i), aspects(stored).get(i));
    }

    /** The view with this id on the gallery's first card, once the gallery has bound it. */
    View firstCard(int id) {
        RecyclerView.ViewHolder holder = ((RecyclerView) a.findViewById(R.id.splash_gallery_recycler_view)).findViewHolderForAdapterPosition(0);
        // Null until the recycler has bound position 0, so callers wait for a non-null view.
        return holder == null ? null : holder.itemView.findViewById(id);
    }

    /** Taps the entry with this title in the popup menu on screen. */
    static void popupItem(String title) {
        idle(500);
        // Every window's root view is searched, since the popup lives in its own window.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            ArrayList<View> found = new ArrayList<>();
            window.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            for (View item : found) {
                while (!(item.getParent() instanceof ListView)) item = (View) item.getParent();
                ListView list = (ListView) item.getParent();
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                idle(500);
                return;
            }
        }
        // Reached only when no window shows the title.
        fail("no popup entry " + title);
    }

    /** Gallery card "edit": the stored splash opens in the editor; a blank name saves as the default name, in its place. */
    @Test
    public void splashOMaticEditsAStoredSplash() throws Exception {
        gallery();
        waitFor(3000, () -> firstCard(R.id.splash_gallery_card_popup_menu) != null);
        firstCard(R.id.splash_gallery_card_popup_menu).performClick();
        popupItem("Edit");
        assertTrue(shown() instanceof SplashOMaticFragment);
        assertEquals("Cy", text(R.id.splash_o_matic_edit_name));
        // Kept to show that saving an edit writes a row with a new id.
        int oldId = ids().get(0);

        openSheet();
        slide(4, 1.2f);
        // A name of a single space counts as blank.
        type(R.id.splash_o_matic_edit_name, " ");
        menu(R.id.action_save_splash);
        idle(500);
        assertTrue(shown() instanceof SplashGalleryFragment);
        ArrayList<Integer> ids = ids();
        assertEquals(1, ids.size());
        // Still one row but with a new id: the edit replaced the old row.
        assertNotEquals(oldId, (int) ids.get(0));
        Splash stored = newest();
        assertEquals(a.getString(R.string.DEFAULT_SPLASH_NAME), stored.getLearner().joinNames());
        assertEquals(100, aspects(stored).get(4));
        // The gallery's first card must eventually show the stored name.
        waitFor(3000, () -> firstCard(R.id.splash_gallery_card_owner_name) != null
                && stored.getLearner().joinNames().equals(((TextView) firstCard(R.id.splash_gallery_card_owner_name)).getText().toString()));
    }

    /** Back with the sheet open collapses it; otherwise it asks: "keep editing" stays, "discard" leaves and stores nothing. */
    @Test
    public void splashOMaticBackCollapsesThenAsks() {
        addSplashScreen();
        click(R.id.action_splash_o_matic);
        openSheet();
        back();
        // The first back only collapses the expanded sheet and keeps the editor.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(a.findViewById(R.id.splash_o_matic_drawer)).getState());
        assertTrue(shown() instanceof SplashOMaticFragment);

        back();
        // The second back asks before leaving.
        assertEquals(a.getString(R.string.STATIC_CANCEL_ARE_YOU_SURE), title(dialog()));
        press(dialog(), NO);
        assertTrue(shown() instanceof SplashOMaticFragment);
        back();
        press(dialog(), OK);
        idle(500);
        assertTrue(shown() instanceof AddSplashFragment);
        // Only the gallery's splash remains, so discarding stored nothing.
        assertEquals(1, ids().size());
    }

    /** "Scan" starts the QR scanner; a splash link it reads is imported and the app goes home; other text is an error. */
    @Test
    public void addSplashScanImportsTheCode() {
        addSplashScreen();
        // Stores a second splash and takes its link to feed the scanner later.
        String link = AppDriver.store(a, "Eve", "Speed Reading").getSplashUri().toUrl();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.action_scan_splash);
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        // The scan action starts the scanner's capture activity for a result.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        // Plain text that is not a splash link ends in the scan error dialog.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello"));
        idle(10);
        assertEquals(a.getString(R.string.STATIC_SPLASH_SCAN_ERROR_TITLE), title(dialog()));
        // Still two rows: nothing was imported.
        assertEquals(2, ids().size());

        click(R.id.action_scan_splash);
        scan = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", link));
        idle(500);
        // The link is imported as a third row.
        assertEquals(3, ids().size());
        assertEquals("Eve", newest().getLearner().joinNames());
        assertTrue(shown() instanceof SplashViewPagerFragment);
    }
}
