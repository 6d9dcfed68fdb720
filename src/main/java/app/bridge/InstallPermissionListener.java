package app.bridge;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Continue handler of the update dialog.
 */
public final class InstallPermissionListener implements DialogInterface.OnClickListener {
    public final UpdateChecker updater;
    public final JSONObject manifest;
    public final String requestId;

    public InstallPermissionListener(UpdateChecker updateManager, String str, JSONObject jSONObject) {
        updater = updateManager;
        this.requestId = str;
        manifest = jSONObject;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        UpdateChecker updateManager = updater;
        DelegateFactory scriptCallback = updateManager.bridge;
        String str = requestId;
        Context context = updateManager.activity;
        // Without the unknown-sources grant, the installer would refuse the file. The user is sent
        // to that settings page instead, and busy is cleared so the update can be started again
        // afterwards.
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            updateManager.busy = false;
            try {
                context.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + context.getPackageName())));
                // Replies {"permissionRequired": true}. If no activity handles the settings
                // intent, an error code is sent instead.
                scriptCallback.sendJsonResult(str, UpdateChecker.singleFlagJson("permissionRequired"), null);
            } catch (Exception unused) {
                scriptCallback.sendJsonResult(str, null, "installer_permission_required");
            }
        } else {
            // The download runs on the executor, never on the UI thread.
            updateManager.executor.execute(new UpdateDownloadTask(updateManager, str, manifest));
        }
    }
}
