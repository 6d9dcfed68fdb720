package app.bridge;

import android.net.Uri;

/** Runnable that either asks whether to replace an existing file (kind 0) or
 *  writes the file through the {@link DocumentSaver} (any other kind). */
public final class SaveRunnable implements Runnable {
  /**
   * Zero shows the replace-or-copy dialog. Any other value writes the file at once with the stored
   * fields.
   */
  public final int kind;
  public final DocumentSaver saver;
  public final DocumentTarget target;
  public final String requestId, fileName, mimeType;
  public final byte[] data;
  public final Uri uri;

  public SaveRunnable(DocumentSaver saver, String requestId, DocumentTarget target,
      String fileName, String mimeType, byte[] data, Uri uri, int kind) {
    this.kind = kind;
    this.saver = saver;
    this.requestId = requestId;
    this.target = target;
    this.fileName = fileName;
    this.mimeType = mimeType;
    this.data = data;
    this.uri = uri;
  }

  @Override public void run() {
    switch (kind) {
      case 0: {
        // Kind 0 needs an activity for the dialog. Replace re-enters this class with kind 1 and
        // the stored uri. New copy goes to FileWriteTask without a uri.
        /* Ask whether to replace the existing file or save a new copy. */
        new android.app.AlertDialog.Builder(saver.activity)
            .setTitle("Mustamsakati")
            .setMessage("الملف موجود. استبداله أم حفظ نسخة جديدة؟\nFile exists. Replace it or save a new copy?")
            .setPositiveButton("استبدال / Replace", new ReplaceClickListener(saver, requestId, target, fileName, mimeType, data, uri))
            .setNegativeButton("نسخة جديدة / New copy", new NewCopyClickListener(saver, requestId, target, fileName, mimeType, data))
            .setNeutralButton(android.R.string.cancel, new JsPromptClickListener(saver, requestId, 1))
            .setOnCancelListener(new CancelListener(saver, requestId, 0))
            .show();
        return;
      }
      default: {
        // Only non-zero kinds pass data and uri on to write.
        saver.write(requestId, target, fileName, mimeType, data, uri);
        return;
      }
    }
  }
}
