/*
 * Settles a save whose file name already exists, or performs the final write. FileWriteTask posts
 * kind 0 to the UI thread, where a three-way dialog appears; each button's listener gets the same
 * request data, so the write can finish after the user chooses.
 */
package app.bridge;

import android.app.AlertDialog;
import android.net.Uri;

/**
 * Kind 0 asks whether an existing file should be replaced or saved as a new
 * copy; any other kind writes over the given Uri.
 */
public final class ConflictSaveTask implements Runnable {
    public final int kind;
    public final DocumentSaver saver;
    public final String requestId;
    public final String fileName;
    public final String mimeType;
    public final byte[] bytes;
    public final DocumentTarget target;
    public final Uri uri;

    /**
     * Parameters arrive in a different order from the fields; u is the existing document, and k
     * picks the branch in run.
     */
    public ConflictSaveTask(DocumentSaver d, String r, DocumentTarget t, String n, String m, byte[] b, Uri u, int k) {
        saver = d; requestId = r; target = t; fileName = n; mimeType = m; bytes = b; uri = u; kind = k;
    }

    @Override public void run() {
        if (kind == 0) {
            new AlertDialog.Builder(saver.activity).setTitle("Mustamsakati")
                .setMessage("\u0627\u0644\u0645\u0644\u0641 \u0645\u0648\u062c\u0648\u062f. \u0627\u0633\u062a\u0628\u062f\u0627\u0644\u0647 \u0623\u0645 \u062d\u0641\u0638 \u0646\u0633\u062e\u0629 \u062c\u062f\u064a\u062f\u0629\u061f\nFile exists. Replace it or save a new copy?")
                .setPositiveButton("\u0627\u0633\u062a\u0628\u062f\u0627\u0644 / Replace", new ReplaceClickListener(saver, requestId, target, fileName, mimeType, bytes, uri))
                .setNegativeButton("\u0646\u0633\u062e\u0629 \u062c\u062f\u064a\u062f\u0629 / New copy", new NewCopyClickListener(saver, requestId, target, fileName, mimeType, bytes))
                .setNeutralButton(android.R.string.cancel, new JsPromptClickListener(saver, requestId, 1))
                .setOnCancelListener(new CancelListener(saver, requestId, 0)).show();
        } else {
            // This is the call FileWriteTask makes for the "overwrite" option, here always with
            // the existing Uri instead of null.
            saver.write(requestId, target, fileName, mimeType, bytes, uri);
        }
    }
}
