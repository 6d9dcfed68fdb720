/*
 * Records whether a page script answered true for the generation that was current when it was
 * sent, then counts the latch down so a waiting thread can read result.
 */
package app.bridge;

import android.webkit.ValueCallback;

import com.calrinor.mustamsakati.MainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AccessResultCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final AtomicBoolean result;
    public final long generation;
    public final CountDownLatch latch;

    public AccessResultCallback(MainActivity activity, AtomicBoolean result, long generation, CountDownLatch latch) {
        this.activity = activity;
        this.result = result;
        this.generation = generation;
        this.latch = latch;
    }

    @Override
    public final void onReceiveValue(String value) {
        // A stale generation or a not-ready activity stores false whatever the script returned.
        result.set(activity.ready && generation == activity.generation && "true".equals(value));
        latch.countDown();
    }
}
