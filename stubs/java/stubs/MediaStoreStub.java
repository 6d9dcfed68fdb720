/*
 * Stand-in for the device's MediaStore: the collections of the "media" authority (Images and
 * Downloads on the primary external volume), with rows kept in memory and each file stored under
 * the external storage folder at its relative path. Registered by the start and the tests.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class MediaStoreStub extends ContentProvider {
  final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
  final AtomicLong next = new AtomicLong(1);

  @Override public boolean onCreate() { return true; }

  ContentValues row(Uri uri) throws FileNotFoundException {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    if (row == null) throw new FileNotFoundException(uri.toString());
    return row;
  }

  /** Where a row's bytes live, e.g. <external>/Pictures/Mustamsakati/Images/scan.jpg. */
  public static File file(ContentValues row) {
    return new File(Environment.getExternalStorageDirectory(), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
  }

  @Override public Uri insert(Uri collection, ContentValues values) {
    long id = next.getAndIncrement();
    ContentValues row = new ContentValues(values);
    row.put(MediaStore.MediaColumns._ID, id);
    row.put("collection", collection.toString());
    rows.put(id, row);
    return ContentUris.withAppendedId(collection, id);
  }

  /** Either one row by id, or the rows of a collection matching "column=? AND column=?". */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(projection);
    boolean single = uri.getLastPathSegment().matches("[0-9]+");
    for (ContentValues row : rows.values()) {
      if (single ? !row.getAsLong(MediaStore.MediaColumns._ID).equals(ContentUris.parseId(uri)) : !row.getAsString("collection").equals(uri.toString())) continue;
      boolean match = true;
      if (selection != null) {
        // Only column=? equality tests joined by AND are understood, and sortOrder is ignored,
        // whereas MediaStore runs the selection and sort order as SQL.
        String[] terms = selection.split(" AND ");
        for (int i = 0; i < terms.length; i++) match &= args[i].equals(row.getAsString(terms[i].replace("=?", "").trim()));
      }
      if (!match) continue;
      Object[] values = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
      cursor.addRow(values);
    }
    return cursor;
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    if (row == null) return 0;
    // Values are merged into the row, but the stored file stays where it was when RELATIVE_PATH or
    // DISPLAY_NAME change, whereas MediaStore moves it.
    row.putAll(values);
    return 1;
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    ContentValues row = rows.remove(ContentUris.parseId(uri));
    if (row == null) return 0;
    file(row).delete();
    return 1;
  }

  @Override public String getType(Uri uri) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = file(row(uri));
    file.getParentFile().mkdirs();
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
  }
}
