/*
 * Asks the page in the activity's WebView whether the account is allowed, is not a guest or demo,
 * and matches accountId. When epoch is 0 or more, it also asks whether the local store epoch
 * matches. The expression is evaluated asynchronously, and its answer goes to AccessResultCallback
 * together with result, generation and latch.
 */
package app.bridge;

import com.calrinor.mustamsakati.MainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class AccessCheck implements Runnable {
    public final MainActivity activity;
    public final long generation;
    public final CountDownLatch latch;
    public final String accountId;
    public final long epoch;
    public final AtomicBoolean result;


    public AccessCheck(MainActivity activity, long generation, CountDownLatch latch, String accountId,
                long epoch, AtomicBoolean result) {
        this.activity = activity;
        this.generation = generation;
        this.latch = latch;
        this.accountId = accountId;
        this.epoch = epoch;
        this.result = result;
    }

    @Override
    public final void run() {
        // If the page is not ready or was reloaded since generation was taken, no script runs, the
        // latch is released at once, and result is left unchanged.
        if (
                !activity.ready ||
                        generation != activity.generation
        ) {
            latch.countDown();
            return;
        }
        // JSONObject.quote makes accountId a quoted, escaped string literal, so quotes or
        // backslashes in the id stay inside it. An epoch below 0 drops the epoch test.
        String script = "Boolean(window.MSK_CONFIG&&MSK_CONFIG.accessAllowed&&!MSK_CONFIG.guest" +
                "&&!MSK_CONFIG.demo&&!window.BYB_TOOL_CONTEXT?.demo" +
                "&&!document.body.classList.contains('demo-preview')" +
                "&&String(MSK_CONFIG.accountId)===" + JSONObject.quote(accountId) +
                (epoch < 0 ? "" : "&&window.MSKLocal&&MSKLocal.epoch()===" + epoch) +
                ")";
        activity.webView.evaluateJavascript(
                script,
                new AccessResultCallback(activity, result, generation, latch)
        );
    }
}
