package com.draretec.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextMirrorTest {
    private static final int RAW = 0, PLAIN = 1;

    private Activity act;
    private View game;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        game = new View(act);
        act.setContentView(game);
        TextMirror.drain(); // events left by an earlier test
    }

    private void apply(int gen, int mode, boolean multi, int maxLen, String text, int ss, int se) {
        TextMirror.apply(act, gen, mode, multi, maxLen, true, text, ss, se, true);
        shadowOf(Looper.getMainLooper()).idle();
        TextMirror.drain(); // focusing the mirror reports the synced state once
    }

    private EditText mirror() {
        return (EditText) act.getWindow().getDecorView().findFocus();
    }

    private InputConnection connection() {
        return mirror().onCreateInputConnection(new EditorInfo());
    }

    private boolean keyboardShown() {
        return shadowOf((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE))
            .isSoftInputVisible();
    }

    private static void press(InputConnection ic, int code) {
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void textFieldReportsSnapshotsKeysAndSubmit() {
        apply(5, PLAIN, false, 10, "abc", 1, 2);
        assertTrue(keyboardShown());
        InputConnection ic = connection();
        ic.commitText("xy", 1);
        ic.commitText("z", 1);
        press(ic, KeyEvent.KEYCODE_TAB);
        press(ic, KeyEvent.KEYCODE_ENTER);
        // A hardware Enter reaches the editor's action listener on down and up; it submits once.
        mirror().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        mirror().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertArrayEquals(new String[] {"E5 4 4\naxyzc", "K5 tab", "A5", "A5"},
            TextMirror.drain());

        // maxLen counts code points: the emoji fits as one, the rest is cut.
        apply(6, PLAIN, false, 3, "ab", 2, 2);
        connection().commitText("\uD83D\uDE00zz", 1);
        assertArrayEquals(new String[] {"E6 4 4\nab\uD83D\uDE00"}, TextMirror.drain());
    }

    @Test
    public void rawModeSendsChangedTailAndDeletions() {
        apply(7, RAW, false, Integer.MAX_VALUE, null, 0, 0);
        InputConnection ic = connection();
        ic.setComposingText("hel", 1);
        ic.setComposingText("help", 1);
        ic.commitText("hex", 1);
        ic.deleteSurroundingText(2, 1);
        assertArrayEquals(new String[] {"T7\nhel", "T7\np", "K7 bksp", "K7 bksp", "T7\nx",
            "K7 bksp", "K7 bksp", "K7 del"}, TextMirror.drain());
    }

    @Test
    public void hideClosesKeyboardAndReturnsFocusFullscreen() {
        apply(8, PLAIN, false, 10, "abc", 0, 0);
        assertTrue(keyboardShown());
        TextMirror.hide(act, 9);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboardShown());
        assertSame(game, act.getWindow().getDecorView().findFocus());
        assertFalse(act.getWindow().getDecorView().getRootWindowInsets()
            .isVisible(WindowInsets.Type.statusBars()));
    }

    @Test
    public void selectionIsClampedToTheText() {
        apply(3, PLAIN, false, 10, "hello", 7, -1);
        assertEquals(5, mirror().getSelectionStart());
        assertEquals(0, mirror().getSelectionEnd());
    }

    @Test
    public void multilineEnterInsertsANewline() {
        apply(4, PLAIN, true, 10, "ab", 2, 2);
        press(connection(), KeyEvent.KEYCODE_ENTER);
        assertArrayEquals(new String[] {"E4 3 3\nab\n"}, TextMirror.drain());
    }

    @Test
    public void fullQueueDropsTheOldestEvents() {
        apply(1, RAW, false, Integer.MAX_VALUE, null, 0, 0);
        InputConnection ic = connection();
        ic.commitText("a", 1);
        ic.deleteSurroundingText(256, 0);
        String[] events = TextMirror.drain();
        assertEquals(256, events.length);
        assertEquals("K1 bksp", events[0]);
    }

    /** An Activity whose window refuses the mirror. */
    public static class Broken extends Activity {
        @Override
        public void addContentView(View view, ViewGroup.LayoutParams params) {
            throw new IllegalStateException("no window");
        }
    }

    @Test
    public void failingApplyBecomesAnXEvent() {
        act = Robolectric.buildActivity(Broken.class).setup().get();
        TextMirror.apply(act, 2, PLAIN, false, 10, true, "abc", 0, 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {"Xjava.lang.IllegalStateException: no window"},
            TextMirror.drain());
    }
}
