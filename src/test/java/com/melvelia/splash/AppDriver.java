package com.melvelia.splash;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import com.melvelia.splash.model.Splash;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher does and runs its main looper while background work ends. */
final class AppDriver {

    /** The controller of the activity started last, to take it through pause and resume. */
    static ActivityController<MainActivity> controller;

    static MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Runs the main looper, in small steps of real time, until the condition holds (at most 10 s). */
    static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until start-up has replaced the loading screen, and returns the fragment shown. */
    static Fragment started(final MainActivity activity) {
        idleUntil(() -> !(shown(activity) instanceof LoadingFragment) && shown(activity) != null);
        return shown(activity);
    }

    static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.main_content_container);
    }

    /** Advances the main looper's clock by this many milliseconds, running what falls due. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Dispatches one touch event to the view. */
    static void touch(View view, int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Picks a shown toolbar menu item as a tap does (the toolbar's menu calls back into the activity). */
    static void menu(MainActivity activity, int id) {
        idle(100);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_actionbar);
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle(100);
    }

    /** Stores a new splash with this name as the given product, the way the app saves one. */
    static Splash store(Context context, String name, String product) {
        Splash splash = Splash.createDefault(context, -1);
        splash.getLearner().setNames(name);
        Splash.save(splash, context, product, true);
        return splash;
    }
}
