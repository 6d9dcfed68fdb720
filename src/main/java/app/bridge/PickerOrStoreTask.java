/*
 * Runs one of three UI-side actions chosen by kind, with target cast to the matching owner:
 * reporting workspace_changed for a request, opening the system file picker, or opening the app's
 * store listing. Each outcome or error goes back through the owner's callbacks under the request
 * id held in value.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class PickerOrStoreTask implements Runnable {
    // 0: report a changed workspace, 1: open a file picker, otherwise: open the store page
    public final int kind;
    /**
     * Must be a FileBridge for kinds 0 and 1 and an UpdateChecker otherwise, or the cast throws
     * ClassCastException.
     */
    public final Object target;
    public final String value;

    public PickerOrStoreTask(Object target, String value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> ((FileBridge) target).callbacks.sendJsonResult(value, null, "workspace_changed");
            case 1 -> {
            FileBridge holder = (FileBridge) target;
            DelegateFactory replier = holder.callbacks;
            String requestId = value;
            String error = null;
            if (holder.pendingRequestId != null) error = "dialog_busy";
            else {
                // The request id is claimed before the picker launches with request code 16 and is
                // released if the launch throws, so a second pick gets dialog_busy.
                holder.pendingRequestId = requestId;
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                    holder.activity.startActivityForResult(intent, 16);
                } catch (Exception exception) {
                    holder.pendingRequestId = null;
                    error = "file_picker_unavailable";
                }
            }
            if (error != null) replier.sendJsonResult(requestId, null, error);
            }
            default -> {
            UpdateChecker manager = (UpdateChecker) target;
            String requestId = value;
            Context context = manager.activity;
            DelegateFactory replier = manager.callbacks;
            try {
                // The store app's market URI is tried first, then the web listing;
                // play_store_unavailable is sent only when both launches throw.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.mustamsakati")));
                replier.sendJsonResult(requestId, UpdateChecker.singleFlagJson("storeOpened"), null);
            } catch (Exception activationError) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.mustamsakati")));
                    replier.sendJsonResult(requestId, UpdateChecker.singleFlagJson("storeOpened"), null);
                } catch (Exception fallbackError) { replier.sendJsonResult(requestId, null, "play_store_unavailable"); }
            }
            }
        }
    }
}
