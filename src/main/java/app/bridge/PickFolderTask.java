/*
 * Handles two bridge jobs. One is the end of printing: kind 0 moves to the UI thread as kind 1,
 * which tells the page afterprint happened and answers its request. The other opens the system
 * folder picker: it records the pending request and scope on the document saver, and a busy error
 * comes back if a folder or save dialog is already open.
 */
package app.bridge;

import android.content.Intent;

import com.calrinor.mustamsakati.MainActivity;

import org.json.JSONObject;

/**
 * Bridge jobs selected by kind. Kind 0 moves the after-print handling to the UI
 * thread. Kind 1 fires the page's afterprint event and answers the request. Any
 * other kind opens the system folder picker.
 */
public final class PickFolderTask implements Runnable {

    public final int kind;
    public final JsBridge bridge;
    public final JSONObject args;
    public final String requestId;
    /**
     * This constructor always makes the folder-picker kind.
     */
    public PickFolderTask(JsBridge b, String r, JSONObject a) { kind = 2; bridge = b; requestId = r; args = a; }
    public PickFolderTask(JsBridge b, JSONObject a, String r, int k) { bridge = b; args = a; requestId = r; kind = k; }
    @Override public void run() {
        switch (kind) {
            case 0:
                // WebView calls must run on the UI thread, so the job re-posts itself as kind 1.
                bridge.activity.runOnUiThread(new PickFolderTask(bridge, args, requestId, 1));
                return;
            case 1:
                {
                    MainActivity activity = bridge.activity;
                    // Only answer for the page generation that asked to print.
                    if (activity.ready && args.optLong("_nativeGeneration", -1L) == activity.generation) {
                        activity.webView.evaluateJavascript("window.dispatchEvent(new Event(\"afterprint\"))", null);
                        activity.deliverResult(requestId, Boolean.TRUE, null);
                    }
                    return;
                }
            default:
                {
                    DocumentSaver doc = bridge.activity.fileController;
                    // Only one folder or save dialog may be pending at a time.
                    if (doc.pendingFolderRequestId != null || doc.pendingSaveRequestId != null) {
                        doc.callback.deliver(requestId, null, "dialog_busy");
                        return;
                    }
                    try {
                        // If validate throws, the catch below returns its message to the page and
                        // clears the pending fields.
                        doc.pendingFolderScope = DocumentSaver.validate(args);
                        doc.pendingFolderRequestId = requestId;
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        // Request code 15 identifies this picker's result when it returns to the
                        // activity.
                        doc.activity.startActivityForResult(intent, 15);
                    } catch (Exception e) {
                        // Clearing both fields here keeps a failed launch from leaving later
                        // requests stuck at dialog_busy.
                        doc.pendingFolderRequestId = null;
                        doc.pendingFolderScope = null;
                        doc.callback.deliver(requestId, null, e.getMessage());
                    }
                    return;
                }
        }
    }
}
