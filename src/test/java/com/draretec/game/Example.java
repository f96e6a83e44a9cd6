/*
 * Plays the native engine's part on a Robolectric Activity whose content view is a plain game View,
 * and prints what each helper gave back. Run it with mvn -q test -Dtest=Example; it asserts nothing.
 */
package com.draretec.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Example {
    private Activity act;

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the mirror as an IME would: text, then Tab and Enter. */
    private void type(String text) {
        InputConnection ic = act.getWindow().getDecorView().findFocus()
            .onCreateInputConnection(new EditorInfo());
        ic.commitText(text, 1);
        for (int code : new int[] {KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_ENTER}) {
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    @Test
    public void engine() throws Exception {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        View game = new View(act);
        act.setContentView(game);

        TextMirror.apply(act, 1, 1, false, 32, true, "Player", 6, 6, true);
        idle();
        type(" One");
        System.out.println("plain field: " + Arrays.toString(TextMirror.drain()));

        TextMirror.apply(act, 2, 0, false, Integer.MAX_VALUE, true, null, 0, 0, true);
        idle();
        type("go");
        System.out.println("raw field:   " + Arrays.toString(TextMirror.drain())
            + " (Tab and Enter go on to the views)");

        TextMirror.hide(act, 3);
        idle();
        InputMethodManager imm =
            (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        System.out.println("after hide:  keyboard shown " + shadowOf(imm).isSoftInputVisible()
            + ", game view has focus " + game.hasFocus());

        Mouse.capture(act, true);
        idle();
        System.out.println("capture on:  " + game.getRootView().hasPointerCapture()
            + " (Robolectric has no input channel)");
        Mouse.capture(act, false);
        idle();

        System.out.println("device:      " + LogExport.device());

        Files.write(new File(act.getFilesDir(), "game.log").toPath(),
            "engine started\n".getBytes(UTF_8));
        System.out.println("share:       " + LogExport.share(act, "game.log", "Game log"));
        Intent send = shadowOf(act).getNextStartedActivity()
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        try (InputStream in = act.getContentResolver().openInputStream(uri)) {
            System.out.print("  " + uri + " reads: " + new String(in.readAllBytes(), UTF_8));
        }

        System.out.println("openFiles:   " + LogExport.openFiles(act) + " "
            + shadowOf(act).getNextStartedActivity().getData());
        Uri kids = DocumentsContract.buildChildDocumentsUri(act.getPackageName() + ".documents",
            "root");
        try (Cursor c = act.getContentResolver().query(kids, null, null, null)) {
            while (c.moveToNext()) {
                System.out.println("  child: " + c.getString(c.getColumnIndexOrThrow(
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            }
        }
    }
}
