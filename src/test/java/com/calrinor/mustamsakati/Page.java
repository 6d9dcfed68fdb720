package com.calrinor.mustamsakati;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.bridge.JsBridge;

import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AndroidKeyStoreStub;
import stubs.DocumentTreeStub;
import stubs.MediaStoreStub;
import stubs.WebViewStub;

/**
 * Helpers for the start and the tests: opens the app with the storage stand-ins registered, plays
 * page messages through the AndroidNative interface and reads the replies that WebViewStub records.
 */
public class Page {
  static final String RESULT = "window.dispatchEvent(new CustomEvent('msk-native-result',{detail:";

  /** Opens the app as the launcher does and lets the start page finish loading. */
  public static MainActivity start(String account) {
    AndroidKeyStoreStub.install();
    WebViewStub.account = account;
    WebViewStub.scripts.clear();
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
    for (String script : WebViewStub.scripts) {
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
