package com.draretec.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MouseTest {

    /** Robolectric has no input channel, so each capture request or release reaches the view
        root only as this log line. */
    private static long requests() {
        return ShadowLog.getLogs().stream()
            .filter(l -> l.msg.equals("No input channel to request Pointer Capture.")).count();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void captureIsRequestedAndRenewedOnFocusWhileWanted() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        act.setContentView(new View(act));
        View decor = act.getWindow().getDecorView();
        Mouse.capture(act, true);
        idle();
        assertEquals(1, requests());
        decor.getViewRootImpl().windowFocusChanged(true);
        idle();
        assertEquals(2, requests()); // regained focus asks again
        Mouse.capture(act, false);
        idle();
        assertEquals(3, requests()); // the release
        decor.getViewRootImpl().windowFocusChanged(true);
        idle();
        assertEquals(3, requests());

        // A recreated Activity, e.g. after rotation, gets its own focus listener.
        Activity again = Robolectric.buildActivity(Activity.class).setup().get();
        Mouse.capture(again, true);
        idle();
        again.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        idle();
        assertEquals(5, requests());
    }
}
