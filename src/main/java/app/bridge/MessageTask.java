/*
 * Each task holds an update checker, a value and a kind, and run switches on the kind. The message
 * and dialog branches check checker.closed first; the default branch does not. The dialog passes
 * English and translated texts to checker.pick.
 */
package app.bridge;

import android.app.AlertDialog;
import android.widget.Toast;

import app.update.UpdateChecker;
import app.update.UpdateDialogListener;
import app.update.UpdateInfo;

/**
 * UI-thread step of the update checker: kind 1 shows a message, kind 2 offers a verified update,
 * any other kind runs the given Runnable.
 */
public final class MessageTask implements Runnable {
    public final UpdateChecker checker;
    public final Object value;
    /**
     * The kind also fixes what value must hold: a String for 1, an UpdateInfo for 2, and a
     * Runnable otherwise. A mismatch throws ClassCastException in run.
     */
    public final int kind;

    public MessageTask(UpdateChecker checker, Object value, int kind) {
        this.checker = checker;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            // closed is read when the task runs, not when it is posted, so a message queued before
            // closing is dropped.
            case 1 -> { if (!checker.closed) Toast.makeText(checker.activity, (String) value, Toast.LENGTH_LONG).show(); }
            case 2 -> {
                if (checker.closed) return;
                UpdateInfo info = (UpdateInfo) value;
                // Both buttons get an UpdateDialogListener for the same info, told apart only by
                // the last argument: 0 for Download, 1 for skip.
                new AlertDialog.Builder(checker.activity)
                        .setTitle(checker.pick("Update available", "\u062a\u062d\u062f\u064a\u062b \u0645\u062a\u0648\u0641\u0631"))
                        .setMessage(checker.pick("Version " + info.version + " is available. Download and install it now?",
                                "\u0627\u0644\u0625\u0635\u062f\u0627\u0631 " + info.version + " \u0645\u062a\u0648\u0641\u0631. \u0647\u0644 \u062a\u0631\u064a\u062f \u062a\u0646\u0632\u064a\u0644\u0647 \u0648\u062a\u062b\u0628\u064a\u062a\u0647 \u0627\u0644\u0622\u0646\u061f"))
                        .setPositiveButton(checker.pick("Download", "\u062a\u0646\u0632\u064a\u0644"), new UpdateDialogListener(checker, info, 0))
                        .setNegativeButton(checker.pick("Skip this version", "\u062a\u062e\u0637\u064a \u0647\u0630\u0627 \u0627\u0644\u0625\u0635\u062f\u0627\u0631"), new UpdateDialogListener(checker, info, 1))
                        .show();
            }
            // This runs even after the checker is closed.
            default -> ((Runnable) value).run();
        }
    }
}
