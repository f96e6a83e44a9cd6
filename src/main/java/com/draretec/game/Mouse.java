/*
 * Turns pointer capture on or off for an Activity's decor view, always doing the view work on the
 * UI thread. A flag written from any thread records whether capture is wanted, and a focus
 * listener reads it, so capture is requested again each time the window regains focus.
 */
package com.draretec.game;

import android.app.Activity;
import android.view.View;

/**
 * Relative mouse via Android's pointer capture. While capture is wanted it is
 * re-requested whenever the window regains focus.
 */
public final class Mouse {

    private static View listening; // decor view holding the listener; UI thread only
    private static volatile boolean wanted;

    /** Request or release pointer capture on the UI thread. */
    public static void capture(Activity act, boolean want) {
        // The flag is volatile because it can be written from any thread while the focus listener
        // reads it on the UI thread.
        wanted = want;
        act.runOnUiThread(() -> {
            View root = act.getWindow().getDecorView();
            // The listener is added once per decor view, so a recreated Activity gets its own. It
            // reads wanted at each focus change, so later calls only need to update the flag.
            if (listening != root) {
                listening = root;
                root.getViewTreeObserver().addOnWindowFocusChangeListener(
                    hasFocus -> {
                        if (hasFocus && wanted) root.requestPointerCapture();
                    });
            }
            if (wanted) root.requestPointerCapture();
            else root.releasePointerCapture();
        });
    }
}
