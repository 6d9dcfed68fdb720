/*
 * Carries out one job chosen by kind when run: reading a captured camera image or an opened
 * project, launching a link, a save dialog, reading a picked document, opening a share chooser or
 * an APK installer, or downloading and verifying an app update. Each constructor only stores
 * owner, detail and payload, and each case casts them to the types it expects, so callers must
 * pass matching objects for the kind. Replies go back through the owner's delivery method
 * (deliverResult or deliver), keyed by the request id. The update download in default
 * ends by posting a kind 7 task to the UI thread, which hands the verified file to the installer.
 */
package app.bridge;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.ProgressBar;

import com.calrinor.mustamsakati.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import app.update.UpdateChecker;
import app.update.UpdateInfo;

// Runs one of several background or UI-thread jobs, selected by kind.
public final class BridgeTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object detail;
    public final Object payload;

    /**
     * Java picks this overload when the second argument's static type is Comparable, such as a
     * String or Uri, so detail comes second here. For example, new BridgeTask(checker, installUri,
     * output, 7) stores installUri as detail and output as payload.
     */
    public BridgeTask(Object owner, Comparable detail, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.detail = detail;
        this.payload = payload;
    }

    /**
     * Java picks this overload when the second argument is not Comparable, such as an Intent, so
     * new BridgeTask(this, share, requestId, 5) makes share the payload and requestId the detail.
     */
    public BridgeTask(Object owner, Object payload, Object detail, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.detail = detail;
    }

    @Override
    public final void run() {
        // Every case ends with return, and any kind above 7 falls through to the update download
        // in default.
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                File image = (File) detail;
                String requestId = (String) payload;
                try {
                    try (InputStream source = new FileInputStream(image)) {
                        // Reads at most 32 << 20 = 33,554,432 bytes of the image into memory
                        // before anything is decoded.
                        byte[] data = MainActivity.readLimited(source, 32 << 20);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Bounds-only decoding fills outWidth and outHeight without allocating
                        // pixels, which is enough to check that the bytes form an image.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        // A failed decode leaves the dimensions below 1, and this throw leads to
                        // the camera_capture_failed reply.
                        if (options.outWidth < 1 || options.outHeight < 1) {
                            throw new IOException("camera_image_invalid");
                        }
                        // The reply holds the unchanged bytes as base64 without line breaks, plus
                        // a time-based name and the measured size.
                        activity.deliverResult(
                                requestId,
                                new JSONObject()
                                        .put("name", "camera-" + System.currentTimeMillis() + ".jpg")
                                        .put("mime", "image/jpeg")
                                        .put("base64", Base64.encodeToString(data, Base64.NO_WRAP))
                                        .put("width", options.outWidth)
                                        .put("height", options.outHeight),
                                null
                        );
                    } catch (Exception error) {
                        // Any failure becomes one fixed error code, including a JSON error while
                        // the reply is built, and the cause is not passed on.
                        activity.deliverResult(requestId, null, "camera_capture_failed");
                    }
                } finally {
                    // Posted in finally so the UI follow-up runs after success and after failure.
                    activity.runOnUiThread(new MainTask(activity, 1));
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) owner;
                Uri project = (Uri) detail;
                String requestId = (String) payload;
                // The whole stream, capped at 134217728 bytes (128 MiB), is decoded as UTF-8 and
                // returned as one string.
                try (InputStream stream = activity.getContentResolver().openInputStream(project)) {
                    activity.deliverResult(
                            requestId,
                            new String(MainActivity.readLimited(stream, 134217728), StandardCharsets.UTF_8),
                            null
                    );
                } catch (Exception error) {
                    activity.deliverResult(requestId, null, "project_open_failed");
                }
                return;
            }
            case 2: {
                JsBridge links = (JsBridge) owner;
                String url = (String) detail;
                String requestId = (String) payload;
                MainActivity activity = links.activity;
                try {
                    // tel: links open the dialer through ACTION_DIAL instead of placing a call,
                    // and every other URL goes to ACTION_VIEW. startActivity throws when no app
                    // can handle the intent, which ends in the catch below.
                    activity.startActivity(new Intent(
                            url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW,
                            Uri.parse(url)
                    ));
                    // TRUE only means an activity was started, not that the link was used.
                    activity.deliverResult(requestId, Boolean.TRUE, null);
                } catch (Exception error) {
                    activity.deliverResult(requestId, null, "external_app_unavailable");
                }
                return;
            }
            case 3: {
                DocumentSaver saver = (DocumentSaver) owner;
                Intent save = (Intent) payload;
                String requestId = (String) detail;
                try {
                    // The saved result arrives later through the activity result with request code
                    // 11, so this code handles only a failed launch.
                    saver.activity.startActivityForResult(save, 11);
                } catch (Exception error) {
                    // The saver is reset before the error goes out, so its state is already
                    // cleared when the listener hears of the failure.
                    saver.clearPendingSave();
                    saver.callback.deliver(requestId, null, "save_dialog_unavailable");
                }
                return;
            }
            case 4: {
                FileBridge bridge = (FileBridge) owner;
                Uri document = (Uri) detail;
                String requestId = (String) payload;
                DelegateFactory callbacks = bridge.callbacks;
                Context context = bridge.activity;
                try {
                    // Used as the name when the provider returns no row.
                    String displayName = "document.mtm";
                    try (Cursor cursor = context.getContentResolver()
                            .query(document, new String[]{"_display_name", "_size"}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            displayName = cursor.getString(0);
                            // The reported size is checked first, so an oversized file is rejected
                            // before any bytes are read. A missing size leaves only the cap
                            // applied while reading.
                            if (!cursor.isNull(1) && cursor.getLong(1) > 134217728L) {
                                throw new IOException("file_too_large");
                            }
                        }
                    }
                    // sanitizeName also accepts image, zip and docx names, so the narrower
                    // extension test below is what limits this path. A null display name makes
                    // sanitizeName throw, and the caller gets file_open_failed.
                    String name = FileBridge.sanitizeName(displayName);
                    if (!name.toLowerCase(Locale.ROOT)
                            .matches(".+\\.(mtm|mustamsakati|mskp|mskw|mskvault|json|pdf)")) {
                        throw new SecurityException("unsupported_file_type");
                    }
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    try (InputStream in = context.getContentResolver().openInputStream(document)) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            // This running cap stops reading once the total would pass 128 MiB,
                            // which covers providers whose size column is missing or wrong. For
                            // example, 134,215,000 bytes already held plus an 8192-byte chunk is
                            // over the cap.
                            if (content.size() + count > 134217728) {
                                throw new IOException("file_too_large");
                            }
                            content.write(buffer, 0, count);
                        }
                    }
                    callbacks.deliver(
                            requestId,
                            new JSONObject()
                                    .put("name", name)
                                    .put("mime", name.toLowerCase(Locale.ROOT).endsWith(".pdf")
                                            ? "application/pdf"
                                            : "application/octet-stream")
                                    .put("base64", Base64.encodeToString(content.toByteArray(), Base64.NO_WRAP)),
                            null
                    );
                } catch (Exception error) {
                    // Only SecurityException messages such as unsupported_file_type reach the
                    // caller. file_too_large is an IOException, so it is reported as
                    // file_open_failed.
                    callbacks.deliver(
                            requestId,
                            null,
                            error instanceof SecurityException ? error.getMessage() : "file_open_failed"
                    );
                }
                return;
            }
            case 5: {
                FileBridge bridge = (FileBridge) owner;
                Intent share = (Intent) payload;
                String requestId = (String) detail;
                DelegateFactory callbacks = bridge.callbacks;
                try {
                    bridge.activity.startActivity(Intent.createChooser(share,
                            "\u0645\u0634\u0627\u0631\u0643\u0629 \u0627\u0644\u0645\u0644\u0641 / Share file"));
                    // shared and dispatched only mean the chooser opened; whether the user
                    // completed a share is not known here.
                    callbacks.deliver(requestId, new JSONObject().put("shared", true).put("dispatched", true), null);
                } catch (Exception ignored) {
                    callbacks.deliver(requestId, null, "share_unavailable");
                }
                return;
            }
            case 6: {
                app.bridge.UpdateChecker installer = (app.bridge.UpdateChecker) owner;
                Uri apkUri = (Uri) detail;
                String requestId = (String) payload;
                DelegateFactory callbacks = installer.callbacks;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(apkUri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The ClipData repeats the URI so the read-grant flag covers it when the
                    // installer receives the intent.
                    intent.setClipData(ClipData.newRawUri("Mustamsakati update", apkUri));
                    installer.activity.startActivity(intent);
                    callbacks.deliver(requestId, app.bridge.UpdateChecker.singleFlagJson("installerOpened"), null);
                } catch (Exception ignored) {
                    callbacks.deliver(requestId, null, "installer_unavailable");
                } finally {
                    // Cleared in finally so another install can be requested whether or not the
                    // installer opened.
                    installer.busy = false;
                }
                return;
            }
            case 7: {
                UpdateChecker checker = (UpdateChecker) owner;
                Uri installUri = (Uri) detail;
                File apk = (File) payload;
                // This case is posted to the UI thread by the download step, so the progress
                // dialog can be dismissed directly before the installer opens.
                Dialog dialog = checker.progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(installUri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setClipData(ClipData.newRawUri(checker.appName + " update", installUri));
                    checker.activity.startActivity(intent);
                } catch (Exception ignored) {
                    // After the handoff this step owns the file, because the download step skips
                    // its own delete, so the APK is removed here when no installer can start.
                    apk.delete();
                    checker.showMessage(checker.pick(
                            "Android installer is unavailable.",
                            "\u062a\u0639\u0630\u0631 \u0641\u062a\u062d \u0645\u062b\u0628\u0651\u062a Android."
                    ));
                }
                return;
            }
            default: {
                UpdateChecker checker = (UpdateChecker) owner;
                UpdateInfo info = (UpdateInfo) payload;
                ProgressBar progressBar = (ProgressBar) detail;
                File output = null;
                HttpURLConnection connection = null;
                // Set once the verified APK is handed to the installer step, which then owns the file.
                boolean handedOff = false;
                try {
                    File root = new File(checker.activity.getCacheDir(), "app-updates");
                    // An existing folder, or a successful mkdirs, lets the download go on;
                    // otherwise it fails early.
                    if (!root.isDirectory() && !root.mkdirs()) throw new IOException("update_directory");
                    File[] old = root.listFiles();
                    // Deletes leftover APKs older than 24 hours that match the naming used below.
                    // A UUID string is 36 lowercase hex digits and hyphens, which is what the
                    // pattern expects.
                    if (old != null) for (File item : old) {
                        if (item.getName().matches("update-[a-f0-9-]{36}\\.apk") &&
                                item.lastModified() < System.currentTimeMillis() - 24L * 60 * 60 * 1000) {
                            item.delete();
                        }
                    }
                    output = new File(root, "update-" + UUID.randomUUID() + ".apk");
                    // createNewFile fails if the name already exists, so writing always starts on
                    // a fresh, empty file.
                    if (!output.createNewFile()) throw new IOException("update_exists");
                    connection = (HttpURLConnection) new URL(info.downloadUrl).openConnection();
                    // Redirects are not followed, so any 3xx response fails the HTTP_OK test below
                    // and the download is rejected.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(20_000);
                    // A Content-Length of -1 means the server sent none and is allowed; any other
                    // length must equal the expected size.
                    if (
                            connection.getResponseCode() != HttpURLConnection.HTTP_OK ||
                                    (connection.getContentLengthLong() != -1 &&
                                            connection.getContentLengthLong() != info.size)
                    ) {
                        throw new IOException("update_download_rejected");
                    }
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long started = SystemClock.elapsedRealtime();
                    long total = 0;
                    try (
                            InputStream in = connection.getInputStream();
                            FileOutputStream out = new FileOutputStream(output)
                    ) {
                        byte[] buffer = new byte[65_536];
                        int count;
                        int last = -1;
                        while ((count = in.read(buffer)) != -1) {
                            total += count;
                            // Checked on every chunk: a closed or cancelled checker, more bytes
                            // than expected, or over 20 minutes of elapsed time aborts. Because
                            // total is positive here, the size test also ensures info.size is
                            // positive before the division below.
                            if (
                                    checker.closed || checker.cancelled || total > info.size ||
                                            SystemClock.elapsedRealtime() - started > 20L * 60 * 1000
                            ) {
                                throw new IOException("update_cancelled");
                            }
                            out.write(buffer, 0, count);
                            digest.update(buffer, 0, count);
                            // For example, with info.size 2,000,000 and 65,536 bytes read, 100 *
                            // 65536 / 2000000 gives 3. The UI is posted only when the whole
                            // percent changes, so there are at most about 101 posts.
                            int percent = (int) (100 * total / info.size);
                            if (percent != last) {
                                last = percent;
                                checker.runOnUiThread(() -> progressBar.setProgress(percent));
                            }
                        }
                        // Forces the bytes to storage before the package manager parses the file.
                        out.getFD().sync();
                    }
                    // A short stream, with total below the size, is caught here, because the loop
                    // only rejects overruns.
                    if (
                            total != info.size ||
                                    !UpdateChecker.toHex(digest.digest()).equals(info.sha256)
                    ) {
                        throw new SecurityException("update_hash_mismatch");
                    }
                    PackageManager manager = checker.activity.getPackageManager();
                    // API 28 and later read signing certificates, and older releases use the
                    // legacy signatures flag.
                    int flags = Build.VERSION.SDK_INT >= 28
                            ? PackageManager.GET_SIGNING_CERTIFICATES
                            : PackageManager.GET_SIGNATURES;
                    PackageInfo archive = manager.getPackageArchiveInfo(output.getPath(), flags);
                    PackageInfo installed = manager.getPackageInfo(checker.activity.getPackageName(), flags);
                    // The archive must have this app's package name, the announced version name
                    // and code, and the same signer hashes as the installed app. A file the parser
                    // cannot read returns null and is rejected.
                    if (
                            archive == null ||
                                    !checker.activity.getPackageName().equals(archive.packageName) ||
                                    !info.version.equals(archive.versionName) ||
                                    (Build.VERSION.SDK_INT >= 28
                                            ? archive.getLongVersionCode()
                                            : archive.versionCode) != info.versionCode ||
                                    !UpdateChecker.signatureHashes(archive).equals(UpdateChecker.signatureHashes(installed))
                    ) {
                        throw new SecurityException("update_package_or_signer_mismatch");
                    }
                    // Cancellation is checked again because verification can take time after the
                    // last chunk.
                    if (checker.closed || checker.cancelled) throw new IOException("update_cancelled");
                    // The URI names only the file under the app's .updates authority. Kind 7 then
                    // runs on the UI thread with this URI as detail and the file as payload.
                    Uri installUri = Uri.parse(
                            "content://" + checker.activity.getPackageName() + ".updates/" + output.getName()
                    );
                    checker.runOnUiThread(new BridgeTask(checker, installUri, output, 7));
                    // Set only after posting, so the finally block leaves the file for the
                    // installer step.
                    handedOff = true;
                } catch (Exception error) {
                    // A cancelled or closed checker gets no error message, but the UI task below
                    // runs on every failure.
                    if (!checker.cancelled && !checker.closed) {
                        checker.showMessage(checker.pick(
                                "The update could not be verified or downloaded. Your current version is unchanged.",
                                "\u062a\u0639\u0630\u0631 \u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u062a\u062d\u062f\u064a\u062b \u0623\u0648 \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646\u0647. \u0646\u0633\u062e\u062a\u0643 \u0627\u0644\u062d\u0627\u0644\u064a\u0629 \u0644\u0645 \u062a\u062a\u063a\u064a\u0631."
                        ));
                    }
                    checker.runOnUiThread(new MainTask(checker, 2));
                } finally {
                    // On every exit, including success, busy is cleared, the connection is closed
                    // and any file not handed off is removed.
                    checker.busy = false;
                    if (connection != null) connection.disconnect();
                    if (!handedOff && output != null) output.delete();
                }
                return;
            }
        }
    }
}
