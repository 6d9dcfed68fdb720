package app.bridge;

import android.webkit.ValueCallback;

/**
 * The window is left capturable only on a "true" answer for the current generation. A stale or
 * missing answer sets FLAG_SECURE.
 */
public final class FlagSecureCallback implements ValueCallback {
    public final AccessPoller poller;
    public final long epoch;

    public FlagSecureCallback(AccessPoller accessPoller, long j) {
        poller = accessPoller;
        this.epoch = j;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        AccessPoller accessPoller = poller;
        long j = epoch;
        String str = (String) obj;
        // 8192 = WindowManager.LayoutParams.FLAG_SECURE
        if (accessPoller.activity.ready && j == accessPoller.activity.generation && "true".equals(str)) {
            accessPoller.activity.getWindow().clearFlags(8192);
        } else {
            accessPoller.activity.getWindow().addFlags(8192);
        }
    }
}
