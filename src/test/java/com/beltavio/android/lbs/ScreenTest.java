package com.beltavio.android.lbs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the screen tests share: the main looper runs the screens' work. */
public abstract class ScreenTest {

    /** Runs the main looper's due tasks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and its clock run until done (background work of the screens). */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        idle();
    }

    /** A finger down and up at the centre of the shown view, through its window; then what the tap runs. */
    public static void press(View view) {
        press(view, false);
    }

    /** As {@link #press(View)}, the finger held past the long-press timeout when hold is set. */
    public static void press(View view, boolean hold) {
        assertTrue(view + " is shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(view + " is in the window", at[0] + view.getWidth() / 2 < view.getRootView().getWidth() && at[1] + view.getHeight() / 2 < view.getRootView().getHeight());
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            if (hold && action == MotionEvent.ACTION_UP) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
            }
            long time = hold && action == MotionEvent.ACTION_UP ? SystemClock.uptimeMillis() : down + (action == MotionEvent.ACTION_UP ? 50 : 0);
            MotionEvent event = MotionEvent.obtain(down, time, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        // a list runs its item's click once the tap is over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 100));
    }
}
