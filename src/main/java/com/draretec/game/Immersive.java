/*
 * Puts an Activity's window into sticky fullscreen: the status and navigation bars are hidden and
 * a swipe from the edge shows them for a moment. TextMirror calls it after the keyboard closes,
 * since showing the IME can bring the bars back.
 */
package com.draretec.game;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Sticky immersive mode, through the window's insets controller from API 30
 * and through the decor view's system UI flags below that.
 */
public final class Immersive {

    private Immersive() {}

    /** Hide the system bars; a swipe shows them transiently. Call on the UI thread. */
    @SuppressWarnings("deprecation")
    public static void install(Activity act) {
        Window w = act.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController wic = w.getInsetsController();
            if (wic != null) {
                wic.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                wic.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                return;
            }
        }
        // The layout flags keep the content laid out as if the bars were gone, so it does not
        // jump when a swipe shows them.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
