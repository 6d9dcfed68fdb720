/*
 * Cancels a JavaScript dialog's result when the user dismisses its AlertDialog, so the page is not
 * left waiting. Modes 0 and 1 cancel a plain JsResult; any other mode casts to JsPromptResult
 * first.
 */
package app.bridge;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsResultCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final JsResult result;

    public JsResultCancelListener(JsResult result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        switch (mode) {
            case 0:
                result.cancel();
                break;
            case 1:
                result.cancel();
                break;
            default:
                ((JsPromptResult) result).cancel();
                break;
        }
    }
}
