package app.bridge;

import android.webkit.ValueCallback;

import com.calrinor.mustamsakati.MainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the page's answer and releases the thread waiting on latch.
 */
public final class AccessResultCallback implements ValueCallback {
    public final MainActivity activity;
    public final AtomicBoolean result;
    public final long epoch;
    public final CountDownLatch latch;

    public AccessResultCallback(MainActivity activity, AtomicBoolean atomicBoolean, long j, CountDownLatch countDownLatch) {
        this.activity = activity;
        this.result = atomicBoolean;
        this.epoch = j;
        this.latch = countDownLatch;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        MainActivity mainActivity = activity;
        AtomicBoolean atomicBoolean = result;
        long j = epoch;
        CountDownLatch countDownLatch = latch;
        String str = (String) obj;
        // The result is true only while alive, with generation unchanged since the script was
        // sent, and the answer exactly "true". Stale or null answers count as false. countDown
        // always runs, so the waiter never hangs.
        atomicBoolean.set(mainActivity.ready && j == mainActivity.generation && "true".equals(str));
        countDownLatch.countDown();
    }
}
