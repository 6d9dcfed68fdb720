/*
 * Carries the page's Drive REST traffic. A fetch checks the URL, method, headers and body size,
 * then sends the request. Bodyless responses come back at once; other bodies stay open in streams
 * under a random id. Later read and close calls find the stream by that id, but only for the scope
 * and request generation that opened it. Streams idle for more than 90 seconds are closed at the
 * start of every call.
 */
package app.bridge;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Runs Drive v3 REST requests for the page and keeps response bodies open for chunked reads. */
public final class DriveProxy {
  /**
   * Header names are compared in lower case, so any capitalisation the page sends is accepted, but
   * only for these six names.
   */
  public static final HashSet<String> ALLOWED_HEADERS = new HashSet<>(Arrays.asList(
      "authorization", "content-type", "content-range", "if-match",
      "x-upload-content-length", "x-upload-content-type"));
  /**
   * Only these response headers are copied back to the page; a header that is absent is simply
   * left out.
   */
  public static final String[] RESPONSE_HEADERS =
      {"Content-Type", "Content-Length", "ETag", "Location", "Range", "Retry-After"};
  /**
   * Maps each id handed to the page to its open response; the map is concurrent because calls can
   * overlap.
   */
  public final ConcurrentHashMap<String, DriveStream> streams = new ConcurrentHashMap<>();

  public final Object driveHttpRequest(String method, JSONObject args, long requestGeneration)
      throws IOException, URISyntaxException, JSONException {
    // 90,000,000,000 ns is 90 seconds since the stream's last successful read.
    long now = System.nanoTime();
    for (Map.Entry<String, DriveStream> e : streams.entrySet())
      if (now - e.getValue().lastAccess > 90_000_000_000L) closeStream(e.getKey());
    String scope = args.getString("scope");
    UpdateVerifier.requireAccountId(scope);
    if ("driveHttpFetch".equals(method)) {
      URI target = new URI(args.getString("url"));
      String path = target.getRawPath();
      String m = args.getString("method");
      // Only Drive v3 REST paths on www.googleapis.com with these methods are allowed.
      if (!"https".equals(target.getScheme())
          || !"www.googleapis.com".equals(target.getRawAuthority())
          || target.getFragment() != null
          || path == null
          || target.toASCIIString().length() > 12_288
          || !path.matches(
              "/(?:drive/v3/about|(?:upload/)?drive/v3/files(?:/[A-Za-z0-9_-]+)?)")
          || !Arrays.asList("GET", "POST", "PUT", "PATCH", "DELETE").contains(m))
        throw new SecurityException("invalid_drive_url");
      // At most 12 response bodies may be open at once; closing or finishing one frees a slot.
      if (streams.size() >= 12) throw new IllegalStateException("drive_busy");
      HttpsURLConnection http = (HttpsURLConnection) target.toURL().openConnection();
      try {
        // With redirects off, a redirect status and its Location header go back to the page rather
        // than being followed to another host.
        http.setInstanceFollowRedirects(false);
        http.setUseCaches(false);
        http.setConnectTimeout(15_000);
        http.setReadTimeout(45_000);
        http.setRequestMethod(m);
        JSONObject headers = args.getJSONObject("headers");
        Iterator<String> names = headers.keys();
        while (names.hasNext()) {
          String name = names.next(); String value = headers.getString(name);
          if (!ALLOWED_HEADERS.contains(name.toLowerCase(Locale.ROOT))
              || value.length() > 8_192 || value.contains("\r") || value.contains("\n"))
            throw new SecurityException("drive_invalid_header");
          http.setRequestProperty(name, value);
        }
        String encodedBody = args.optString("body", "");
        // The Base64 body may not be longer than the encoding of the largest allowed chunk.
        int maxChunkBytes = 4 * 1024 * 1024 + 64 * 1024;
        // Worked numbers: maxChunkBytes is 4,194,304 + 65,536 = 4,259,840, so the encoded limit is
        // ((4,259,840 + 2) / 3) * 4 = 1,419,947 * 4 = 5,679,788 characters.
        if (encodedBody.length() > ((maxChunkBytes + 2) / 3) * 4)
          throw new SecurityException("drive_chunk_too_large");
        if (!encodedBody.isEmpty()) {
          if ("GET".equals(m)) throw new SecurityException("drive_invalid_body");
          byte[] body = Base64.decode(encodedBody, Base64.DEFAULT);
          // That encoded limit can still decode to 1,419,947 * 3 = 4,259,841 bytes, one more than
          // allowed, so the decoded length is checked again.
          if (body.length > maxChunkBytes) throw new SecurityException("drive_chunk_too_large");
          http.setDoOutput(true);
          // A fixed length sends the exact byte count rather than chunked encoding.
          http.setFixedLengthStreamingMode(body.length);
          try (OutputStream output = http.getOutputStream()) { output.write(body); }
        }
        int code = http.getResponseCode();
        JSONObject responseHeaders = new JSONObject();
        for (String name : RESPONSE_HEADERS) {
          String value = http.getHeaderField(name);
          if (value != null) responseHeaders.put(name, value);
        }
        JSONObject result = new JSONObject().put("status", code).put("headers", responseHeaders);
        // Status 400 and above exposes its body through the error stream, so failure bodies can
        // also be read by the page.
        InputStream stream = (code >= 400) ? http.getErrorStream() : http.getInputStream();
        if (stream != null) {
          long length = http.getContentLengthLong();
          // A zero length or these statuses give no stream id. An unknown length (-1) goes to the
          // last branch and is kept open.
          if (length == 0 || code == 204 || code == 304 || code == 308) {
            stream.close();
          } else if (length > 272L * 1024L * 1024L) {
            stream.close(); throw new SecurityException("drive_file_too_large");
          } else {
            String id = UUID.randomUUID().toString();
            // The connection stays open; later calls read the body by this id.
            streams.put(id, new DriveStream(http, stream, scope, requestGeneration));
            return result.put("stream", id);
          }
        }
        http.disconnect();
        return result;
      } catch (Throwable t) { http.disconnect(); throw t; }
    }
    // Read and close calls must use the scope and generation that opened the stream; otherwise the
    // response counts as expired.
    String id = args.getString("stream"); DriveStream ds = streams.get(id);
    if (ds == null || !ds.scope.equals(scope) || ds.generation != requestGeneration)
      throw new SecurityException("drive_response_expired");
    // Holding the stream's lock keeps two reads, or a read and a close, from interleaving on one
    // body.
    synchronized (ds) {
      if ("driveHttpClose".equals(method)) { closeStream(id); return true; }
      if (!"driveHttpRead".equals(method)) throw new SecurityException("drive_request_failed");
      try {
        // Each read returns at most 192 KiB (196,608 bytes), Base64-encoded without line breaks.
        byte[] buffer = new byte[192 * 1024];
        int read = ds.stream.read(buffer);
        // End of body returns JSON null and frees the stream's slot.
        if (read < 0) { closeStream(id); return JSONObject.NULL; }
        ds.lastAccess = System.nanoTime();
        ds.bytesRead += read;
        // The running total enforces the 272 MiB cap even when no Content-Length was sent.
        if (ds.bytesRead > 272L * 1024L * 1024L)
          throw new IOException("drive_file_too_large");
        return Base64.encodeToString(
            buffer, 0, read, Base64.NO_WRAP);
      } catch (Exception e) { closeStream(id); throw e; }
    }
  }

  public final void closeStream(String id) {
    // Removing first means a second close for the same id finds nothing and does no further work.
    DriveStream ds = streams.remove(id);
    if (ds != null) {
      try {
        ds.stream.close();
      } catch (IOException ignored) { }
      ds.connection.disconnect();
    }
  }
}
