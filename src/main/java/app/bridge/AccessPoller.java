/*
 * Polls the page every second so FlagSecureCallback can set or clear FLAG_SECURE.
 */
package app.bridge;

import com.calrinor.mustamsakati.MainActivity;

public final class AccessPoller implements Runnable {
    public final MainActivity activity;

    public AccessPoller(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.webView != null && activity.ready) {
            // True only for an allowed account whose id is a positive integer without leading
            // zeros, such as 42 but not 042, and which is neither demo nor guest.
            activity.webView.evaluateJavascript("Boolean(window.MSK_CONFIG?.accessAllowed&&/^[1-9][0-9]*$/.test(String(MSK_CONFIG.accountId))&&!MSK_CONFIG.demo&&!MSK_CONFIG.guest)", new FlagSecureCallback(this, activity.generation));
        }
        activity.mainHandler.postDelayed(this, 1000L);
    }
}
