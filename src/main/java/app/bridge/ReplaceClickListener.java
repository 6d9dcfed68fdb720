package app.bridge;

import android.content.DialogInterface;
import android.net.Uri;

/** Positive button: take the file's name but replace the existing copy. */
public final class ReplaceClickListener implements DialogInterface.OnClickListener {
  /**
   * These fields are copied unchanged into the kind-1 SaveRunnable.
   */
  public final DocumentSaver plugin;
  public final DocumentTarget target;
  public final String displayName, relativePath, mimeType;
  public final byte[] data;
  public final Uri uri;

  // retains references to the values required by SaveRunnable
  public ReplaceClickListener(DocumentSaver plugin, String displayName, DocumentTarget target, String relativePath,
      String mimeType, byte[] data, Uri uri) {
    this.plugin = plugin;
    this.displayName = displayName;
    this.target = target;
    this.relativePath = relativePath;
    this.mimeType = mimeType;
    this.data = data;
    this.uri = uri;
  }

  @Override public void onClick(DialogInterface d, int w) {
    // Kind 1 makes SaveRunnable write instead of asking again. The write runs on the worker, not
    // the dialog's click thread.
    plugin.executor.execute(new SaveRunnable(plugin, displayName, target, relativePath, mimeType, data, uri, 1));
  }
}
