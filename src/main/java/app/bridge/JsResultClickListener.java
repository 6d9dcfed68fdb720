/*
 * The mode picks the outcome: 0 and 2 confirm the JsResult, 1 cancels it, and any other mode
 * cancels it as a JsPromptResult, which AppWebChromeClient uses for a prompt's Cancel button.
 */
package app.bridge;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

// Resolves a JavaScript dialog result when one of its buttons is clicked.
public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final JsResult result;

    public JsResultClickListener(JsResult result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
            case 2:
                result.confirm();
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
