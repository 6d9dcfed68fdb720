/*
 * Handles file requests from the page: opening the document picker, and writing shared content to
 * the cache before offering it through a share intent. Building a FileBridge also clears day-old
 * share and update files from cache/shared. Picker and share work is posted to the UI thread as
 * PickerTask and BridgeTask jobs, which reply through callbacks.
 */
package app.bridge;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.calrinor.mustamsakati.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileBridge {
    public String pendingRequestId;
    public final MainActivity activity;
    public final ExecutorService executor;
    public final DelegateFactory callbacks;

    public FileBridge(MainActivity activity, ExecutorService executor,
                      DelegateFactory callbacks) {
        this.activity = activity;
        this.executor = executor;
        this.callbacks = callbacks;
        // Only regular files older than 24 hours that use the share- or update- naming with a
        // listed extension are removed. A missing directory makes listFiles return null, which
        // ends the constructor early.
        File[] files = new File(activity.getCacheDir(), "shared").listFiles();
        if (files == null) return;
        for (File file : files) {
            if (
                    file.isFile() &&
                            file.getName().matches(
                                    "(?:share|update)-[a-f0-9-]+\\.(?:mtm|mustamsakati|mskp|mskw|mskvault|json|pdf|png|jpg|jpeg|zip|docx|apk)"
                            ) &&
                            file.lastModified() < System.currentTimeMillis() - 24L * 60 * 60 * 1_000
            ) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    public static String sanitizeName(String name) {
        // Backslashes, slashes and control characters become underscores, so "a/b.pdf" turns into
        // "a_b.pdf" and cannot name a subpath.
        String safe = name.replaceAll("[\\\\/\\p{Cntrl}]", "_");
        // Truncation happens before the extension test, so a name over 150 characters whose
        // extension falls past that point is rejected.
        if (safe.length() > 150) {
            safe = safe.substring(0, 150);
        }
        if (!safe.toLowerCase(Locale.ROOT)
                .matches(".+\\.(mtm|mustamsakati|mskp|mskw|mskvault|json|pdf|png|jpg|jpeg|zip|docx)")) {
            throw new SecurityException("unsupported_file_type");
        }
        return safe;
    }

    public final void openPicker(String requestId, JSONObject request) throws JSONException {
        // Throws before anything is launched if the request fails validation or names an unknown
        // provider.
        DocumentSaver.validate(request);
        String provider = request.optString("provider", "system");
        if (!Arrays.asList("drive", "onedrive", "system").contains(provider)) {
            throw new SecurityException("invalid_provider");
        }
        PickerTask task = new PickerTask(this, requestId, 1);
        activity.runOnUiThread(task);
    }

    public final void shareFile(String requestId, JSONObject request)
            throws IOException, InterruptedException, JSONException {
        JSONObject current = activity.stampGeneration(request);
        activity.authorizeOutput("share", current);
        String workspace = current.getString("scope");
        UpdateVerifier.requireAccountId(workspace);
        long epoch = current.optLong("epoch", -1);
        String name = sanitizeName(current.getString("name"));
        String base64 = current.getString("base64");
        // Rejects oversized text before decoding. Base64 of 128 MiB is about 179 million
        // characters, so this limit sits just above that, and the decoded size is checked again
        // below.
        if (base64.length() > 180000000) {
            throw new SecurityException("file_too_large");
        }
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        if (bytes.length > 134217728) {
            throw new SecurityException("file_too_large");
        }

        File shareDirectory = new File(activity.getCacheDir(), "shared");
        //noinspection ResultOfMethodCallIgnored
        shareDirectory.mkdirs();
        // sanitizeName guarantees a dot and a listed extension, so lastIndexOf never returns -1
        // here. For example, "Report.PDF" gives a file such as share-<uuid>.pdf.
        File shared = new File(
                shareDirectory,
                "share-" + UUID.randomUUID() + name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT)
        );
        try (OutputStream out = new FileOutputStream(shared)) {
            out.write(bytes);
        }
        // The stored file keeps its random name, and the user's name travels as the name query
        // parameter.
        Uri uri = Uri.parse(
                "content://" + activity.getPackageName() + ".documents/" + shared.getName()
        ).buildUpon().appendQueryParameter("name", name).build();
        String mime = current.optString("mime", "application/octet-stream");
        // Any MIME value not in type/subtype form falls back to the generic binary type.
        if (!mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) mime = "application/octet-stream";
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setClipData(ClipData.newRawUri(name, uri));
        BridgeTask shareTask = new BridgeTask(this, share, requestId, 5);
        PickerTask onWorkspaceChanged = new PickerTask(this, requestId, 0);
        // AccessCheckRunnable receives the share task, a PickerTask that replies workspace_changed, and
        // the workspace and epoch read above. epoch is -1 when the request carried none.
        activity.runOnUiThread(new AccessCheckRunnable(activity, onWorkspaceChanged, workspace, epoch, shareTask));
    }
}
