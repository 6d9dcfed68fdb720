/*
 * Serves downloaded update packages, read-only, from the app cache's "app-updates" folder.
 * openFile and query both resolve through resolveUpdateFile. It requires the authority to be the
 * package name plus ".updates", exactly one path segment, a name of "update-" plus 36 lowercase
 * hex or dash characters plus ".apk", and an existing regular file. getType answers the APK type
 * without checking, and every write operation throws.
 */
package com.calrinor.nativeupdates;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves downloaded update APKs from the cache's app-updates directory, read-only. */
public final class UpdateProvider extends ContentProvider {
    @Override
    public final boolean onCreate() { return true; }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        /** Only read access is allowed. */
        if (!"r".equals(mode)) throw new FileNotFoundException();
        // The mode check runs before resolution, so "rw" or "w" fails even for a valid file.
        return ParcelFileDescriptor.open(resolveUpdateFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any rejected URI gives a null cursor instead of propagating the exception.
        try {
            /** Name and size of the update file. */
            File file = resolveUpdateFile(uri);
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            // No name parameter is read, so the display name is always the real file name.
            cursor.addRow(new Object[] { file.getName(), file.length() });
            return cursor;
        } catch (FileNotFoundException rejected) { return null; }
    }

    @Override public final String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    /**
     * Resolves an update file name under this provider's authority to an existing file.
     * @throws FileNotFoundException when the URI or file is not valid
     */
    public final File resolveUpdateFile(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The null context test comes first because the later checks call getContext.
        if (getContext() == null || uri.getPathSegments().size() != 1 || name == null
                || !name.matches("update-[a-f0-9-]{36}\\.apk")
                || !(getContext().getPackageName() + ".updates").equals(uri.getAuthority())) {
            throw new FileNotFoundException();
        }
        File directory = new File(getContext().getCacheDir(), "app-updates");
        File file = new File(directory, name);
        // isFile rejects both a missing path and a directory of that name.
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public final Uri insert(Uri url, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public final int delete(Uri url, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public final int update(Uri url, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
