package app.bridge;

import com.calrinor.mustamsakati.MainActivity;

import org.json.JSONObject;

/**
 * Asks the page whether access is still granted for accountId, then runs one of the two runnables.
 */
public final class AccessCheckRunnable implements Runnable {
    public final MainActivity activity;
    public final Runnable onAllowed;
    public final String accountId;
    public final long epoch;
    public final Runnable onDenied;

    public AccessCheckRunnable(MainActivity activity, Runnable onAllowed, String str, long j, Runnable runnable) {
        this.activity = activity;
        this.onAllowed = onAllowed;
        this.accountId = str;
        this.epoch = j;
        this.onDenied = runnable;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = activity;
        Runnable runnable = onAllowed;
        String str = accountId;
        long j = epoch;
        Runnable runnable2 = onDenied;
        // The runnable stored as onAllowed is the one run on a dead activity or a non-true answer.
        // onDenied runs only when the script returns true.
        if (!mainActivity.ready) {
            runnable.run();
            return;
        }
        StringBuilder sb = new StringBuilder("Boolean(window.MSK_CONFIG&&MSK_CONFIG.accessAllowed&&String(MSK_CONFIG.accountId)===");
        // JSONObject.quote turns accountId into an escaped JS string literal, so it cannot alter
        // the expression.
        sb.append(JSONObject.quote(str));
        // A negative epoch skips the MSKLocal.epoch() comparison.
        sb.append(j < 0 ? "" : "&&window.MSKLocal&&MSKLocal.epoch()===" + j);
        sb.append(")");
        mainActivity.webView.evaluateJavascript(sb.toString(), new AccessJsCallback(mainActivity, runnable2, runnable));
    }
}
