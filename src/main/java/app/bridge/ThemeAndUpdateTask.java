/*
 * Does one of two jobs, chosen by kind. Kind 0 gives the window bars and the WebView with its
 * parent one dark or light colour. Any other kind runs an update check. It reads the bundled
 * publisher key, fetches the manifest, verifies it, and compares it with the installed version.
 * When a newer one is found, the offer is posted to the UI thread. A manual check also reports "up
 * to date" or a failure.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.View;

import app.update.UpdateChecker;
import app.update.UpdateInfo;

import com.calrinor.mustamsakati.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Kind 0 applies the dark or light system chrome; any other kind checks the
 * signed update feed and offers a newer version.
 */
public final class ThemeAndUpdateTask implements Runnable {
  public final int kind;
  /**
   * A JsBridge for kind 0, an UpdateChecker otherwise; run casts by kind.
   */
  public final Object target;
  /**
   * For the update kind this flag means a manual check, not the theme.
   */
  public final boolean dark;

  public ThemeAndUpdateTask(Object target, boolean dark, int kind) {
    this.kind = kind;
    this.target = target;
    this.dark = dark;
  }

  @Override
  public void run() {
    if (kind == 0) {
      JsBridge bridge = (JsBridge) target;
      MainActivity activity = bridge.activity;
      // Dark and light chrome colors.
      int color = dark ? 0xff0c1424 : 0xfff1f4fa;
      activity.getWindow().setStatusBarColor(color);
      activity.getWindow().setNavigationBarColor(color);
      activity.webView.setBackgroundColor(color);
      ((View) activity.webView.getParent()).setBackgroundColor(color);
      // Light status and navigation bars (dark icons) for the light chrome.
      activity.getWindow().getDecorView().setSystemUiVisibility(dark ? 0
          : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
      return;
    }
    UpdateChecker checker = (UpdateChecker) target;
    boolean manualCheck = dark;
    try {
      PackageInfo ownInfo = checker.activity.getPackageManager().getPackageInfo(checker.activity.getPackageName(), 0);
      String publicSpki;
      // The key asset is read up to 8,192 bytes as ASCII.
      try (InputStream key = checker.activity.getAssets().open("update-publisher.spki")) {
        publicSpki = new String(UpdateChecker.readLimited(key, 8_192), StandardCharsets.US_ASCII);
      }

      // Redirects are not followed, so any non-200 answer, including a redirect, fails the check;
      // both timeouts are 12 seconds.
      HttpURLConnection http = (HttpURLConnection) new URL(checker.manifestUrl).openConnection();
      JSONObject signed;
      try {
        http.setInstanceFollowRedirects(false);
        http.setConnectTimeout(12_000);
        http.setReadTimeout(12_000);
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
          throw new IOException("update_feed_unavailable");
        try (InputStream body = http.getInputStream()) {
          // The manifest is capped at 64 KiB before JSON parsing.
          signed = new JSONObject(new String(UpdateChecker.readLimited(body, 64 * 1024), StandardCharsets.UTF_8));
        }
      } finally {
        http.disconnect();
      }

      // Any exception from verifyUpdateManifest ends the check through the catch below.
      UpdateInfo update = UpdateVerifier.verifyUpdateManifest(
          signed, publicSpki, checker.appId, checker.apkPathTemplate);
      // The long version code exists from API 28; older releases use the int field.
      long currentCode = Build.VERSION.SDK_INT >= 28
          ? ownInfo.getLongVersionCode() : ownInfo.versionCode;
      // An update must be newer in both its numeric code and its version name; if either is not,
      // it counts as up to date.
      if (update.versionCode > currentCode && UpdateVerifier.isNewerVersion(update.version, ownInfo.versionName)) {
        SharedPreferences preferences = checker.activity.getSharedPreferences("mrtech-updates", Context.MODE_PRIVATE);
        // A version the user skipped is stored under "skip-" plus the app id and hides only
        // automatic offers; a manual check always shows it.
        boolean skipped = !manualCheck && update.version.equals(preferences.getString("skip-" + checker.appId, ""));
        if (!skipped) checker.runOnUiThread(new MessageTask(checker, update, 2));
      } else if (manualCheck) checker.showMessage(checker.pick(
          "You have the latest version.", "\u0644\u062f\u064a\u0643 \u0623\u062d\u062f\u062b \u0625\u0635\u062f\u0627\u0631."));
    } catch (Exception ignored) {
      if (manualCheck) checker.showMessage(checker.pick(
          "Could not check updates. Please try again later.",
          "\u062a\u0639\u0630\u0631 \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u062a\u062d\u062f\u064a\u062b\u0627\u062a. \u062d\u0627\u0648\u0644 \u0644\u0627\u062d\u0642\u0627\u064b."));
    } finally {
      // Cleared in finally so the busy flag never stays set after a failure, and the next check
      // can start.
      checker.busy = false;
    }
  }
}
