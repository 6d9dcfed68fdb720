/*
 * Decides whether a newer app version can be offered and prepares its download. checkForUpdate
 * asks the version service; if the app does not declare REQUEST_INSTALL_PACKAGES it only compares
 * versions and reports the play channel, otherwise it accepts update_manifest only after checking
 * its fields, its URL and an RSA signature by the public key in the assets, and keeps a newer one
 * in pendingManifest. startDownload needs that manifest, then marks the manager busy and shows the
 * confirmation dialog.
 */
package app.bridge;

import android.content.pm.PackageInfo;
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
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager {
    /**
     * Hosts are matched exactly against URI.getHost, so subdomains or other spellings are refused.
     */
    private static final List APK_DOWNLOAD_HOSTS = Arrays.asList("vendor.example", "www.vendor.example");
    private static final long MAX_UPDATE_BYTES = 536870912;
    private static final long MIN_UPDATE_BYTES = 1024;
    private static final int UPDATE_APP_VERSION_CODE = 11;
    static final String UPDATE_APP_VERSION_NAME = "1.7.0";
    /**
     * Three dot-separated numbers from 0 to 99999 without leading zeros; 1.10.0 matches, while
     * 01.2.3 and 1.2 do not.
     */
    private static final String VERSION_PATTERN = "(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})";
    public final MainActivity activity;
    public boolean busy;
    public final ScriptCallback callback;
    public final ExecutorService executor;
    /**
     * Holds only a verified manifest newer than this build, and is reset at the start of every
     * check.
     */
    public JSONObject pendingManifest;

    public UpdateManager(MainActivity mainActivity, ExecutorService executorService, ScriptCallback scriptCallback) {
        activity = mainActivity;
        executor = executorService;
        callback = scriptCallback;
    }

    public static String toHex(byte[] bArr) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bArr) {
            // Masking with 255 turns a negative byte into 0..255, so -1 prints as ff and each byte
            // gives two lowercase digits.
            sb.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(b & 255)));
        }
        return sb.toString();
    }

    /**
     * Compares each part numerically with the current version, so 1.10.0 counts as newer than
     * 1.7.0 though it sorts lower as text; equal or malformed input returns false.
     */
    public static boolean isNewerVersion(String str) {
        if (str.matches(VERSION_PATTERN)) {
            String[] split2 = str.split("\\.");
            String[] split3 = UPDATE_APP_VERSION_NAME.split("\\.");
            for (int i = 0; i < 3; i++) {
                int compare = Integer.compare(Integer.parseInt(split2[i]), Integer.parseInt(split3[i]));
                if (compare != 0) {
                    return compare > 0;
                }
            }
            return false;
        }
        return false;
    }

    public static JSONObject flagJson(String str) {
        try {
            return new JSONObject().put(str, true);
        } catch (Exception unused) {
            return new JSONObject();
        }
    }

    /**
     * Returns the SHA-256 of each APK contents signer as hex; as a set, order and duplicates do
     * not affect comparing two packages. No signers throws apk_signature_missing.
     */
    public static HashSet signatureHashes(PackageInfo packageInfo) throws NoSuchAlgorithmException {
        HashSet hashSet;
        Signature[] apkContentsSigners;
        if (Build.VERSION.SDK_INT >= 28) {
            apkContentsSigners = packageInfo.signingInfo.getApkContentsSigners();
        } else {
            apkContentsSigners = packageInfo.signatures;
        }
        if (apkContentsSigners != null && apkContentsSigners.length != 0) {
            hashSet = new HashSet();
            for (Signature signature : apkContentsSigners) {
                hashSet.add(toHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
            }
        } else {
            throw new SecurityException("apk_signature_missing");
        }
        return hashSet;
    }

    public final JSONObject checkForUpdate() throws IOException, URISyntaxException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        this.pendingManifest = null;
        JSONObject performApiRequest = MainActivity.performApiRequest(new JSONObject().put("route", "apps/mustamsakati/version?current=1.7.0&platform=android").put("method", "GET"));
        if (performApiRequest.getInt("status") != 200) {
            throw new SecurityException("update_service_unavailable");
        }
        JSONObject jSONObject = performApiRequest.getJSONObject("body");
        // A missing latest defaults to the current version, which is never reported as newer.
        String optString = jSONObject.optString("latest", "1.7.0");
        // Without the manifest permission, update_manifest is never read or verified.
        if (!hasInstallPermission()) {
            boolean isNewerVersion = isNewerVersion(optString);
            return new JSONObject().put("available", isNewerVersion).put("current", UPDATE_APP_VERSION_NAME).put("latest", optString).put("channel", "play").put("canInstall", isNewerVersion).put("reason", isNewerVersion ? "open_play_store" : "up_to_date");
        }
        JSONObject optJSONObject = jSONObject.optJSONObject("update_manifest");
        if (optJSONObject == null) {
            return new JSONObject().put("available", false).put("current", UPDATE_APP_VERSION_NAME).put("latest", optString).put("channel", "direct").put("canInstall", false).put("reason", "signed_update_unavailable");
        }
        InputStream open = activity.getAssets().open("update-publisher.spki");
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] bArr = new byte[4096];
            while (true) {
                int read = open.read(bArr);
                if (read == -1) {
                    break;
                }
                if (byteArrayOutputStream.size() + read > 8192) {
                    throw new IOException();
                }
                byteArrayOutputStream.write(bArr, 0, read);
            }
            String trim = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8).trim();
            open.close();
            String string = optJSONObject.getString("version");
            String string2 = optJSONObject.getString("url");
            String string3 = optJSONObject.getString("sha256");
            long j = optJSONObject.getLong("bytes");
            int i = optJSONObject.getInt("version_code");
            // Requires a well-formed version, version_code of at least 1, a size from 1024 bytes
            // to 512 MiB, sha256 as 64 lowercase hex digits, payload_version 1 and RS256; a
            // missing app or platform defaults to the accepted value.
            if (!string.matches(VERSION_PATTERN) || i < 1 || j < MIN_UPDATE_BYTES || j > MAX_UPDATE_BYTES || !string3.matches("[a-f0-9]{64}") || optJSONObject.getInt("payload_version") != 1 || !optJSONObject.getString("signature_algorithm").equals("RS256") || !optJSONObject.optString("app", "mustamsakati").equals("mustamsakati") || !optJSONObject.optString("platform", "android").equals("android")) {
                throw new SecurityException("invalid_update_manifest");
            }
            URI uri = new URI(string2);
            // Only HTTPS to an allowed host on the default port, without user info, query,
            // fragment, percent escapes or backslashes, and with a path naming this exact version,
            // so the URL cannot fetch another release.
            if (!"https".equals(uri.getScheme()) || !APK_DOWNLOAD_HOSTS.contains(uri.getHost()) || ((uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || string2.contains("%") || string2.contains("\\") || !uri.getPath().equals("/BuildYourBusiness/downloads/mustamsakati/mustamsakati-" + string + "-release.apk"))) {
                throw new SecurityException("update_url_denied");
            }
            // Canonical payload covered by the publisher's RSA signature
            String join = String.join("\n", "VENDOR_UPDATE_V1", "mustamsakati", "android", string, Integer.toString(i), string2, string3, Long.toString(j));
            PublicKey generatePublic = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(trim, 0)));
            // A modulus under 2048 bits skips verification and ends in update_key_invalid.
            if (((RSAPublicKey) generatePublic).getModulus().bitLength() >= 2048) {
                java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
                signature.initVerify(generatePublic);
                signature.update(join.getBytes(StandardCharsets.UTF_8));
                // The signature covers the joined fields in fixed order, so altering any of
                // version, code, URL, hash or size fails here.
                if (!signature.verify(Base64.decode(optJSONObject.getString("signature"), 0))) {
                    throw new SecurityException("update_signature_invalid");
                }
                // The signed version must equal the service's latest, so the reported version and
                // the download agree.
                if (!optJSONObject.getString("version").equals(optString)) {
                    throw new SecurityException("update_version_mismatch");
                }
                // Both must be newer: latest 1.8.0 with version_code 11 is not offered, as 11 does
                // not exceed this build's code.
                boolean z = isNewerVersion(optString) && optJSONObject.getInt("version_code") > UPDATE_APP_VERSION_CODE;
                if (z) {
                    this.pendingManifest = optJSONObject;
                }
                return new JSONObject().put("available", z).put("current", UPDATE_APP_VERSION_NAME).put("latest", optString).put("channel", "direct").put("canInstall", z).put("reason", z ? "verified" : "up_to_date").put("bytes", optJSONObject.getLong("bytes"));
            }
            throw new SecurityException("update_key_invalid");
        } catch (Throwable th) {
            try {
                open.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
    }

    /**
     * Checks the manifest declaration only, not the user's install setting; any lookup failure
     * counts as not declared.
     */
    public final boolean hasInstallPermission() {
        try {
            // 4096 = PackageManager.GET_PERMISSIONS
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 4096);
            return packageInfo.requestedPermissions != null && Arrays.asList(packageInfo.requestedPermissions).contains("android.permission.REQUEST_INSTALL_PACKAGES");
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * synchronized, so two calls cannot both see busy as false and start two downloads.
     */
    public final synchronized void startDownload(String str) {
        if (this.busy) {
            throw new SecurityException("update_busy");
        }
        if (!hasInstallPermission()) {
            // Without the permission the request goes to PickerOrStoreTask with code 2 on the UI
            // thread, and busy stays false.
            this.activity.runOnUiThread(new PickerOrStoreTask(this, str, 2));
            return;
        }
        JSONObject jSONObject = this.pendingManifest;
        if (jSONObject == null) {
            throw new SecurityException("check_update_first");
        }
        // pendingManifest is not cleared here, so the same verified manifest serves repeated
        // attempts.
        this.busy = true;
        this.activity.runOnUiThread(new UpdateDownloadTask(this, jSONObject, str));
    }
}
