/*
 * Runs one of three UI-side steps for print and save-folder requests. The three-argument
 * constructor always builds mode 2, which opens the system folder picker for the export handler.
 * The four-argument constructor sets mode 0, which re-posts itself as mode 1 on the UI thread, or
 * mode 1, which tells the page that printing finished.
 */
package app.bridge;

import android.content.Intent;

import org.json.JSONObject;

public final class PrintOrFolderTask implements Runnable {
    public final int mode;
    public final JsBridge bridge;
    public final String requestId;
    public final JSONObject options;

    public PrintOrFolderTask(JsBridge bridge, String requestId, JSONObject options) {
        mode = 2;
        this.bridge = bridge;
        this.requestId = requestId;
        this.options = options;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                JsBridge bridge = this.bridge;
                JSONObject options = this.options;
                String requestId = this.requestId;
                bridge.activity.runOnUiThread(new PrintOrFolderTask(bridge, options, requestId, 1));
                break;
            case 1:
                bridge = this.bridge;
                options = this.options;
                requestId = this.requestId;
                // The afterprint event and the reply are sent only while the activity is alive and
                // the options' _nativeGeneration equals the current generation; otherwise nothing
                // is posted at all.
                if (bridge.activity.alive && options.optLong("_nativeGeneration", -1) == bridge.activity.generation) {
                    bridge.activity.webView.evaluateJavascript("window.dispatchEvent(new Event(\"afterprint\"))", null);
                    bridge.activity.postResult(requestId, Boolean.TRUE, null);
                }
                break;
            default:
                bridge = this.bridge;
                requestId = this.requestId;
                options = this.options;
                ExportManager saveHandler = bridge.activity.saveHandler;
            // A folder pick is refused while either lastId or requestId on the export handler is
            // set, so only one picker result is awaited at a time.
            if (saveHandler.lastId != null || saveHandler.requestId != null) {
                saveHandler.replier.sendResult(requestId, null, "dialog_busy");
            } else {
                try {
                    saveHandler.lastName = ExportManager.validateScope(options);
                    saveHandler.lastId = requestId;
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    saveHandler.activity.startActivityForResult(intent, 15);
                } catch (Exception error) {
                    // Both fields are cleared on any failure, including a bad scope or a failed
                    // picker launch, so the busy check above doesn't block later requests.
                    saveHandler.lastId = null;
                    saveHandler.lastName = null;
                    saveHandler.replier.sendResult(requestId, null, error.getMessage());
                }
            }
                break;
        }
    }

    public PrintOrFolderTask(JsBridge bridge, JSONObject options,
            String requestId, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.options = options;
        this.requestId = requestId;
    }
}
