package app.bridge;

import android.webkit.ValueCallback;

import com.calrinor.mustamsakati.MainActivity;

/**
 * onTrue runs only for the exact string "true" while the activity is alive. null, "false", any
 * other value, or a dead activity runs onFalse.
 */
public final class AccessJsCallback implements ValueCallback {
    public final MainActivity activity;
    public final Runnable onTrue;
    public final Runnable onFalse;

    public AccessJsCallback(MainActivity activity, Runnable onTrue, Runnable onFalse) {
        this.activity = activity;
        this.onTrue = onTrue;
        this.onFalse = onFalse;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        MainActivity mainActivity = activity;
        Runnable runnable = onTrue;
        Runnable runnable2 = onFalse;
        String str = (String) obj;
        if (!mainActivity.ready || !"true".equals(str)) {
            runnable2.run();
        } else {
            runnable.run();
        }
    }
}
