/*
 * Exposes files from a "shared" folder in the app cache to other apps. query and openFile both
 * pass the URI through resolveSharedFile, which looks only at the last path segment and accepts
 * only letters, digits, underscore and dash followed by one listed extension, so slashes and extra
 * dots never reach the file name. getType picks a MIME type from the path suffix alone, and every
 * write operation throws.
 */
package com.calrinor.mustamsakati;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Shares files from the cache's shared directory. */
public final class DocumentProvider extends ContentProvider {
    @Override
    public final boolean onCreate() { return true; }

    @Override public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any rejection or I/O failure here, such as a name outside the whitelist, produces a null
        // cursor rather than an exception.
        try {
            File file = resolveSharedFile(uri);
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE });
            /** Falls back to the file name when the requested name is missing or unsafe. */
            String requested = uri.getQueryParameter("name");
            // For example, ?name=a/b or a name of 151 characters reports the stored file's own
            // name instead.
            String displayName = requested == null || requested.length() > 150
                    || requested.contains("/") || requested.contains("\\") || requested.matches(".*[\\x00-\\x1f].*")
                    ? file.getName() : requested;
            // File.length() reports 0 for a file that does not exist yet, so a valid but absent
            // name still yields a row.
            cursor.addRow(new Object[] { displayName, file.length() });
            return cursor;
        } catch (Exception rejected) { return null; }
    }

    @Override public final String getType(Uri uri) {
        String path = uri.getPath();
        // Matching is case-sensitive and exact, so .jpeg, .zip or .docx fall through to the
        // generic octet-stream type.
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".pdf")) return "application/pdf";
        if (path.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    @Override public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns the caller's mode string, for example "r", into descriptor flags before
        // the file is opened.
        return ParcelFileDescriptor.open(resolveSharedFile(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Resolves only allowed file names beneath the cache's shared directory.
     * @throws FileNotFoundException when the name is not allowed
     */
    public final File resolveSharedFile(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("[A-Za-z0-9_-]+\\.(jpg|jpeg|pdf|png|zip|mtm|mskp|mskw|mskvault|json|docx|apk|mustamsakati)")) throw new FileNotFoundException();
        File dir = new File(getContext().getCacheDir(), "shared");
        // The directory is created on every resolution, so callers never need to prepare it first.
        dir.mkdirs();
        return new File(dir, name);
    }

    @Override public final Uri insert(Uri url, ContentValues values) { throw new UnsupportedOperationException(); }
    /** Deleting or changing files through the provider is not supported. */
    @Override public final int delete(Uri url, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public final int update(Uri url, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
