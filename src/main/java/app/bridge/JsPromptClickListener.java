/*
 * One click handler serves three dialogs, chosen by mode. Mode 0 confirms a JavaScript prompt with
 * the text field's contents. Mode 1 drops a pending document save and reports false. Any other
 * mode ends an update attempt.
 */
package app.bridge;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

/** Shared click handler: confirms a prompt, declines a document save, or cancels an update, by mode. */
public final class JsPromptClickListener implements DialogInterface.OnClickListener {
    public final int mode; public final Object owner, value;
    public JsPromptClickListener(Object owner, Object value, int mode) { this.mode = mode; this.owner = owner; this.value = value; }
    @Override public final void onClick(DialogInterface dialog, int which) {
        if (mode == 0) ((JsPromptResult) owner).confirm(((EditText) value).getText().toString());
        else if (mode == 1) {
            DocumentSaver saver = (DocumentSaver) owner;
            String callbackId = (String) value;
            saver.clearPendingSave();
            saver.callback.deliver(callbackId, Boolean.FALSE, null);
        } else {
            UpdateChecker checker = (UpdateChecker) owner;
            String callbackId = (String) value;
            // Clearing busy lets a later startUpdate run; the reply delivered is
            // {"cancelled":true}.
            checker.busy = false;
            checker.callbacks.deliver(callbackId, UpdateChecker.singleFlagJson("cancelled"), null);
        }
    }
}
