package app.bridge;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** Resolves a JavaScript dialog when a button is pressed; mode 1 cancels, any other mode confirms. */
public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode; public final JsResult result;
    public JsDialogClickListener(JsResult result, int mode) { this.mode = mode; this.result = result; }
    /**
     * Mode 1 answers the page with cancel, while every other mode confirms the dialog.
     */
    @Override public final void onClick(DialogInterface dialog, int which) {
        if (mode == 1) result.cancel(); else result.confirm();
    }
}
