/*
 * Saves Base64-delivered content to shared storage and keeps export preferences per scope, each
 * stored in the export-preferences file as one JSON string under the SHA-256 hex of the scope.
 * readSettings adds defaults, and updateSettings validates and commits changes. requestSave checks
 * a request and parks its bytes, name and options in the pending fields, then either sends a
 * create-document intent to the UI thread or queues a FileWriteTask. write picks a free name,
 * writes the bytes, reports through the callback and clears the pending save, and requestSave
 * refuses a new save while one is pending.
 */
package app.bridge;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import com.calrinor.mustamsakati.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DocumentSaver {
    public final MainActivity activity;
    public final ExecutorService executor;
    public final DelegateFactory callback;
    public final SharedPreferences preferences;
    /**
     * A non-null pendingSaveRequestId or pendingFolderRequestId makes requestSave answer dialog_busy.
     */
    public volatile String pendingSaveRequestId, pendingFolderRequestId, pendingFolderScope;
    public byte[] pendingSaveContent;
    public String pendingSaveName;
    public JSONObject pendingSaveOptions;
    
    public DocumentSaver(MainActivity activity, ExecutorService executor, DelegateFactory callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
        preferences = activity.getSharedPreferences("export-preferences", Context.MODE_PRIVATE);
    }
    
    /**
     * Loads the stored JSON for the scope's hashed key and fills any absent key with its default,
     * such as jpg at 600 dpi saved to pictures; the defaults are returned but not written back, so
     * only updateSettings persists settings.
     */
    public synchronized JSONObject readSettings(String scope) throws NoSuchAlgorithmException, JSONException {
        JSONObject settings;
        try {
            settings = new JSONObject(preferences.getString(settingsKey(scope), "{}"));
        } catch (JSONException invalid) {
            settings = new JSONObject();
        }
        if (!settings.has("format")) settings.put("format", "jpg");
        if (!settings.has("dpi")) settings.put("dpi", 600);
        if (!settings.has("location")) settings.put("location", "pictures");
        if (!settings.has("askEveryTime")) settings.put("askEveryTime", false);
        if (!settings.has("dayFolders")) settings.put("dayFolders", false);
        if (!settings.has("conflict")) settings.put("conflict", "unique");
        if (!settings.has("saveDirectory")) settings.put("saveDirectory", "");
        return settings;
    }
    
    /**
     * Validates the scope, checks each field present in the request against its allowed values and
     * merges it into the current settings, then commits and returns the result through describe;
     * absent fields keep their stored value.
     */
    public synchronized JSONObject updateSettings(JSONObject request) throws IOException, NoSuchAlgorithmException, JSONException {
        String scope = validate(request);
        JSONObject settings = readSettings(scope);
        if (request.has("format")) {
            String value = request.getString("format");
            if (!Arrays.asList("png", "jpg", "pdf", "docx").contains(value)) throw new SecurityException("invalid_format");
            settings.put("format", value);
        }
        if (request.has("dpi")) {
            int value = request.getInt("dpi");
            if (value != 150 && value != 300 && value != 600 && value != 1200) throw new SecurityException("invalid_resolution");
            settings.put("dpi", value);
        }
        if (request.has("location")) {
            String value = request.getString("location");
            if (!Arrays.asList("pictures", "downloads", "custom").contains(value)) throw new SecurityException("invalid_save_location");
            // Choosing custom needs a saveDirectory already stored for this scope; this method
            // never sets saveDirectory itself.
            if (value.equals("custom") && settings.optString("saveDirectory").isEmpty()) throw new SecurityException("choose_save_folder_first");
            settings.put("location", value);
        }
        for (String key : new String[]{"askEveryTime", "dayFolders"}) if (request.has(key)) settings.put(key, request.getBoolean(key));
        if (request.has("conflict")) {
            String value = request.getString("conflict");
            if (!Arrays.asList("unique", "ask", "overwrite").contains(value)) throw new SecurityException("invalid_conflict_policy");
            settings.put("conflict", value);
        }
        // Every check above throws before this point, so a request with one bad field writes
        // nothing; commit is synchronous and its false result becomes preferences_write_failed.
        if (!preferences.edit().putString(settingsKey(scope), settings.toString()).commit()) throw new IOException("preferences_write_failed");
        return describe(settings);
    }
    
    /**
     * Returns a copy of the settings plus resolvedDirectory and capabilities. It needs location, format
     * and saveDirectory to be present, which readSettings guarantees.
     */
    public static JSONObject describe(JSONObject settings) throws JSONException {
        JSONObject result = new JSONObject(settings.toString());
        String directory;
        // For example, "downloads" resolves to "Download/Mustamsakati/Images" and "pictures" to
        // "Pictures/Mustamsakati/Images"; pdf and docx go to Download, as resolveTarget writes them.
        if (settings.getString("location").equals("custom")) directory = folderLabel(Uri.parse(settings.getString("saveDirectory")));
        else directory = (settings.getString("location").equals("downloads") || Arrays.asList("pdf", "docx").contains(settings.getString("format")) ? "Download" : "Pictures") + "/Mustamsakati/Images";
        result.put("resolvedDirectory", directory);
        // Below API 29 only custom is offered, and requiresFolderSelection stays true until a
        // saveDirectory is stored, in line with resolveTarget refusing other locations there.
        result.put("capabilities", new JSONObject().put("locations", new JSONArray(Build.VERSION.SDK_INT >= 29 ? new String[]{"pictures", "downloads", "custom"} : new String[]{"custom"})).put("folderPicker", true).put("automaticSave", true).put("requiresFolderSelection", Build.VERSION.SDK_INT < 29 && settings.getString("saveDirectory").isEmpty()).put("dayFolders", true).put("formats", new JSONArray(new String[]{"jpg", "pdf", "docx"})).put("resolutions", new JSONArray(new int[]{150, 300, 600, 1200})));
        return result;
    }
    
    /**
     * Turns a tree URI into a display path by dropping the eight-character primary: prefix, so
     * primary:Documents/Scans gives Documents/Scans; any failure, such as on a non-tree URI,
     * yields Custom folder.
     */
    public static String folderLabel(Uri uri) {
        try {
            String documentId = DocumentsContract.getTreeDocumentId(uri);
            return documentId.startsWith("primary:") ? documentId.substring(8) : documentId;
        } catch (Exception invalid) {
            return "Custom folder";
        }
    }
    
    public static String sanitizeFileName(String name, String projectName, Date date) {
        String cleaned = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        int dot = cleaned.lastIndexOf('.');
        // A dot at position 0, or no dot at all, as in .png or scan, means there is no usable
        // extension.
        if (dot < 1) throw new SecurityException("unsupported_file_type");
        // The extension keeps its dot and is lower-cased for the allow-list check; the original
        // case survives unless the name is rebuilt below.
        String extension = cleaned.substring(dot).toLowerCase(Locale.ROOT);
        if (!Arrays.asList(".png", ".jpg", ".jpeg", ".pdf", ".zip", ".docx", ".json", ".mtm", ".mustamsakati", ".mskp", ".mskw").contains(extension)) throw new SecurityException("unsupported_file_type");
        // A project name replaces the file name, stamped with the date
        if (projectName != null && !projectName.trim().isEmpty()) {
            String project = projectName.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim().replaceAll("[. ]+$", "");
            if (project.isEmpty()) project = "Mustamsakati";
            // For example, project Essay with name draft.PDF gives Essay (yyyy-MM-dd).pdf with
            // today's date, and the project part is cut to 100 characters.
            return (project.length() > 100 ? project.substring(0, 100) : project) + " (" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date) + ")" + extension;
        }
        // A cleaned name over 160 characters keeps its first 150 and gets the extension appended,
        // so a 200-character name ending .pdf becomes 154 characters.
        if (cleaned.length() > 160) return cleaned.substring(0, 150) + extension;
        return cleaned;
    }
    
    public static String validate(JSONObject request) throws JSONException {
        String scope = request.getString("scope");
        // Allowed scopes are a positive number of up to nineteen digits, the literal local:z,
        // demo: with 32 lowercase hex digits, or guest: with 16 to 128 URL-safe characters.
        if (!scope.matches("(?:[1-9][0-9]{0,18}|local:z|demo:[a-f0-9]{32}|guest:[A-Za-z0-9_-]{16,128})")) throw new SecurityException("invalid_preference_scope");
        return scope;
    }
    
    public static String settingsKey(String value) throws NoSuchAlgorithmException {
        // Hashes the UTF-8 scope with SHA-256 and writes its 32 bytes as 64 lowercase hex digits,
        // giving a fixed-length preference key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        // The mask turns each byte into 0 to 255 before formatting, so a byte of -13 prints as f3.
        for (byte item : digest) result.append(String.format(Locale.ROOT, "%02x", item & 255));
        return result.toString();
    }
    
    /**
     * Starts one save: rejects it while another save or folder request is pending, checks the
     * request, then parks its data and either asks the UI thread for a create-document dialog or
     * queues a direct write.
     */
    public synchronized void requestSave(String requestId, JSONObject request) {
        if (pendingSaveRequestId != null || pendingFolderRequestId != null) {
            callback.deliver(requestId, null, "dialog_busy");
            return;
        }
        JSONObject settings = null;
        try {
            settings = activity.stampGeneration(request);
            String scope = settings.getString("scope");
            // Only numeric account scopes may save. The other scope forms pass validate but
            // are rejected here.
            AccountValidator.validateAccount(scope);
            JSONObject saved = readSettings(scope);
            byte[] bytes = Base64.decode(request.getString("base64"), Base64.NO_WRAP);
            // The limit applies to the decoded size: 128 MiB, that is 134,217,728 bytes.
            if (bytes.length > 128 * 1024 * 1024) throw new IOException("file_too_large");
            String fileName = sanitizeFileName(request.getString("name"), request.optString("projectName"), new Date());
            String mime = request.optString("mime", "application/octet-stream");
            // Project files and doubtful types are saved as generic binary data
            if (mime.isEmpty() || mime.length() > 120 || mime.contains("\n") || fileName.endsWith(".mtm") || fileName.endsWith(".mustamsakati") || fileName.endsWith(".mskp") || fileName.endsWith(".mskw")) mime = "application/octet-stream";
            // Setting these before either dispatch makes any overlapping requestSave answer
            // dialog_busy until clearPendingSave runs.
            pendingSaveRequestId = requestId;
            pendingSaveContent = bytes;
            pendingSaveName = fileName;
            pendingSaveOptions = settings;
            // A forceDialog request or the askEveryTime setting hands the user a create-document
            // dialog instead of writing automatically, and the pending fields stay set for that
            // path.
            if (request.optBoolean("forceDialog") || saved.getBoolean("askEveryTime")) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, fileName);
                activity.runOnUiThread(new BridgeTask(this, intent, requestId, 3));
                return;
            }
            if (Build.VERSION.SDK_INT < 29 && !saved.getString("location").equals("custom")) {
                clearPendingSave();
                callback.deliver(requestId, null, "choose_save_folder_first");
                return;
            }
            // The write runs on the executor, outside this object's lock.
            executor.execute(new FileWriteTask(this, saved, mime, fileName, requestId, bytes));
        } catch (Exception exception) {
            // Clearing first lets the next request through; the delivered error is the exception's
            // own message, including malformed Base64 or a rejected name.
            clearPendingSave();
            callback.deliver(requestId, null, exception.getMessage());
        }
    }
    
    /**
     * Works out where an automatic save goes: a persisted custom tree, optionally with a per-day
     * subfolder, or from API 29 on a MediaStore collection with a relative path.
     */
    public DocumentTarget resolveTarget(String mime, JSONObject settings) throws IOException, JSONException {
        String datePart = "";
        if (settings.getBoolean("dayFolders")) datePart = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(new Date());
        if (settings.getString("location").equals("custom")) {
            Uri treeUri = Uri.parse(settings.getString("saveDirectory"));
            ContentResolver resolver = activity.getContentResolver();
            boolean permitted = false;
            // The stored tree URI must match a persisted grant exactly, and that grant must allow
            // writing; otherwise the folder has to be chosen again.
            for (UriPermission permission : resolver.getPersistedUriPermissions()) if (permission.getUri().equals(treeUri) && permission.isWritePermission()) permitted = true;
            if (!permitted) throw new SecurityException("save_folder_permission_expired");
            Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            DocumentTarget directory = new DocumentTarget(this, treeUri, parentUri, folderLabel(treeUri));
            if (!datePart.isEmpty()) {
                Uri childUri = directory.findUri(datePart);
                if (childUri == null) childUri = DocumentsContract.createDocument(resolver, parentUri, "vnd.android.document/directory", datePart);
                if (childUri == null) throw new IOException("folder_create_failed");
                directory = new DocumentTarget(this, treeUri, childUri, folderLabel(treeUri) + "/" + datePart);
            }
            return directory;
        }
        if (Build.VERSION.SDK_INT < 29) throw new SecurityException("choose_save_folder_first");
        // Image MIME types go to the Images collection unless the location is downloads; every
        // other type goes to Downloads.
        boolean imageCollection = mime.startsWith("image/") && !settings.getString("location").equals("downloads");
        String relativePath = (imageCollection ? "Pictures/" : "Download/") + "Mustamsakati/Images/" + (datePart.isEmpty() ? "" : datePart + "/");
        return new DocumentTarget(this, imageCollection ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : DownloadsUris.downloadsUri(), relativePath);
    }
    
    /**
     * Writes the bytes to documentUri when one is given, otherwise to a new file with a free name,
     * then reports the name, URI and path. It holds the saver's lock throughout, so requestSave
     * waits until it ends.
     */
    public synchronized void write(String requestId, DocumentTarget directory, String fileName, String mime, byte[] bytes, Uri documentUri) {
        String finalName = fileName;
        Uri output = documentUri;
        boolean documentCreated = false;
        try {
            // A throw from authorizeOutput aborts the save before any document exists.
            activity.authorizeOutput("save", pendingSaveOptions);
            if (output == null) {
                // Appends a counter until the name is free
                int dot = fileName.lastIndexOf('.');
                // index is raised before its first use, so when scan.jpg exists the candidates run
                // scan (2).jpg, scan (3).jpg and so on up to 10000; dot comes from a name
                // sanitizeFileName has already checked.
                int index = 1;
                while (directory.findUri(finalName) != null) {
                    if (++index > 10000) throw new IOException("too_many_files_with_same_name");
                    finalName = fileName.substring(0, dot) + " (" + index + ")" + fileName.substring(dot);
                }
                output = directory.createFile(finalName, mime);
                documentCreated = true;
            }
            // Mode wt truncates existing content, so writing into an existing document replaces it
            // rather than appending.
            try (OutputStream stream = activity.getContentResolver().openOutputStream(output, "wt")) {
                if (stream == null) throw new IOException("save_failed");
                stream.write(bytes);
                stream.flush();
            }
            directory.markComplete(output);
            String actualName = directory.readDisplayName(output, finalName);
            callback.deliver(requestId, new JSONObject().put("saved", true).put("name", actualName).put("uri", output.toString()).put("path", directory.normalizedPath + "/" + actualName), null);
        } catch (Exception exception) {
            // Only a document created by this call is removed, and a documentUri passed in is left
            // in place; tree documents go through DocumentsContract, MediaStore rows through the
            // resolver, and cleanup errors are ignored.
            if (documentCreated && output != null) {
                try {
                    Context context = directory.saver.activity;
                    if (directory.treeUri != null) DocumentsContract.deleteDocument(context.getContentResolver(), output);
                    else context.getContentResolver().delete(output, null, null);
                } catch (Exception ignored) {}
            }
            // Every failure here, whatever its cause, reaches the caller as save_failed.
            callback.deliver(requestId, null, "save_failed");
        } finally {
            clearPendingSave();
        }
    }
    
    /**
     * Leaves pendingFolderRequestId and pendingFolderScope untouched.
     */
    public synchronized void clearPendingSave() {
        pendingSaveRequestId = null;
        pendingSaveContent = null;
        pendingSaveName = null;
        pendingSaveOptions = null;
    }
}
