/*
 * Checks the start page: with no stored language the activity loads index.html from the app-asset
 * host, and its WebViewClient serves that file as text/html with a right-to-left document and
 * answers an unknown asset with a 404. Once explicit_language_v1 is set to en in the
 * mrtech_interface preferences, a new activity loads en.html instead.
 */
package com.calrinor.mustamsakati;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  static WebResourceRequest get(String url) { return get(url, Collections.emptyMap()); }

  /**
   * A GET sub-resource request with the given headers, neither main-frame, redirect nor gesture,
   * enough for shouldInterceptRequest.
   */
  static WebResourceRequest get(String url, Map<String, String> headers) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return headers; }
    };
  }

  @Test public void startPageFollowsTheStoredLanguageAndIsServedFromAssets() throws Exception {
    MainActivity arabic = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("https://appassets.mustamsakati.local/index.html", shadowOf(arabic.webView).getLastLoadedUrl());
    WebResourceResponse page = shadowOf(arabic.webView).getWebViewClient().shouldInterceptRequest(arabic.webView, get("https://appassets.mustamsakati.local/index.html"));
    assertEquals("text/html", page.getMimeType());
    try (InputStream in = page.getData()) {
      assertEquals(true, new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("dir=\"rtl\""));
    }
    // An asset path with no file behind it gets a 404 response rather than null.
    WebResourceResponse missing = shadowOf(arabic.webView).getWebViewClient().shouldInterceptRequest(arabic.webView, get("https://appassets.mustamsakati.local/missing.js"));
    assertEquals(404, missing.getStatusCode());
    arabic.finish();
    // commit writes synchronously, so the preference is in place before the next activity's
    // onCreate reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences("mrtech_interface", Context.MODE_PRIVATE).edit().putString("explicit_language_v1", "en").commit();
    MainActivity english = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("https://appassets.mustamsakati.local/en.html", shadowOf(english.webView).getLastLoadedUrl());
  }
}
