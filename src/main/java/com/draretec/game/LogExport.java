/*
 * Opens the app's own documents provider from an Activity: one path launches a file browser on the
 * provider's root, the other sends a single document through a share chooser, and each reports
 * with a boolean whether an activity was started. Both build their URIs from the same authority,
 * which is derived from the package name.
 */
package com.draretec.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Log export through the app's documents provider: openFiles() browses its
 * root in a file manager, share() hands one document to another app via
 * ACTION_SEND. Both grant read access to the shared URI.
 */
public final class LogExport {

    private static String authority(Activity act) {
        // The authority is the package name plus a fixed suffix, e.g. com.example.app gives
        // com.example.app.documents.
        return act.getPackageName() + ".documents";
    }

    /** Browse the provider's root, falling back to its root directory
        document if no app takes the root URI. */
    public static boolean openFiles(Activity act) {
        String auth = authority(act);
        // The candidates are tried in order: the root URI first, then the directory document with
        // id root. The first one that some activity accepts wins.
        Intent[] candidates = new Intent[] {
            new Intent(Intent.ACTION_VIEW).setDataAndType(
                DocumentsContract.buildRootUri(auth, "root"),
                DocumentsContract.Root.MIME_TYPE_ITEM),
            new Intent(Intent.ACTION_VIEW).setDataAndType(
                DocumentsContract.buildDocumentUri(auth, "root"),
                DocumentsContract.Document.MIME_TYPE_DIR),
        };
        for (Intent i : candidates) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A missing handler or a refused launch moves on to the next candidate, so false means
            // that neither intent started.
            try { act.startActivity(i); return true; }
            catch (ActivityNotFoundException | SecurityException ignore) {}
        }
        return false;
    }

    /** Hand one log/file to any app. */
    public static boolean share(Activity act, String docId, String title) {
        Uri uri = DocumentsContract.buildDocumentUri(authority(act), docId);
        Intent s = new Intent(Intent.ACTION_SEND);
        s.setType("text/plain");
        s.putExtra(Intent.EXTRA_STREAM, uri);
        s.putExtra(Intent.EXTRA_SUBJECT, title);
        // The URI goes both in EXTRA_STREAM and in ClipData, because the read-grant flag applies
        // to the URIs in the ClipData when the chooser forwards the intent.
        s.setClipData(ClipData.newRawUri(title, uri));
        s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(s, title);
        // NEW_TASK goes on the chooser rather than the inner intent, because the chooser is what
        // gets started.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { act.startActivity(chooser); return true; }
        catch (ActivityNotFoundException | SecurityException e) { return false; }
    }

    /** One-line device description for log headers. */
    public static String device() {
        // Built from Build constants only, in the form Android <release>, <manufacturer> <model>.
        return "Android " + android.os.Build.VERSION.RELEASE
            + ", " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }
}
