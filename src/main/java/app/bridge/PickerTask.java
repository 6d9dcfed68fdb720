/*
 * Runs on the UI thread for FileBridge: kind 0 only replies workspace_changed for a request, and
 * any other kind opens the system document picker. The bridge allows one open picker at a time
 * through pendingRequestId, which this task sets before launching and clears if the launch fails.
 */
package app.bridge;

import android.content.Intent;

public final class PickerTask implements Runnable {
    public final int kind;
    public final FileBridge bridge;
    public final String requestId;

    public PickerTask(FileBridge bridge, String requestId, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        if (this.kind == 0) {
            this.bridge.callbacks.deliver(this.requestId, null, "workspace_changed");
            return;
        }

        String error;
        // A busy bridge replies dialog_busy and leaves the existing pending id unchanged.
        if (bridge.pendingRequestId != null) {
            error = "dialog_busy";
        } else {
            // Claimed before launch so the handler for request code 16 can match the result. It is
            // cleared below if the launch throws.
            bridge.pendingRequestId = requestId;
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
                bridge.activity.startActivityForResult(intent, 16);
                return;
            } catch (Exception ignored) {
                bridge.pendingRequestId = null;
                error = "file_picker_unavailable";
            }
        }
        bridge.callbacks.deliver(requestId, null, error);
    }
}
