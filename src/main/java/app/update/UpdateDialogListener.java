package app.update;

import app.bridge.BridgeTask;
import app.bridge.JsPromptCancelListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** Handles the buttons of the update prompt: download and install, or skip this version. */
public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    /**
     * Kind 0 is the download button; any other value records the version as skipped.
     */
    public final int kind;
    public final UpdateChecker checker;
    public final UpdateInfo info;

    public UpdateDialogListener(UpdateChecker checker, UpdateInfo info, int kind) {
        this.kind = kind;
        this.checker = checker;
        this.info = info;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                /** Asks for install permission first, otherwise shows progress and starts the download. */
                // A closed checker, or one already busy with a check or download, ignores the tap,
                // so a second tap cannot start a parallel download.
                if (checker.closed || checker.busy) return;
                // Without install permission, busy stays false and nothing is queued, so the user
                // can grant it and start again.
                if (!checker.activity.getPackageManager().canRequestPackageInstalls()) {
                    new AlertDialog.Builder(checker.activity)
                            .setTitle(checker.pick("Allow this update", "السماح بالتحديث"))
                            .setMessage(checker.pick("Allow installation from this app in Android Settings, then choose Check for updates again.", "اسمح بالتثبيت من هذا التطبيق في إعدادات Android، ثم اختر التحقق من التحديثات مرة أخرى."))
                            .setPositiveButton(checker.pick("Settings", "الإعدادات"), new DialogActionListener(checker, 0))
                            .setNegativeButton(android.R.string.cancel, null).show();
                    return;
                }
                // Set before queuing the task. Resetting cancelled keeps a cancel from an earlier
                // download from stopping this one.
                checker.busy = true;
                checker.cancelled = false;
                android.widget.ProgressBar bar = new android.widget.ProgressBar(checker.activity, null, android.R.attr.progressBarStyleHorizontal);
                // The bar counts from 0 to 100.
                bar.setMax(100); bar.setPadding(24, 16, 24, 16);
                (checker.progressDialog = new AlertDialog.Builder(checker.activity)
                        .setTitle(checker.pick("Downloading update", "تنزيل التحديث"))
                        .setView(bar).setNegativeButton(checker.pick("Cancel", "إلغاء"), new DialogActionListener(checker, 1))
                        .setOnCancelListener(new JsPromptCancelListener(checker, 1)).create()).show();
                checker.executor.execute(new BridgeTask(checker, info, bar, 8));
                return;
            }
            default: {
                /** Remembers this version as skipped. */
                // One key per app id, so a later skip overwrites the earlier version; apply()
                // writes in the background.
                checker.activity.getSharedPreferences("mrtech-updates", Activity.MODE_PRIVATE)
                        .edit().putString("skip-" + checker.appId, info.version).apply();
                return;
            }
        }
    }
}
