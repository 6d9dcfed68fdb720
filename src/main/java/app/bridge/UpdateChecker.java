/*
 * Decides whether a newer release exists and, for installs that can side-load packages, admits an
 * update only when a server manifest passes strict field, URL and RSA signature checks against a
 * public key bundled as an asset. checkForUpdate stores a verified manifest in pendingManifest,
 * and startUpdate needs one stored, so a check must come first. The busy flag makes startUpdate
 * refuse a second update while one runs, and the cancel click handler clears it.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import com.calrinor.mustamsakati.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Verifies direct Android APK updates with a pinned publisher public key. */
public final class UpdateChecker {
    /**
     * Three dot-separated numbers of one to five digits with no leading zeros; the five-digit cap
     * keeps Integer.parseInt in isNewerVersion from overflowing.
     */
    private static final Pattern VERSION = Pattern.compile("(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})");
    private static final Pattern SHA256 = Pattern.compile("[a-f0-9]{64}");
    public final MainActivity activity; public final ExecutorService executor; public final DelegateFactory callbacks;
    public final String versionName; public final long versionCode;
    /**
     * busy and pendingManifest are the shared state linking checkForUpdate, startUpdate and the
     * dialog handlers.
     */
    public boolean busy; public JSONObject pendingManifest;

    public UpdateChecker(MainActivity activity, ExecutorService executor, DelegateFactory callbacks) {
        this.activity = activity; this.executor = executor; this.callbacks = callbacks;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // API 28 and later give the full long version code; older releases use the int field.
            versionName = info.versionName; versionCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            // A malformed installed version makes the constructor throw, so isNewerVersion can
            // later split versionName into three numeric parts.
            if (versionName == null || !VERSION.matcher(versionName).matches() || versionCode < 1)
                throw new IllegalStateException("installed_version_unavailable");
        } catch (PackageManager.NameNotFoundException e) { throw new IllegalStateException("installed_package_unavailable", e); }
    }

    public final JSONObject checkForUpdate() throws IOException, URISyntaxException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException, JSONException {
        // Cleared first, so a check that fails or finds nothing leaves no earlier manifest for
        // startUpdate to use.
        pendingManifest = null;
        JSONObject response = MainActivity.callApi(new JSONObject()
                .put("route", "apps/mustamsakati/version?current=" + versionName + "&platform=android")
                .put("method", "GET"));
        if (response.getInt("status") != 200) throw new SecurityException("update_service_unavailable");
        JSONObject body = response.getJSONObject("body");
        // A missing "latest" defaults to the installed version, which isNewerVersion reports as
        // not newer.
        String latest = body.optString("latest", versionName);
        // Without the install-packages permission in the manifest, the result only compares
        // version names and points to the store channel.
        if (!canInstallPackages()) {
            boolean available = isNewerVersion(latest, versionName);
            return new JSONObject().put("available", available).put("current", versionName).put("latest", latest)
                    .put("channel", "play").put("canInstall", available).put("reason", available ? "open_play_store" : "up_to_date");
        }
        JSONObject manifest = body.optJSONObject("update_manifest");
        if (manifest == null) return new JSONObject().put("available", false).put("current", versionName).put("latest", latest)
                .put("channel", "direct").put("canInstall", false).put("reason", "signed_update_unavailable");

        String publicKey;
        // The key asset is read into memory with an 8192-byte cap and trimmed before Base64
        // decoding below.
        try (InputStream stream = activity.getAssets().open("update-publisher.spki")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
            while ((read = stream.read(buffer)) != -1) {
                if (out.size() + read > 8192) throw new IOException();
                out.write(buffer, 0, read);
            }
            publicKey = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        }
        String version = manifest.getString("version"), url = manifest.getString("url"), sha = manifest.getString("sha256");
        long bytes = manifest.getLong("bytes"); int remoteCode = manifest.getInt("version_code");
        // Bytes must be from 1024 to 512 MiB, and the hash 64 lowercase hex characters; a missing
        // "app" or "platform" defaults to the expected value.
        if (!VERSION.matcher(version).matches() || remoteCode < 1 || bytes < 1024 || bytes > 512L * 1024 * 1024
                || !SHA256.matcher(sha).matches() || manifest.getInt("payload_version") != 1
                || !"RS256".equals(manifest.getString("signature_algorithm"))
                || !"mustamsakati".equals(manifest.optString("app", "mustamsakati"))
                || !"android".equals(manifest.optString("platform", "android")))
            throw new SecurityException("invalid_update_manifest");
        URI uri = new URI(url);
        // Only https on the two listed hosts, default port or 443, is allowed. No user info,
        // query, fragment, percent-escapes or backslashes may appear, and the path must name this
        // exact version's APK.
        if (!"https".equals(uri.getScheme()) || !Arrays.asList("vendor.example", "www.vendor.example").contains(uri.getHost())
                || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null || url.contains("%") || url.contains("\\")
                || !uri.getPath().equals("/BuildYourBusiness/downloads/mustamsakati/mustamsakati-" + version + "-release.apk"))
            throw new SecurityException("update_url_denied");
        // The signed text is these eight fields joined by newlines in fixed order, so changing any
        // of version, code, URL, hash or size breaks verification.
        String signedPayload = String.join("\n", "VENDOR_UPDATE_V1", "mustamsakati", "android", version, Integer.toString(remoteCode), url, sha, Long.toString(bytes));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA"); PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        // RSA keys under 2048 bits are rejected before any verification.
        if (((RSAPublicKey) key).getModulus().bitLength() < 2048) throw new SecurityException("update_key_invalid");
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key); verifier.update(signedPayload.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.decode(manifest.getString("signature"), Base64.DEFAULT))) throw new SecurityException("update_signature_invalid");
        // The signed version must equal the advertised "latest", so a valid manifest for another
        // release is refused.
        if (!manifest.getString("version").equals(latest)) throw new SecurityException("update_version_mismatch");
        // An update is offered only when both the version name and the version code are higher
        // than the installed ones.
        boolean available = isNewerVersion(latest, versionName) && manifest.getInt("version_code") > versionCode;
        if (available) pendingManifest = manifest;
        return new JSONObject().put("available", available).put("current", versionName).put("latest", latest)
                .put("channel", "direct").put("canInstall", available).put("reason", available ? "verified" : "up_to_date")
                .put("bytes", manifest.getLong("bytes"));
    }

    /**
     * Checks that the permission is declared in the app's manifest, not that it is granted; any
     * lookup failure counts as false.
     */
    public final boolean canInstallPackages() {
        Context context = activity;
        try { String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested != null && Arrays.asList(requested).contains("android.permission.REQUEST_INSTALL_PACKAGES"); }
        catch (Exception ignored) { return false; }
    }

    /**
     * Synchronized with the busy check, so two concurrent calls cannot both start an update.
     */
    public final synchronized void startUpdate(String callbackId) {
        if (busy) throw new SecurityException("update_busy");
        // Without install permission it hands the store case to a UI-thread task and never touches
        // pendingManifest or busy.
        if (!canInstallPackages()) { activity.runOnUiThread(new PickerOrStoreTask(this, callbackId, 2)); return; }
        JSONObject manifest = pendingManifest;
        if (manifest == null) throw new SecurityException("check_update_first");
        busy = true; activity.runOnUiThread(new UpdateDownloadTask(this, manifest, callbackId));
    }

    public static boolean isNewerVersion(String latest, String installed) {
        if (!VERSION.matcher(latest).matches()) return false;
        String[] latestParts = latest.split("\\."), installedParts = installed.split("\\.");
        // Parts are compared left to right as numbers: "1.2.10" vs "1.2.9" gives 10 > 9, so true;
        // equal versions return false.
        for (int i = 0; i < 3; i++) { int diff = Integer.compare(Integer.parseInt(latestParts[i]), Integer.parseInt(installedParts[i])); if (diff != 0) return diff > 0; }
        return false;
    }
    /**
     * Gives {"cancelled":true} for "cancelled"; an empty object only if put throws.
     */
    public static JSONObject singleFlagJson(String key) { try { return new JSONObject().put(key, true); } catch (Exception ignored) { return new JSONObject(); } }

    public static String toHex(byte[] bytes) {
        // Masking with 0xff stops sign extension, so byte -1 becomes "ff" rather than a negative
        // number.
        StringBuilder out = new StringBuilder(); for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff)); return out.toString();
    }

    /**
     * Returns the lowercase hex SHA-256 of each signing certificate, so duplicate certificates
     * collapse to one entry; throws when no signer is present.
     */
    public static HashSet<String> signerHashes(PackageInfo info) throws NoSuchAlgorithmException {
        // API 28 and later read the APK content signers from signingInfo; older releases use the
        // signatures array.
        Signature[] signers = Build.VERSION.SDK_INT >= 28 ? info.signingInfo.getApkContentsSigners() : info.signatures;
        if (signers == null || signers.length == 0) throw new SecurityException("apk_signature_missing");
        HashSet<String> result = new HashSet<>();
        for (Signature signer : signers) result.add(toHex(MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())));
        return result;
    }
}
