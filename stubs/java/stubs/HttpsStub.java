/*
 * Stand-in for the HTTPS servers the app names, on 127.0.0.1:443 (stubs/hosts points the names at
 * this machine, and the JVM trusts the self-signed certificate the build makes): the company API
 * (the update version route and the output billing check), the update feed and the APK downloads
 * for a release it is given, signed with the stand-in publisher's key (stubs/publisher-key.pk8),
 * an in-memory Drive v3 store, and profile images. The billing check answers "not allowed" unless
 * a test sets outputAllowed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.LongPredicate;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HttpsStub {
  static final String API = "/BuildYourBusiness/api/v1/";
  static final String FEED = "/BuildYourBusiness/downloads/updates/mustamsakati-android.json";
  static final String APK = "/BuildYourBusiness/downloads/mustamsakati/mustamsakati-%s-release.apk";

  /** Billing: may this account save, share or print. Unpaid unless a test says otherwise. */
  public static volatile LongPredicate outputAllowed = account -> false;
  /** Profile images by path, as {type, bytes}; any other /a/ path gets one small PNG. */
  public static final Map<String, Object[]> images = new ConcurrentHashMap<>();
  static final Map<String, byte[]> driveFiles = new ConcurrentHashMap<>();
  static final Map<String, JSONObject> driveMeta = new ConcurrentHashMap<>();
  static volatile String version;
  public static volatile JSONObject vendorManifest, feedManifest;
  static volatile byte[] apk;
  static HttpsServer server;

  public static synchronized void start() throws Exception {
    if (server != null) return;
    char[] password = "stubpass".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("stub.tls", "target/stub-tls.p12"))) { keys.load(in, password); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "https-stub"); t.setDaemon(true); return t; }));
    server.createContext("/", HttpsStub::handle);
    server.start();
  }

  /** Takes the servers off the network, as an outage would. */
  public static synchronized void stop() {
    if (server != null) server.stop(0);
    server = null;
  }

  /** Publishes a release: the version route, the feed and both download hosts serve it. */
  public static void release(String name, int code, byte[] bytes) throws Exception {
    String sha = hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    String pem = new String(Files.readAllBytes(Paths.get("stubs/publisher-key.pk8")), StandardCharsets.US_ASCII).replaceAll("\\s", "");
    PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    vendorManifest = manifest(key, "VENDOR_UPDATE_V1", "https://vendor.example" + String.format(APK, name), name, code, sha, bytes.length);
    feedManifest = manifest(key, "NOVA_UPDATE_V1", "https://novasoft.example" + String.format(APK, name), name, code, sha, bytes.length);
    apk = bytes;
    version = name;
  }

  static JSONObject manifest(PrivateKey key, String tag, String url, String name, int code, String sha, long size) throws Exception {
    String signed = String.join("\n", tag, "mustamsakati", "android", name, Integer.toString(code), url, sha, Long.toString(size));
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(key);
    signer.update(signed.getBytes(StandardCharsets.UTF_8));
    return new JSONObject().put("version", name).put("version_code", code).put("url", url).put("sha256", sha).put("bytes", size)
        .put("payload_version", 1).put("signature_algorithm", "RS256").put("app", "mustamsakati").put("platform", "android")
        .put("signature", Base64.getEncoder().encodeToString(signer.sign()));
  }

  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte b : bytes) out.append(String.format("%02x", b & 255));
    return out.toString();
  }

  static void handle(HttpExchange x) throws IOException {
    try {
      String host = x.getRequestHeaders().getFirst("Host").replaceAll(":443$", "");
      URI uri = x.getRequestURI();
      String path = uri.getRawPath(), method = x.getRequestMethod();
      byte[] body = x.getRequestBody().readAllBytes();
      if (host.endsWith("company.example") && path.startsWith(API)) api(x, path.substring(API.length()), uri.getRawQuery(), body);
      else if (host.equals("publisher.example") && path.equals(FEED) && feedManifest != null) send(x, 200, "application/json", feedManifest.toString().getBytes(StandardCharsets.UTF_8));
      else if ((host.endsWith("vendor.example") || host.endsWith("novasoft.example")) && version != null && path.equals(String.format(APK, version))) send(x, 200, "application/vnd.android.package-archive", apk);
      else if (host.equals("www.googleapis.com")) drive(x, method, path, uri.getRawQuery(), body);
      else if (host.matches("lh[0-9]+\\.googleusercontent\\.com") && path.startsWith("/a/")) {
        Object[] image = images.getOrDefault(path, new Object[] {"image/png", png()});
        send(x, 200, (String) image[0], (byte[]) image[1]);
      } else send(x, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  static void api(HttpExchange x, String route, String query, byte[] body) throws Exception {
    if (route.equals("apps/mustamsakati/version")) {
      JSONObject answer = new JSONObject().put("latest", version != null ? version : query.replaceAll(".*current=([0-9.]+).*", "$1"));
      if (vendorManifest != null) answer.put("update_manifest", vendorManifest);
      json(x, 200, answer);
    } else if (route.equals("index.php") && "route=exports/native-delivery".equals(query)) {
      JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
      String token = x.getRequestHeaders().getFirst("Authorization");
      long account = request.getLong("account_id");
      if (token == null) { json(x, 401, new JSONObject().put("error", "token_required")); return; }
      json(x, 200, new JSONObject().put("allowed", outputAllowed.test(account)).put("account_id", account)
          .put("app", request.getString("app")).put("operation", request.getString("operation")));
    } else if (route.equals("user/session") && x.getRequestHeaders().getFirst("Authorization") == null) {
      // No session: the site sends the visitor to its login page.
      x.getResponseHeaders().set("Location", "https://company.example/BuildYourBusiness/login.php");
      send(x, 302, "text/html", new byte[0]);
    } else send(x, 404, "text/html", "<h1>Not Found</h1>".getBytes(StandardCharsets.UTF_8));
  }

  static void drive(HttpExchange x, String method, String path, String query, byte[] body) throws Exception {
    // Only the presence of an Authorization header is checked here, while Drive v3 rejects a
    // bearer token it cannot verify.
    if (x.getRequestHeaders().getFirst("Authorization") == null) { json(x, 401, new JSONObject().put("error", "unauthenticated")); return; }
    String id = path.replaceAll("^.*/drive/v3/files/?", "");
    boolean upload = path.startsWith("/upload/");
    if (path.equals("/drive/v3/about")) {
      // The quota reports only usage, the summed byte length of the stored files, put as a JSON
      // number where Drive v3 sends int64 fields as strings, and any fields parameter in the query
      // is ignored.
      long usage = driveFiles.values().stream().mapToLong(b -> b.length).sum();
      json(x, 200, new JSONObject().put("user", new JSONObject().put("displayName", "Stand-in user")).put("storageQuota", new JSONObject().put("usage", usage)));
    } else if (id.isEmpty() && method.equals("GET") && !upload) {
      // Every stored file's full metadata comes back in one response with no page token and no
      // filtering by q, unlike Drive v3, which pages the list and by default returns only a few
      // fields per file.
      json(x, 200, new JSONObject().put("files", new JSONArray(driveMeta.values())));
    } else if (id.isEmpty() && method.equals("POST")) {
      id = UUID.randomUUID().toString().replace("-", "");
      // For uploads the whole request body becomes the content and the name is Untitled whatever
      // uploadType says, so a multipart upload stores its boundary and metadata part as file bytes
      // instead of being split as Drive v3 splits it.
      String type = x.getRequestHeaders().getFirst("Content-Type");
      JSONObject meta = new JSONObject().put("id", id).put("name", "Untitled").put("mimeType", type == null ? "application/octet-stream" : type);
      if (!upload) { meta = new JSONObject(new String(body, StandardCharsets.UTF_8)).put("id", id); body = new byte[0]; }
      driveFiles.put(id, body);
      driveMeta.put(id, meta.put("size", Integer.toString(body.length)));
      json(x, 200, meta);
    } else if (!driveMeta.containsKey(id)) {
      // Errors carry a plain string under error, not the object with code and message that Drive
      // v3 returns.
      json(x, 404, new JSONObject().put("error", "file_not_found"));
    } else if (method.equals("DELETE")) {
      driveFiles.remove(id);
      driveMeta.remove(id);
      send(x, 204, null, null);
    } else if (upload && (method.equals("PATCH") || method.equals("PUT"))) {
      driveFiles.put(id, body);
      json(x, 200, driveMeta.get(id).put("size", Integer.toString(body.length)));
    } else if (method.equals("GET") && "alt=media".equals(query)) {
      send(x, 200, driveMeta.get(id).getString("mimeType"), driveFiles.get(id));
    } else if (method.equals("GET")) {
      // Any other method, including a PATCH on /drive/v3/files/{id}, ends in 405 below, whereas
      // Drive v3 treats that PATCH as a metadata update.
      json(x, 200, driveMeta.get(id));
    } else json(x, 405, new JSONObject().put("error", "method_not_allowed"));
  }

  static byte[] png() throws IOException {
    BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    for (int i = 0; i < 256; i++) image.setRGB(i % 16, i / 16, 0x2a6f97);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  static void json(HttpExchange x, int status, JSONObject body) throws IOException {
    send(x, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
    if (type != null) x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
    if (body != null && body.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(body); }
    x.close();
  }
}
