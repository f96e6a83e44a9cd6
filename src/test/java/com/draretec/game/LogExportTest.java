package com.draretec.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LogExportTest {
    private static final String AUTH = "com.draretec.game.documents";

    private Activity act;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        act.setContentView(new View(act));
        resolver = act.getContentResolver();
        Files.write(new File(act.getFilesDir(), "game.log").toPath(), "started\n".getBytes(UTF_8));
    }

    @Test
    public void shareSendsADocumentThatReadsAsTheFile() throws Exception {
        assertTrue(LogExport.share(act, "game.log", "Game log"));
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("started\n", new String(in.readAllBytes(), UTF_8));
        }
    }

    @Test
    public void openFilesBrowsesTheRootWhoseChildrenAreTheFiles() throws Exception {
        new File(act.getFilesDir(), "old").mkdir();
        assertTrue(LogExport.openFiles(act));
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DocumentsContract.buildRootUri(AUTH, "root"), view.getData());
        List<String> kids = new ArrayList<>();
        try (Cursor c = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTH, "root"),
                new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE}, null, null)) {
            while (c.moveToNext()) kids.add(c.getString(0) + " " + c.getString(1));
        }
        kids.sort(null);
        assertEquals(List.of("game.log text/plain", "old " + Document.MIME_TYPE_DIR), kids);
    }

    @Test
    public void unknownDocumentIsNotFound() {
        Uri missing = DocumentsContract.buildDocumentUri(AUTH, "missing.log");
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(missing));
    }

    @Test
    public void deviceLineComesFromBuild() {
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Tab 7");
        assertEquals("Android 15, Acme Tab 7", LogExport.device());
    }
}
