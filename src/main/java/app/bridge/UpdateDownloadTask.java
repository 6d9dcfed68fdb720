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

/**
 * Two jobs chosen by taskKind. Kind 0 shows the confirmation dialog and must run on the UI thread.
 * Kind 1 downloads and verifies the APK with blocking network and file I/O, so it must run off the
 * UI thread.
 */
public final class UpdateDownloadTask implements Runnable {
    public final int taskKind;
    public final UpdateChecker updater;
    public final JSONObject manifest;
    public final String requestId;

    /**
     * Kind 0 (dialog). Only the argument order tells the two constructors apart.
     */
    public UpdateDownloadTask(UpdateChecker updateManager, JSONObject jSONObject, String str) {
        this.taskKind = 0;
        updater = updateManager;
        manifest = jSONObject;
        this.requestId = str;
    }

    /**
     * Kind 1 (download), started from InstallPermissionListener once installs from this app are
     * allowed.
     */
    public UpdateDownloadTask(UpdateChecker updateManager, String str, JSONObject jSONObject) {
        this.taskKind = 1;
        updater = updateManager;
        this.requestId = str;
        this.manifest = jSONObject;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.taskKind;
        final UpdateChecker updateManager = updater;
        final String str = requestId;
        final MainActivity mainActivity = updateManager.activity;
        final JSONObject jSONObject = manifest;
        switch (i) {
            case 0:
                MainActivity mainActivity2 = updateManager.activity;
                updateManager.getClass();
                // Continue leads to the install-permission check. The cancel button and dismissing
                // the dialog both report back under requestId, so the script side always gets an
                // answer.
                new AlertDialog.Builder(mainActivity2).setTitle("\u062a\u062d\u062f\u064a\u062b \u0645\u0633\u062a\u0645\u0633\u0643\u0627\u062a\u064a / Update").setMessage("\u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u0625\u0635\u062f\u0627\u0631 " + jSONObject.optString("version") + " \u0648\u0641\u062a\u062d \u0645\u062b\u0628\u0651\u062a Android \u0628\u0639\u062f \u0627\u0644\u062a\u062d\u0642\u0642\u061f \u0627\u062d\u0641\u0638 \u0639\u0645\u0644\u0643 \u0623\u0648\u0644\u0627\u064b.\nDownload the verified update and open the Android installer?").setPositiveButton("\u0645\u062a\u0627\u0628\u0639\u0629 / Continue", new InstallPermissionListener(updateManager, str, jSONObject)).setNegativeButton(android.R.string.cancel, new JsPromptClickListener(updateManager, str, 2)).setOnCancelListener(new CancelListener(updateManager, str, 1)).show();
                return;
            default:
                File file = null;
                HttpURLConnection httpURLConnection = null;
                try {
                    URL url = new URL(jSONObject.getString("url"));
                    long j = jSONObject.getLong("bytes");
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    // Redirects are not followed, so bytes come only from the host and path
                    // UpdateChecker approved. A redirect returns a non-200 code and is rejected.
                    httpURLConnection.setInstanceFollowRedirects(false);
                    httpURLConnection.setConnectTimeout(15000);
                    httpURLConnection.setReadTimeout(20000);
                    // A declared Content-Length must equal the signed size. A value of -1 (unknown
                    // length) is let through because the read loop enforces the size anyway.
                    if (httpURLConnection.getResponseCode() != 200 || (httpURLConnection.getContentLengthLong() != -1 && httpURLConnection.getContentLengthLong() != j)) {
                        throw new SecurityException("update_download_rejected");
                    }
                    File file2 = new File(mainActivity.getCacheDir(), "shared");
                    file2.mkdirs();
                    // A random name per attempt keeps leftover or parallel files from colliding.
                    file = new File(file2, "update-" + UUID.randomUUID() + ".apk");
                    MessageDigest messageDigest2 = MessageDigest.getInstance("SHA-256");
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    InputStream inputStream = httpURLConnection.getInputStream();
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            // 64 KiB buffer. The digest and the file receive exactly the same
                            // bytes in the same order.
                            byte[] bArr = new byte[65536];
                            long j2 = 0;
                            while (true) {
                                int read2 = inputStream.read(bArr);
                                if (read2 == -1) {
                                    break;
                                }
                                j2 += read2;
                                // Abort when the download exceeds the announced size or takes longer than five minutes
                                if (j2 > j || SystemClock.elapsedRealtime() - elapsedRealtime > 300000) {
                                    throw new SecurityException("update_download_limit");
                                }
                                messageDigest2.update(bArr, 0, read2);
                                fileOutputStream.write(bArr, 0, read2);
                            }
                            fileOutputStream.close();
                            inputStream.close();
                            // This check catches a short body, which the per-chunk check never
                            // trips. The hex is lowercase, matching the [a-f0-9]{64} form the
                            // manifest must use.
                            if (j2 != j || !UpdateChecker.toHex(messageDigest2.digest()).equals(jSONObject.getString("sha256"))) {
                                throw new SecurityException("update_hash_mismatch");
                            }
                            PackageManager packageManager = mainActivity.getPackageManager();
                            int i2 = Build.VERSION.SDK_INT;
                            // GET_SIGNING_CERTIFICATES on API 28+, GET_SIGNATURES before
                            int i3 = i2 >= 28 ? 134217728 : 64;
                            PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), i3);
                            PackageInfo packageInfo = packageManager.getPackageInfo(mainActivity.getPackageName(), i3);
                            // The archive must carry this app's package name and the signed
                            // version name and code. Its signer hashes must equal the installed
                            // app's, so only an update from the same signer passes.
                            if (packageArchiveInfo == null || !packageArchiveInfo.packageName.equals(mainActivity.getPackageName()) || !jSONObject.getString("version").equals(packageArchiveInfo.versionName) || (i2 >= 28 ? packageArchiveInfo.getLongVersionCode() : packageArchiveInfo.versionCode) != jSONObject.getInt("version_code") || !UpdateChecker.signerHashes(packageArchiveInfo).equals(UpdateChecker.signerHashes(packageInfo))) {
                                throw new SecurityException("update_package_or_signer_mismatch");
                            }
                            // The installer gets the file through this app's ".documents" content
                            // authority, not a file path.
                            final Uri parse = Uri.parse("content://" + mainActivity.getPackageName() + ".documents/" + file.getName());
                            mainActivity.runOnUiThread(new BridgeTask(updateManager, parse, str, 6));
                            httpURLConnection.disconnect();
                            return;
                        } catch (Throwable th4) {
                            try {
                                fileOutputStream.close();
                            } catch (Throwable th5) {
                                th4.addSuppressed(th5);
                            }
                            throw th4;
                        }
                    } catch (Throwable th6) {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable th7) {
                                th6.addSuppressed(th7);
                            }
                        }
                        throw th6;
                    }
                } catch (Exception e) {
                    try {
                        updateManager.busy = false;
                        updateManager.bridge.sendJsonResult(str, null, e instanceof SecurityException ? e.getMessage() : "update_download_failed");
                    } finally {
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                        if (file != null) {
                            file.delete();
                        }
                    }
                } catch (Throwable th) {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    if (file != null) {
                        file.delete();
                    }
                    throw th;
                }
        }
    }
}
