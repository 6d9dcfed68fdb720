package app.bridge;

import android.content.DialogInterface;
import android.net.Uri;

/** Positive button: take the file's name but replace the existing copy. */
public final class ReplaceClickListener implements DialogInterface.OnClickListener {
  /**
   * These fields are copied unchanged into the kind-1 SaveRunnable.
   */
  public final DocumentSaver saver;
  public final DocumentTarget target;
  public final String requestId, fileName, mimeType;
  public final byte[] data;
  public final Uri uri;

  // retains references to the values required by SaveRunnable
  public ReplaceClickListener(DocumentSaver saver, String requestId, DocumentTarget target, String fileName,
      String mimeType, byte[] data, Uri uri) {
    this.saver = saver;
    this.requestId = requestId;
    this.target = target;
    this.fileName = fileName;
    this.mimeType = mimeType;
    this.data = data;
    this.uri = uri;
  }

  @Override public void onClick(DialogInterface d, int w) {
    // Kind 1 makes SaveRunnable write instead of asking again. The write runs on the worker, not
    // the dialog's click thread.
    saver.executor.execute(new SaveRunnable(saver, requestId, target, fileName, mimeType, data, uri, 1));
  }
}
