/*
 * Runs one step of an update, chosen by taskKind. Kind 0 builds the confirmation dialog, so it
 * needs the UI thread; Continue leads to InstallPermissionListener, which queues kind 1. Kind 1
 * downloads the APK named in the manifest into the cache, checks its size, SHA-256, package name,
 * version and signers against the manifest and the installed app, then posts a BridgeTask with a
 * content URI for the file. On any Exception it clears the updater's busy flag, reports an error
 * code to the page and deletes the file.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.calrinor.mustamsakati.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

public final class UpdateDownloadTask implements Runnable {
    /**
     * 0 for the dialog, 1 for the download; fixed by which constructor is called.
     */
    public final int taskKind;
    public final UpdateChecker updater;
    public final JSONObject manifest;
    public final String requestId;

    /**
     * Parameter order, manifest before requestId, is all that selects kind 0 over kind 1.
     */
    public UpdateDownloadTask(UpdateChecker updater, JSONObject manifest, String requestId) {
        this.taskKind = 0;
        this.updater = updater;
        this.manifest = manifest;
        this.requestId = requestId;
    }

    public UpdateDownloadTask(UpdateChecker updater, String requestId, JSONObject manifest) {
        this.taskKind = 1;
        this.updater = updater;
        this.requestId = requestId;
        this.manifest = manifest;
    }

    @Override
    public final void run() {
        final MainActivity mainActivity = updater.activity;
        switch (taskKind) {
            case 0:
                // Cancel and dismissal go to their own listeners with the numbers 2 and 1 and the
                // request id; only Continue moves toward a download.
                new AlertDialog.Builder(mainActivity).setTitle("\u062a\u062d\u062f\u064a\u062b \u0645\u0633\u062a\u0645\u0633\u0643\u0627\u062a\u064a / Update").setMessage("\u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u0625\u0635\u062f\u0627\u0631 " + manifest.optString("version") + " \u0648\u0641\u062a\u062d \u0645\u062b\u0628\u0651\u062a Android \u0628\u0639\u062f \u0627\u0644\u062a\u062d\u0642\u0642\u061f \u0627\u062d\u0641\u0638 \u0639\u0645\u0644\u0643 \u0623\u0648\u0644\u0627\u064b.\nDownload the verified update and open the Android installer?").setPositiveButton("\u0645\u062a\u0627\u0628\u0639\u0629 / Continue", new InstallPermissionListener(updater, requestId, manifest)).setNegativeButton(android.R.string.cancel, new JsPromptClickListener(updater, requestId, 2)).setOnCancelListener(new CancelListener(updater, requestId, 1)).show();
                return;
            default:
                File file = null;
                HttpURLConnection httpURLConnection = null;
                try {
                    URL url = new URL(manifest.getString("url"));
                    long size = manifest.getLong("bytes");
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    // Redirects are not followed, so bytes come only from the host and path
                    // UpdateChecker approved. A redirect returns a non-200 code and is rejected.
                    httpURLConnection.setInstanceFollowRedirects(false);
                    httpURLConnection.setConnectTimeout(15000);
                    httpURLConnection.setReadTimeout(20000);
                    // A Content-Length of -1 means none was sent and is accepted; any other value
                    // must equal the manifest's bytes.
                    if (httpURLConnection.getResponseCode() != 200 || (httpURLConnection.getContentLengthLong() != -1 && httpURLConnection.getContentLengthLong() != size)) {
                        throw new SecurityException("update_download_rejected");
                    }
                    File directory = new File(mainActivity.getCacheDir(), "shared");
                    directory.mkdirs();
                    // A random name keeps each attempt in its own file; the content URI below
                    // refers to it by this name.
                    file = new File(directory, "update-" + UUID.randomUUID() + ".apk");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    // elapsedRealtime measures the five-minute limit, unaffected by wall-clock
                    // changes.
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    InputStream inputStream = httpURLConnection.getInputStream();
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[65536];
                            long total = 0;
                            while (true) {
                                int read = inputStream.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                total += read;
                                // Abort when the download exceeds the announced size or takes longer than five minutes
                                if (total > size || SystemClock.elapsedRealtime() - elapsedRealtime > 300000) {
                                    throw new SecurityException("update_download_limit");
                                }
                                // Hashing then writing each chunk keeps the digest over exactly
                                // the bytes on disk.
                                digest.update(buffer, 0, read);
                                fileOutputStream.write(buffer, 0, read);
                            }
                            // Streams close before the checks, so the package manager parses a
                            // complete file.
                            fileOutputStream.close();
                            inputStream.close();
                            // total is checked again because a stream ending early never trips the
                            // in-loop limit; size 2048 with 2000 bytes received fails here.
                            if (total != size || !UpdateChecker.toHex(digest.digest()).equals(manifest.getString("sha256"))) {
                                throw new SecurityException("update_hash_mismatch");
                            }
                            PackageManager packageManager = mainActivity.getPackageManager();
                            // GET_SIGNING_CERTIFICATES on API 28+, GET_SIGNATURES before
                            int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
                            PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
                            // The installed app is read with the same flag so both signer sets are
                            // hashed alike.
                            PackageInfo packageInfo = packageManager.getPackageInfo(mainActivity.getPackageName(), flags);
                            // The archive must carry this app's package name, the manifest's
                            // version name and version_code, and the same set of signer hashes as
                            // the installed app.
                            if (packageArchiveInfo == null || !packageArchiveInfo.packageName.equals(mainActivity.getPackageName()) || !manifest.getString("version").equals(packageArchiveInfo.versionName) || (Build.VERSION.SDK_INT >= 28 ? packageArchiveInfo.getLongVersionCode() : packageArchiveInfo.versionCode) != manifest.getInt("version_code") || !UpdateChecker.signerHashes(packageArchiveInfo).equals(UpdateChecker.signerHashes(packageInfo))) {
                                throw new SecurityException("update_package_or_signer_mismatch");
                            }
                            // BridgeTask with code 6 receives the URI on the UI thread; the file
                            // stays in the cache for it.
                            final Uri installUri = Uri.parse("content://" + mainActivity.getPackageName() + ".documents/" + file.getName());
                            mainActivity.runOnUiThread(new BridgeTask(updater, installUri, requestId, 6));
                            httpURLConnection.disconnect();
                            return;
                        } catch (Throwable failure) {
                            try {
                                fileOutputStream.close();
                            } catch (Throwable closeFailure) {
                                failure.addSuppressed(closeFailure);
                            }
                            throw failure;
                        }
                    } catch (Throwable failure) {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable closeFailure) {
                                failure.addSuppressed(closeFailure);
                            }
                        }
                        throw failure;
                    }
                } catch (Exception e) {
                    // A SecurityException message, such as update_hash_mismatch, is sent to the
                    // page as it is; any other exception becomes update_download_failed.
                    try {
                        updater.busy = false;
                        updater.callbacks.sendJsonResult(requestId, null, e instanceof SecurityException ? e.getMessage() : "update_download_failed");
                    } finally {
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                        if (file != null) {
                            file.delete();
                        }
                    }
                } catch (Throwable failure) {
                    // Errors that are not Exceptions skip the report and leave busy set, but still
                    // clean up before propagating.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    if (file != null) {
                        file.delete();
                    }
                    throw failure;
                }
        }
    }
}
