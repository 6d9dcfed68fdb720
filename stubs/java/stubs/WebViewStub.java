/*
 * Stand-in for the WebView's script engine running the bundled web app, and for its renderer. As
 * a Robolectric shadow of WebView (registered in robolectric.properties), it records every script
 * the app runs in the WebView and answers the access questions as a page whose MSK_CONFIG holds
 * {@link #account} would (no account: every question is answered false); the renderer's print
 * adapter lays out and writes one page.
 */
package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewStub extends ShadowWebView {
  static final String ACCOUNT_TEST = "String(MSK_CONFIG.accountId)===";
  public static final List<String> scripts = new CopyOnWriteArrayList<>();
  public static volatile String account;

  @Implementation @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    scripts.add(script);
    if (callback != null && script.startsWith("Boolean(window.MSK_CONFIG")) {
      String answer = answer(script);
      new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
    }
  }

  static String answer(String script) {
    if (account == null || script.contains("MSKLocal.epoch()")) return "false";
    int at = script.indexOf(ACCOUNT_TEST);
    return at < 0 || script.startsWith(JSONObject.quote(account), at + ACCOUNT_TEST.length()) ? "true" : "false";
  }

  /** The WebView's renderer stand-in: a print adapter for one page. */
  @Implementation
  protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
    return new PrintDocumentAdapter() {
      @Override public void onLayout(PrintAttributes old, PrintAttributes now, CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).setPageCount(1).build(), true);
      }
      @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal signal, WriteResultCallback callback) {
        callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
      }
    };
  }
}
