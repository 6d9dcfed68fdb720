/*
 * Writes bytes a page asked to save, on a background executor. The constructor used sets kind: a
 * resolved target, a document Uri already chosen, or a request whose target must first be resolved
 * and checked for a same-named file. Results and errors go back through the saver's callback under
 * the request id. The one exception is an "ask" conflict, which hands off to a UI dialog.
 */
package app.bridge;

import android.net.Uri;

import com.calrinor.mustamsakati.MainActivity;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Document writes selected by kind. Kind 0 writes into an already resolved
 * target. Kind 1 writes into a chosen document Uri. Kind 2 resolves the target
 * and handles an existing file according to the "conflict" option.
 */
public final class FileWriteTask implements Runnable {

    public final int kind;
    public final String fileName;
    public final String requestId;
    // Kinds 0 and 2: the type passed on to the saver; kind 1: the save options.
    public final Object data;
    // Kind 0: the resolved target; kind 1: the document Uri; kind 2: the request options.
    public final Object target;
    public final DocumentSaver saver;
    public final byte[] bytes;
    /**
     * The three constructors differ only in parameter order, and that order alone sets kind 0, 1
     * or 2.
     */
    public FileWriteTask(DocumentSaver d, String r, DocumentTarget t, String n, String m, byte[] b) { saver = d; requestId = r; target = t; fileName = n; data = m; bytes = b; kind = 0; }
    public FileWriteTask(DocumentSaver d, JSONObject a, Uri u, byte[] b, String r, String n) { saver = d; data = a; target = u; bytes = b; requestId = r; fileName = n; kind = 1; }
    public FileWriteTask(DocumentSaver d, JSONObject a, String m, String n, String r, byte[] b) { saver = d; target = a; data = m; fileName = n; requestId = r; bytes = b; kind = 2; }
    @Override public void run() {
        switch (kind) {
            case 0:
                saver.write(requestId, (DocumentTarget) target, fileName, (String) data, bytes, null);
                return;
            case 1:
                {
                    JSONObject options = (JSONObject) data;
                    Uri uri = (Uri) target;
                    MainActivity activity = saver.activity;
                    try {
                        // Authorization comes before the Uri is opened, so a refused save writes
                        // nothing and reports save_failed.
                        activity.authorizeOutput("save", options);
                        // Mode "wt" truncates, so a shorter file leaves no tail of older content.
                        try (OutputStream stream = activity.getContentResolver().openOutputStream(uri, "wt")) {
                            // A null stream becomes an exception here, so it ends as save_failed
                            // like any other failure.
                            if (stream == null) throw new IOException();
                            stream.write(bytes);
                            stream.flush();
                        }
                        saver.callback.deliver(requestId,
                            new JSONObject().put("saved", true).put("name", fileName).put("uri", uri.toString()), null);
                    } catch (Exception e) {
                        // Every failure on this path, including authorization, reaches the page
                        // only as "save_failed".
                        saver.callback.deliver(requestId, null, "save_failed");
                    }
                    return;
                }
            default:
                {
                    JSONObject request = (JSONObject) target;
                    String mimeType = (String) data;
                    try {
                        DocumentTarget documentTarget = saver.resolveTarget(mimeType, request);
                        Uri existing = documentTarget.findUri(fileName);
                        // If the "conflict" option is missing, getString throws and the error
                        // reaches the page through the catch below.
                        if (existing != null && request.getString("conflict").equals("ask")) {
                            // The dialog runs on the UI thread and finishes the save itself, so
                            // this task returns without writing.
                            saver.activity.runOnUiThread(new ConflictSaveTask(saver, requestId, documentTarget, fileName, mimeType, bytes, existing, 0));
                            return;
                        }
                        // Only "overwrite" passes the existing Uri, which may still be null if no
                        // file matched; any other value passes null.
                        saver.write(requestId, documentTarget, fileName, mimeType, bytes,
                            request.getString("conflict").equals("overwrite") ? existing : null);
                    } catch (Exception e) { saver.clearPendingSave(); saver.callback.deliver(requestId, null, e.getMessage()); }
                    return;
                }
        }
    }
}
