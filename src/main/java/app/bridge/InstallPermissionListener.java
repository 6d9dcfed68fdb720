/*
 * Handles the Continue button of the update dialog: when package installs may be requested it
 * queues the download task on the updater's executor, otherwise it opens this app's
 * unknown-sources settings screen and tells the page.
 */
package app.bridge;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public final class InstallPermissionListener implements DialogInterface.OnClickListener {
    public final UpdateChecker updater;
    public final JSONObject manifest;
    public final String requestId;

    public InstallPermissionListener(UpdateChecker updater, String requestId, JSONObject manifest) {
        this.updater = updater;
        this.requestId = requestId;
        this.manifest = manifest;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Context context = updater.activity;
        // canRequestPackageInstalls reflects the user's per-app setting, not just the manifest
        // declaration.
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            // busy is released before leaving, so a new request works once the user grants
            // permission.
            updater.busy = false;
            try {
                context.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + context.getPackageName())));
                updater.callbacks.sendJsonResult(requestId, UpdateChecker.singleFlagJson("permissionRequired"), null);
            } catch (Exception unused) {
                // Reached when the settings screen cannot be started.
                updater.callbacks.sendJsonResult(requestId, null, "installer_permission_required");
            }
        } else {
            updater.executor.execute(new UpdateDownloadTask(updater, requestId, manifest));
        }
    }
}
