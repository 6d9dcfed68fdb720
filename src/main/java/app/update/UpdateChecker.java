package app.update;

import app.bridge.ArabicLocaleCheck;
import app.bridge.MessageTask;
import app.bridge.ThemeAndUpdateTask;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;

import com.calrinor.mustamsakati.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Checks for app updates on a background worker and holds the shared update state. */
public final class UpdateChecker implements AutoCloseable {
    public final MainActivity activity;
    public final ArabicLocaleCheck language;
    public final String appId;
    public final String appName;
    public final String apkPathTemplate;
    public final String manifestUrl;
    /** Single worker for all update tasks. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the UI thread and the worker both read and write these flags.
     */
    public volatile boolean busy;
    public volatile boolean cancelled;
    public volatile boolean closed;
    public boolean checkStarted;
    public AlertDialog progressDialog;

    /**
     * Validates the app id.
     */
    public UpdateChecker(MainActivity activity, ArabicLocaleCheck language) {
        // Ids are 2 to 64 characters, starting with a lowercase letter; "mustamsakati" has 12 and
        // passes.
        if (!("mustamsakati".matches("[a-z][a-z0-9_-]{1,63}"))) throw new IllegalArgumentException("update_app_invalid");
        this.activity = activity;
        this.appId = "mustamsakati";
        this.appName = "مستمسكاتي";
        this.apkPathTemplate = "/BuildYourBusiness/downloads/mustamsakati/mustamsakati-{version}-release.apk";
        this.language = language;
        this.manifestUrl = "https://publisher.example/BuildYourBusiness/downloads/updates/mustamsakati-android.json";
    }

    /**
     * Starts an update check on the worker unless one is running or the checker is closed.
     */
    public final void checkForUpdates(boolean userInitiated) {
        // Returns silently even for a user-initiated check, with no message shown.
        if (closed || busy) return;
        // Set before queuing so that a second call made before the task starts still returns.
        busy = true;
        if (userInitiated) showMessage(pick("Checking for updates…", "جارٍ التحقق من التحديثات…"));
        executor.execute(new ThemeAndUpdateTask(this, userInitiated, 1));
    }

    /**
     * Shows a message on the UI thread.
     */
    public final void showMessage(String message) { runOnUiThread(new MessageTask(this, message, 1)); }
    /**
     * Selects the Arabic text when the language check says so, else the English text.
     */
    public final String pick(String english, String arabic) { return language.getAsBoolean() ? arabic : english; }
    /**
     * Runs the supplied task on the UI thread.
     */
    public final void runOnUiThread(Runnable action) { activity.runOnUiThread(new MessageTask(this, action, 3)); }
    /**
     * Converts bytes to lowercase hex.
     */
    public static String toHex(byte[] value) {
        StringBuilder out = new StringBuilder();
        // The & 0xff maps negative bytes to 0..255, so -1 becomes "ff" and not "ffffffff".
        // Locale.ROOT keeps ASCII digits. An empty array gives "".
        for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }
    /**
     * Reads a stream while enforcing a maximum size.
     */
    public static byte[] readLimited(InputStream source, int maximum) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = source.read(chunk)) != -1) {
            // Checked before writing, so the buffer never exceeds maximum. Exactly maximum bytes
            // pass; with maximum 4096, a 4097-byte stream fails on the read that adds the last
            // byte. The stream is not closed here.
            if (out.size() + read > maximum) throw new IOException("update_size_limit");
            out.write(chunk, 0, read);
        }
        return out.toByteArray();
    }
    /**
     * Returns SHA-256 digests for every certificate that signed an APK.
     */
    public static HashSet<String> signatureHashes(PackageInfo info) throws NoSuchAlgorithmException {
        // From API 28 the signers come from signingInfo; older versions use signatures.
        Signature[] signatures = Build.VERSION.SDK_INT >= 28
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()) : info.signatures;
        // Callers never receive an empty set.
        if (signatures == null || signatures.length == 0) throw new SecurityException("signature_missing");
        HashSet<String> hashes = new HashSet<>();
        for (Signature signature : signatures) {
            // Equal certificates collapse into one entry of the set.
            hashes.add(toHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        return hashes;
    }

    /** Stops the worker and dismisses the progress dialog. */
    @Override public final void close() {
        // The flags are set before the worker is interrupted, so the interrupted task sees closed
        // and cancelled.
        closed = true; cancelled = true; executor.shutdownNow();
        if (progressDialog != null) progressDialog.dismiss();
    }
}
