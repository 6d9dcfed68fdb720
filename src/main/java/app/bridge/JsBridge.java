package app.bridge;

import android.webkit.JavascriptInterface;

import com.calrinor.mustamsakati.MainActivity;

// JavascriptInterface methods are invoked off the main thread, so each message is
// handed to the activity's executor.
public final class JsBridge {
  public final MainActivity activity;

  public JsBridge(MainActivity activity) { this.activity = activity; }

  @JavascriptInterface
  public void postMessage(String raw) {
    // 188,743,680 characters is 180 MiB. Null or longer messages are dropped with no reply.
    if (raw == null || raw.length() > 188_743_680) return;
    // Parsing and handling run on the executor, not on the WebView thread that called this method.
    activity.ioExecutor.execute(new BridgeTask2(this, raw, 0));
  }

}
