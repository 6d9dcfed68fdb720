package com.calrinor.mustamsakati;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.bridge.JsBridge;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStoreStub;
import stubs.DocumentTreeStub;
import stubs.MediaStoreStub;

/**
 * Plays the bundled web app for the start and the tests: records every script the activity runs in
 * the WebView, and answers the access questions as a page whose MSK_CONFIG holds {@link #account}
 * (no account: every question is answered false); also stands in for the WebView's renderer and
 * the print service, and registers the storage stand-ins. Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
  static final String RESULT = "window.dispatchEvent(new CustomEvent('msk-native-result',{detail:";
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

  /** The print service: takes the job the app hands to PrintManager. */
  @Implements(PrintManager.class)
  public static class PrintService {
    public static volatile PrintDocumentAdapter adapter;
    public static volatile PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      PrintService.adapter = adapter;
      PrintService.attributes = attributes;
      return null;
    }
  }

  /** Opens the app as the launcher does and lets the start page finish loading. */
  public static MainActivity start(String account) {
    AndroidKeyStoreStub.install();
    Page.account = account;
    scripts.clear();
    // Each test is a fresh process: no instance of an earlier test is live.
    MainActivity.activeRef = new WeakReference<>(null);
    // The device's ANDROID_ID, which deviceKey hashes.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c01d4e3a687");
    Robolectric.setupContentProvider(MediaStoreStub.class, "media");
    Robolectric.setupContentProvider(DocumentTreeStub.class, DocumentTreeStub.AUTHORITY);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    finishLoading(activity);
    return activity;
  }

  /** The WebView's page start and finish for the URL it last loaded. */
  public static void finishLoading(MainActivity activity) {
    String url = shadowOf(activity.webView).getLastLoadedUrl();
    shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, url, null);
    shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url);
  }

  /** Runs the main looper, with the workers going on, for about this long. */
  public static void idle(long millis) throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper, with the workers going on, until the condition holds; fails after 10 s. */
  public static void until(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The latest dialog whose message holds this text, once a person would have read it. */
  public static AlertDialog dialog(String text) throws InterruptedException {
    until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ShadowAlertDialog.reset();
    idle(100);
    return dialog;
  }

  /** Posts one page message through the AndroidNative interface the activity registered. */
  public static void post(MainActivity activity, String message) {
    ((JsBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidNative")).postMessage(message);
  }

  public static void post(MainActivity activity, String id, String action, JSONObject payload) throws Exception {
    post(activity, new JSONObject().put("id", id).put("action", action).put("payload", payload).toString());
  }

  /** The reply with this id, or null; each reply is {id, data, error}. */
  public static JSONObject reply(String id) throws Exception {
    for (String script : scripts) {
      if (!script.startsWith(RESULT)) continue;
      JSONObject detail = new JSONObject(script.substring(RESULT.length(), script.length() - 3));
      if (id.equals(detail.getString("id"))) return detail;
    }
    return null;
  }

  /** Keeps the main looper running until the reply arrives or the time is up. */
  public static JSONObject await(String id, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      JSONObject reply = reply(id);
      if (reply != null) return reply;
      Thread.sleep(5);
    } while (System.currentTimeMillis() < end);
    return null;
  }

  public static JSONObject call(MainActivity activity, String id, String action, JSONObject payload) throws Exception {
    post(activity, id, action, payload);
    return await(id, 20000);
  }
}
