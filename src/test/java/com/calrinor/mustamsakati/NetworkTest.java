/*
 * Tests the api and Drive bridge actions and the WebView's image proxy against HttpsStub, which is
 * started before each test. api sends a route, method, token and body, and replies with a status
 * and parsed body, or with an error for a refused route, query, method, redirect, missing route or
 * lost network. driveHttpFetch returns a status, headers and a stream handle. The handle is read
 * in base64 chunks with driveHttpRead until data is null, and released with driveHttpClose. A
 * stream is bound to its scope and to the activity's generation.
 */
package com.calrinor.mustamsakati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HttpsStub;
import stubs.WebViewStub;

/** The API client through the HTTPS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
  @Before public void servers() throws Exception { HttpsStub.start(); }

  /**
   * Sends the same token and an output-check body for account 42 on every route; only route and
   * method vary.
   */
  static JSONObject api(MainActivity a, String id, String route, String method) throws Exception {
    return Page.call(a, id, "api", new JSONObject().put("route", route).put("method", method).put("token", "ab".repeat(32))
        .put("body", new JSONObject().put("receipt", "cd".repeat(32)).put("app", "mustamsakati").put("account_id", 42).put("operation", "save")));
  }

  @Test public void apiCallsAndRefusals() throws Exception {
    MainActivity a = Page.start("42");
    // The version route accepts its current and platform query parameters, and the reply carries
    // the HTTP status with the parsed body.
    JSONObject version = api(a, "v", "apps/mustamsakati/version?current=1.7.0&platform=android", "GET").getJSONObject("data");
    assertEquals(200, version.getInt("status"));
    assertTrue(version.getJSONObject("body").has("latest"));
    JSONObject delivery = api(a, "p", "exports/native-delivery", "POST").getJSONObject("data");
    assertEquals(200, delivery.getInt("status"));
    // The delivery route answers with status 200 while allowed is false; the refusal comes in the
    // body, not as a bridge error.
    assertFalse(delivery.getJSONObject("body").getBoolean("allowed"));
    assertEquals("invalid_api_route", api(a, "r", "admin/users", "GET").getString("error"));
    // A route that uses ../ segments to reach another path is refused as a route, not sent.
    assertEquals("invalid_api_route", api(a, "r2", "user/me/../../admin", "GET").getString("error"));
    // A query on a route that takes none is refused with invalid_api_query.
    assertEquals("invalid_api_query", api(a, "q", "user/me?x=1", "GET").getString("error"));
    // auth/login is a known route, but GET is not an allowed method for it.
    assertEquals("api_method_denied", api(a, "m", "auth/login", "GET").getString("error"));
    // This request carries no token or body, and HttpsStub's redirect is answered with
    // api_redirect.
    JSONObject session = Page.call(a, "s", "api", new JSONObject().put("route", "user/session?app=mustamsakati").put("method", "GET"));
    assertEquals("api_redirect", session.getString("error"));
    assertEquals("api_not_found", api(a, "n", "user/me", "GET").getString("error"));
    // With the server stopped the call fails with network_unavailable. The finally block restarts
    // the server even if the assertion fails.
    HttpsStub.stop();
    try {
      assertEquals("network_unavailable", api(a, "o", "user/me", "GET").getString("error"));
    } finally {
      HttpsStub.start();
    }
  }

  static JSONObject drive(MainActivity a, String id, String action, JSONObject payload) throws Exception {
    // put adds scope 42 to the caller's object and returns that same object.
    return Page.call(a, id, action, payload.put("scope", "42"));
  }

  @Test public void driveRequestsStreamTheirBodies() throws Exception {
    MainActivity a = Page.start("42");
    JSONObject auth = new JSONObject().put("Authorization", "Bearer drive-token");
    // Uses a fixed seed of 7, so the 307200 uploaded bytes are the same on every run.
    byte[] content = new byte[300 * 1024];
    new Random(7).nextBytes(content);
    // The headers are a copy of auth made through toString, so adding Content-Type does not change
    // auth, which is reused for the later calls.
    JSONObject created = drive(a, "c", "driveHttpFetch", new JSONObject().put("url", "https://www.googleapis.com/upload/drive/v3/files?uploadType=media")
        .put("method", "POST").put("headers", new JSONObject(auth.toString()).put("Content-Type", "application/pdf"))
        .put("body", Base64.encodeToString(content, Base64.NO_WRAP))).getJSONObject("data");
    assertEquals(200, created.getInt("status"));
    // Reads the upload response through its stream and takes the new file's id from that JSON.
    String fileId = new JSONObject(read(a, created.getString("stream"))).getString("id");
    JSONObject media = drive(a, "g", "driveHttpFetch", new JSONObject().put("url", "https://www.googleapis.com/drive/v3/files/" + fileId + "?alt=media")
        .put("method", "GET").put("headers", auth)).getJSONObject("data");
    assertEquals("application/pdf", media.getJSONObject("headers").getString("Content-Type"));
    String stream = media.getString("stream");
    // A stream is bound to its scope and to the page generation that opened it.
    WebViewStub.account = "43";
    // With the page's account switched to 43 and scope 43, reading the scope-42 stream gets
    // drive_response_expired.
    assertEquals("drive_response_expired", Page.call(a, "x", "driveHttpRead", new JSONObject().put("scope", "43").put("stream", stream)).getString("error"));
    WebViewStub.account = "42";
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    // Keeps reading until data is null. Each read gets its own id, r0, r1 and so on, because
    // Page.reply returns the first reply with a matching id.
    JSONObject chunk = drive(a, "r0", "driveHttpRead", new JSONObject().put("stream", stream));
    for (int i = 1; !chunk.isNull("data"); i++) {
      all.write(Base64.decode(chunk.getString("data"), Base64.NO_WRAP));
      chunk = drive(a, "r" + i, "driveHttpRead", new JSONObject().put("stream", stream));
    }
    // The chunks joined in order must equal the uploaded bytes exactly.
    assertTrue(Arrays.equals(content, all.toByteArray()));
    JSONObject again = drive(a, "g2", "driveHttpFetch", new JSONObject().put("url", "https://www.googleapis.com/drive/v3/files/" + fileId + "?alt=media")
        .put("method", "GET").put("headers", auth)).getJSONObject("data");
    // Raising the generation and reloading the page expires the stream opened at "g2", though it
    // was never read.
    a.generation++;
    Page.finishLoading(a);
    assertEquals("drive_response_expired", drive(a, "e", "driveHttpRead", new JSONObject().put("stream", again.getString("stream"))).getString("error"));
    // A googleapis URL outside the Drive paths is refused with invalid_drive_url.
    assertEquals("invalid_drive_url", drive(a, "u", "driveHttpFetch", new JSONObject().put("url", "https://www.googleapis.com/oauth2/v3/userinfo")
        .put("method", "GET").put("headers", auth)).getString("error"));
    // A Cookie header is refused with drive_invalid_header.
    assertEquals("drive_invalid_header", drive(a, "h", "driveHttpFetch", new JSONObject().put("url", "https://www.googleapis.com/drive/v3/about")
        .put("method", "GET").put("headers", new JSONObject().put("Cookie", "x"))).getString("error"));
    JSONObject deleted = drive(a, "d", "driveHttpFetch", new JSONObject().put("url", "https://www.googleapis.com/drive/v3/files/" + fileId)
        .put("method", "DELETE").put("headers", auth)).getJSONObject("data");
    // DELETE returns 204, and the reply is still passed on as data.
    assertEquals(204, deleted.getInt("status"));
  }

  /**
   * Reads one chunk only, then closes the stream, so it suits short JSON bodies. The ids are built
   * from the stream handle, which keeps them distinct from other reads.
   */
  static String read(MainActivity a, String stream) throws Exception {
    JSONObject chunk = drive(a, "s" + stream, "driveHttpRead", new JSONObject().put("stream", stream));
    String text = new String(Base64.decode(chunk.getString("data"), Base64.NO_WRAP), "UTF-8");
    drive(a, "z" + stream, "driveHttpClose", new JSONObject().put("stream", stream));
    return text;
  }

  static WebResourceRequest image(String url) {
    // The Sec-Fetch-Dest image header marks the request as an image load.
    return StartTest.get(url, Collections.singletonMap("Sec-Fetch-Dest", "image"));
  }

  @Test public void profileImagesAreProxiedOnlyWhenTheyAreSmallImages() throws Exception {
    MainActivity a = Page.start("42");
    WebViewClient client = shadowOf(a.webView).getWebViewClient();
    // A profile image from the image host comes back through the proxy with status 200 and type
    // image/png.
    WebResourceResponse picture = client.shouldInterceptRequest(a.webView, image("https://lh3.googleusercontent.com/a/photo=s96"));
    assertEquals(200, picture.getStatusCode());
    assertEquals("image/png", picture.getMimeType());
    // HttpsStub.images maps a path to a {mime type, bytes} pair. An HTML answer is turned into a
    // 502.
    HttpsStub.images.put("/a/page", new Object[] {"text/html", "<html></html>".getBytes()});
    assertEquals(502, client.shouldInterceptRequest(a.webView, image("https://lh3.googleusercontent.com/a/page")).getStatusCode());
    // A 3 MiB body is turned into a 502 even though its type is image/png.
    HttpsStub.images.put("/a/huge", new Object[] {"image/png", new byte[3 * 1024 * 1024]});
    assertEquals(502, client.shouldInterceptRequest(a.webView, image("https://lh3.googleusercontent.com/a/huge")).getStatusCode());
    // An image from any other host gets a 404.
    assertEquals(404, client.shouldInterceptRequest(a.webView, image("https://example.org/a/x.png")).getStatusCode());
  }
}
