/*
 * Runs exactly one of two callbacks for a page script's answer.
 */
package app.bridge;

import android.webkit.ValueCallback;

import com.calrinor.mustamsakati.MainActivity;

public final class AccessJsCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final Runnable onTrue;
    public final Runnable onFalse;

    public AccessJsCallback(MainActivity activity, Runnable onTrue, Runnable onFalse) {
        this.activity = activity;
        this.onTrue = onTrue;
        this.onFalse = onFalse;
    }

    @Override
    public final void onReceiveValue(String value) {
        // evaluateJavascript delivers JSON text, so only a boolean true arrives as true; null, any
        // other text or a no longer ready activity chooses onFalse.
        if (!activity.ready || !"true".equals(value)) {
            onFalse.run();
        } else {
            onTrue.run();
        }
    }
}
