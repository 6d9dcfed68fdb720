package app.bridge;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.IOException;

/**
 * One view over the two ways {@link DocumentSaver} can land a file — a MediaStore
 * collection with a relative path, or a user-chosen SAF folder tree. The
 * name lookup, the create, and the post-write finalize all branch on which
 * backend is in play.
 *
 * <p>With {@link #treeUri} set, the tree fields are live and
 * {@link #collectionUri}/{@link #relativePath} are null; with it null, those
 * two are live instead. {@link #parentUri} is the SAF folder the file lands in.
 */
public final class DocumentTarget {
  /** Owner whose activity supplies the content resolver. */
  public final DocumentSaver saver;
  /** SAF tree Uri. Null in the MediaStore path. */
  public final Uri treeUri;
  /** Resolved SAF folder target ready to createDocument into. Null in
   *  the MediaStore path. */
  public final Uri parentUri;
  /** The folder path: in the MediaStore path, the relative path without its
   *  trailing slash. */
  public final String normalizedPath;
  /**
   * The MediaStore collection used for insert and lookup. It is null in the SAF tree path.
   */
  public final Uri collectionUri;
  /** Relative path used for the MediaStore insert and lookup. Null in the
   *  SAF tree path. */
  public final String relativePath;

  /**
   * relativePath must not be null, because replaceAll is called on it.
   */
  public DocumentTarget(DocumentSaver saver, Uri collectionUri, String relativePath) {
    this.saver = saver;
    this.collectionUri = collectionUri;
    this.treeUri = null;
    this.relativePath = relativePath;
    this.parentUri = null;
    // Only one trailing slash is removed: "Download/App/" becomes "Download/App", and "a//"
    // becomes "a/".
    this.normalizedPath = relativePath.replaceAll("/$", "");
  }

  /**
   * parentUri must be a document Uri inside treeUri. findUri reads its document id.
   */
  public DocumentTarget(DocumentSaver saver, Uri treeUri, Uri parentUri, String normalizedPath) {
    this.saver = saver;
    this.treeUri = treeUri;
    this.collectionUri = null;
    this.relativePath = null;
    this.parentUri = parentUri;
    this.normalizedPath = normalizedPath;
  }

  /** The display name the resolver reports for {@code file}; {@code requested}
   *  if it returns no row. */
  public String readDisplayName(Uri file, String requested) {
    String result = requested;
    ContentResolver resolver = saver.activity.getContentResolver();
    String[] cols = new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME };
    /* Run the resolver lookup. */
    try (Cursor c = resolver.query(file, cols, null, null, null)) {
      // The provider's stored name can differ from the requested one. A null cursor or no rows
      // keeps the requested name.
      if (c != null && c.moveToFirst()) result = c.getString(0);
    }
    return result;
  }

  /** Create an empty file entry to stream into — a SAF document under the
   *  resolved tree parent, or (MediaStore) an IS_PENDING row the caller must
   *  finalize via {@link #markComplete}. */
  public Uri createFile(String displayName, String mimeType) throws IOException {
    Context activity = saver.activity;
    // A non-null treeUri selects the SAF backend. Otherwise the MediaStore fields are used.
    if (treeUri != null) {
      Uri document = DocumentsContract.createDocument(activity.getContentResolver(),
        parentUri, mimeType, displayName);
      // A null result from the provider becomes the same "save_failed" IOException as the
      // MediaStore branch.
      if (document == null) throw new IOException("save_failed");
      return document;
    }
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, this.relativePath);
    // IS_PENDING=1 hides the row from other apps until markComplete sets it to 0. If a caller
    // skips that, the row stays pending.
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    Uri created = activity.getContentResolver().insert(collectionUri, values);
    if (created == null) throw new IOException("save_failed");
    return created;
  }

  /** Uri of an existing file with this display name in the target folder, or null. */
  public Uri findUri(String displayName) {
    Uri result = null;
    /* SAF tree: look for a direct child with this exact display name. */
    Uri tree = this.treeUri;
    if (tree != null) {
      Uri childUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
        DocumentsContract.getDocumentId(parentUri));
      ContentResolver resolver = saver.activity.getContentResolver();
      String[] fields = new String[] {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME
      };
      /* Populate the result set if the resolver returned one. */
      try (Cursor children = resolver.query(childUri, fields, null, null, null)) {
        /* Stop at the first child whose name matches. */
        if (children != null) while (children.moveToNext()) {
          // The match is exact and case-sensitive. A null name column never matches.
          if (displayName.equals(children.getString(1))) {
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(tree, children.getString(0));
            result = documentUri;
            break;
          }
        }
      }
      /* MediaStore: the first row with this name and relative path in the
       * target collection. */
    } else {
      String[] columns = new String[] { MediaStore.MediaColumns._ID };
      String where = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
        + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
      // The query compares the relativePath exactly as passed in, not normalizedPath. It must
      // match the row's stored form, trailing slash included.
      String[] args = new String[] { displayName, this.relativePath };
      ContentResolver resolver = saver.activity.getContentResolver();
      /* Populate the result set if the resolver returned one. */
      try (Cursor cursor = resolver.query(collectionUri, columns, where, args, null)) {
        // No sort order is given, so when names are duplicated it is not fixed which row is
        // returned.
        if (cursor != null) if (cursor.moveToFirst())
        result = ContentUris.withAppendedId(collectionUri, cursor.getLong(0));
      }
    }
    return result;
  }

  /** Clears IS_PENDING on a MediaStore row; nothing to do for a SAF tree. */
  public void markComplete(Uri uri) {
    // SAF documents have no pending state, so there is nothing to clear.
    if (treeUri != null) return;

    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
    Context activity = saver.activity;
    // Until this update runs, the file written into the pending row stays hidden from other apps.
    activity.getContentResolver().update(uri, values, null, null);
  }
}
