/*
 * Confines a WebView to one local asset origin. Navigations that leave it are refused. Each
 * request outside it goes through shouldInterceptRequest, which fetches a vetted image itself,
 * lets a narrow set of Drive API calls reach the network, or returns a blocked response. The page
 * callbacks share the activity's ready flag and generation counter: onPageStarted clears one and
 * bumps the other, and onPageFinished sets ready again only for local pages.
 */
package app.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrinor.mustamsakati.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/** Serves bundled assets, proxies remote profile images, lets Drive API calls through and blocks everything else. */
public final class AppWebViewClient extends WebViewClient {
    /**
     * The activity whose ready flag, generation counter, window flags, assets and preferences
     * these callbacks read and change.
     */
    public final MainActivity activity;
    public AppWebViewClient(MainActivity activity) { this.activity = activity; }

    /**
     * Returning true stops the WebView from navigating, so only URLs under the local asset origin
     * can load as pages.
     */
    @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return !request.getUrl().toString().startsWith("https://appassets.mustamsakati.local/");
    }
    /**
     * Each page start clears readiness before anything loads, bumps the generation count, and
     * keeps FLAG_SECURE set so the window is kept out of screenshots.
     */
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap icon) {
        activity.ready = false;
        activity.generation++;
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }
    @Override
    public final void onPageFinished(WebView view, String url) {
        // Ready is true only when the finished URL is on the local origin, so a finished remote or
        // error page leaves it false.
        activity.ready = url.startsWith("https://appassets.mustamsakati.local/");
        // Only the two start pages record a language: en.html stores "en" and index.html stores
        // "ar"; other local pages leave the stored choice unchanged.
        if (activity.ready && (url.equals("https://appassets.mustamsakati.local/en.html") || url.equals("https://appassets.mustamsakati.local/index.html"))) {
            activity.getSharedPreferences("mrtech_interface", Context.MODE_PRIVATE).edit()
                    .putString("language", url.endsWith("en.html") ? "en" : "ar").apply();
        }
    }
    /**
     * Cancelling on any certificate error makes the load fail rather than continue over an
     * unverified connection.
     */
    @Override public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Off-origin requests are tried first as images, then as Drive API calls; anything
        // matching neither gets the blocked response.
        if (!request.getUrl().toString().startsWith("https://appassets.mustamsakati.local/")) {
            Uri url = request.getUrl();
            boolean isImage = false;
            // Only a subresource GET over https, with no fragment and a URL of at most 4096
            // characters, can count as an image.
            if (!request.isForMainFrame() && "GET".equals(request.getMethod()) && "https".equals(url.getScheme())
                    && url.getFragment() == null && url.toString().length() <= 4096) {
                String authority = url.getEncodedAuthority();
                // The host needs at least one digit after "lh", so "lh3.googleusercontent.com"
                // matches and "lh.googleusercontent.com" does not.
                if (authority != null && authority.matches("lh[0-9]+\\.googleusercontent\\.com")) {
                    String encodedPath = url.getEncodedPath();
                    boolean imagePath = encodedPath != null && (encodedPath.startsWith("/a/")
                            || encodedPath.startsWith("/a-/") || encodedPath.startsWith("/ogw/"));
                    // Sec-Fetch-Dest decides when present; otherwise the Accept header or a known image path.
                    boolean destinationSeen = false; boolean destinationImage = false; boolean acceptsImage = false;
                    // The loop stops at Sec-Fetch-Dest, so an Accept header not yet seen no longer
                    // matters; the destination alone then decides.
                    for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                        if ("Sec-Fetch-Dest".equalsIgnoreCase(header.getKey())) {
                            destinationSeen = true; destinationImage = "image".equalsIgnoreCase(header.getValue()); break;
                        }
                        if ("Accept".equalsIgnoreCase(header.getKey()))
                            acceptsImage = header.getValue().toLowerCase(Locale.ROOT).contains("image/");
                    }
                    isImage = destinationSeen ? destinationImage : (acceptsImage || imagePath);
                }
            }
            if (isImage) {
                HttpURLConnection connection = null;
                try {
                    // The scheme was checked to be https, so the cast holds; any failure here
                    // falls to the catch below.
                    HttpsURLConnection https = (HttpsURLConnection) new URL(request.getUrl().toString()).openConnection();
                    connection = https;
                    // Redirects are not followed, so a 3xx reply fails the status-200 check and
                    // yields the placeholder.
                    https.setInstanceFollowRedirects(false);
                    https.setUseCaches(false);
                    https.setConnectTimeout(8000);
                    https.setReadTimeout(10000);
                    https.setRequestProperty("Accept", "image/png,image/jpeg,image/webp,image/gif");
                    https.setRequestProperty("Cookie", "");
                    if (https.getResponseCode() != 200) return MainActivity.imageUnavailableResponse();
                    // 2097152 is 2 MiB. An unknown length (-1) passes here and is capped by the
                    // read loop instead.
                    if (https.getContentLengthLong() > 2097152L) return MainActivity.imageUnavailableResponse();
                    String contentType = https.getContentType();
                    if (contentType == null) return MainActivity.imageUnavailableResponse();
                    // Parameters are dropped, so "image/png; charset=x" becomes "image/png" before
                    // the allow-list check.
                    String mime = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
                    if (!Arrays.asList("image/png", "image/jpeg", "image/webp", "image/gif", "image/avif").contains(mime))
                        return MainActivity.imageUnavailableResponse();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = https.getInputStream()) {
                        byte[] buffer = new byte[8192]; int read;
                        while ((read = in.read(buffer)) != -1) {
                            // The cap is checked before writing, so with 2097000 bytes buffered a
                            // further 8192-byte read returns the placeholder.
                            if (out.size() + read > 2097152) return MainActivity.imageUnavailableResponse();
                            out.write(buffer, 0, read);
                        }
                    }
                    byte[] data = out.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the bounds are decoded, so no pixels are allocated; bytes that don't
                    // decode leave the width or height non-positive and are rejected.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth > 4096 || options.outHeight > 4096)
                        return MainActivity.imageUnavailableResponse();
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Cache-Control", "no-store");
                    headers.put("X-Content-Type-Options", "nosniff");
                    return new WebResourceResponse(mime, null, 200, "OK", headers, new ByteArrayInputStream(data));
                } catch (IOException | RuntimeException ignored) {
                    return MainActivity.imageUnavailableResponse();
                } finally {
                    // Runs on every exit, the early placeholder returns included, so the
                    // connection is always released.
                    if (connection != null) connection.disconnect();
                }
            }
            Uri target = request.getUrl();
            boolean driveApi = false;
            // Only subresource https calls to this exact host with no fragment are checked against
            // the Drive paths.
            if (!request.isForMainFrame() && "https".equals(target.getScheme())
                    && "www.googleapis.com".equals(target.getEncodedAuthority()) && target.getFragment() == null) {
                String encodedPath = target.getEncodedPath();
                // Allows "/drive/v3/about", "/drive/v3/files" and "/upload/drive/v3/files/abc_1";
                // a deeper path such as ".../files/abc/permissions" fails the match.
                if (encodedPath != null
                        && encodedPath.matches("/(?:drive/v3/about|(?:upload/)?drive/v3/files(?:/[A-Za-z0-9_-]+)?)")
                        && Arrays.asList("GET", "OPTIONS", "POST", "PUT", "PATCH", "DELETE").contains(request.getMethod()))
                    driveApi = true;
            }
            // A null return lets the WebView send the Drive request itself.
            return driveApi ? null : MainActivity.unavailableResponse();
        }
        String path = request.getUrl().getPath();
        // The decoded path is screened for ".." and backslashes before it becomes an asset name,
        // so requests stay under the www asset folder.
        if (path == null || path.contains("..") || path.contains("\\")) return MainActivity.unavailableResponse();
        if (path.equals("/")) path = "/index.html";
        // "/" was mapped to index.html, so it opens asset "www/index.html"; a missing asset throws
        // and gets the blocked response.
        try { return new WebResourceResponse(MainActivity.mimeTypeFor(path), "UTF-8", activity.getAssets().open("www" + path)); }
        catch (Exception ignored) { return MainActivity.unavailableResponse(); }
    }
}
