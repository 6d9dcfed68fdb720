package app.bridge;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;



/** Cancels a JavaScript prompt, or flags a running task as cancelled, when the dialog is dismissed. */
public final class JsPromptCancelListener implements DialogInterface.OnCancelListener {
    public final int mode; public final Object owner;
    public JsPromptCancelListener(Object owner, int mode) { this.mode = mode; this.owner = owner; }
    @Override public final void onCancel(DialogInterface dialog) {
        // For mode 0 the owner must be a JsPromptResult. Otherwise it is an app.update.UpdateChecker, which
        // only gets its flag set.
        if (mode == 0) ((JsPromptResult) owner).cancel(); else ((app.update.UpdateChecker) owner).cancelled = true;
    }
}
