/*
 * Applies the poller's answer to the window: FLAG_SECURE is cleared only for a true answer from
 * the current generation.
 */
package app.bridge;

import android.view.WindowManager;
import android.webkit.ValueCallback;

public final class FlagSecureCallback implements ValueCallback<String> {
    public final AccessPoller poller;
    public final long generation;

    public FlagSecureCallback(AccessPoller poller, long generation) {
        this.poller = poller;
        this.generation = generation;
    }

    @Override
    public final void onReceiveValue(String value) {
        // Stale generations, a not-ready activity and any other answer all add the flag, so any
        // doubt leaves FLAG_SECURE on.
        if (poller.activity.ready && generation == poller.activity.generation && "true".equals(value)) {
            poller.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            poller.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
