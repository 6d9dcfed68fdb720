package app.bridge;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** Cancels a JavaScript dialog's result when the dialog is dismissed. */
public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int mode; public final JsResult result;
    public JsDialogCancelListener(JsResult result, int mode) { this.mode = mode; this.result = result; }
    /**
     * The mode is not consulted: dismissing the dialog without a button always cancels.
     */
    @Override public final void onCancel(DialogInterface dialog) {
        result.cancel();
    }
}
