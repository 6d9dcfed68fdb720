/*
 * Asks the WebView page whether accountId currently has access, and optionally whether the page's
 * local epoch matches, then passes the script's answer to AccessJsCallback to pick a callback.
 */
package app.bridge;

import com.calrinor.mustamsakati.MainActivity;

import org.json.JSONObject;

public final class AccessCheckRunnable implements Runnable {
    public final MainActivity activity;
    public final Runnable onDenied;
    public final String accountId;
    public final long epoch;
    public final Runnable onAllowed;

    public AccessCheckRunnable(MainActivity activity, Runnable onDenied, String accountId, long epoch, Runnable onAllowed) {
        this.activity = activity;
        this.onDenied = onDenied;
        this.accountId = accountId;
        this.epoch = epoch;
        this.onAllowed = onAllowed;
    }

    @Override
    public final void run() {
        // onDenied runs on a dead activity or a non-true answer. onAllowed runs only when the
        // script returns true.
        if (!activity.ready) {
            onDenied.run();
            return;
        }
        StringBuilder sb = new StringBuilder("Boolean(window.MSK_CONFIG&&MSK_CONFIG.accessAllowed&&String(MSK_CONFIG.accountId)===");
        // JSONObject.quote makes accountId a quoted, escaped string literal for a strict string
        // comparison.
        sb.append(JSONObject.quote(accountId));
        // A negative epoch skips the epoch check; epoch 5 appends a test that MSKLocal.epoch() is
        // 5.
        sb.append(epoch < 0 ? "" : "&&window.MSKLocal&&MSKLocal.epoch()===" + epoch);
        sb.append(")");
        activity.webView.evaluateJavascript(sb.toString(), new AccessJsCallback(activity, onAllowed, onDenied));
    }
}
