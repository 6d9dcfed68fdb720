package app.bridge;

import android.content.DialogInterface;

/** Negative button: keep the existing file and save a new copy. */
public final class NewCopyClickListener implements DialogInterface.OnClickListener {
  /**
   * There is no uri field, because a new copy never targets the existing file.
   */
  public final DocumentSaver saver;
  public final DocumentTarget target;
  public final String requestId, fileName, mimeType;
  public final byte[] data;

  // retains references to the values required by FileWriteTask
  public NewCopyClickListener(DocumentSaver saver, String requestId, DocumentTarget target, String fileName,
      String mimeType, byte[] data) {
    this.saver = saver;
    this.requestId = requestId;
    this.target = target;
    this.fileName = fileName;
    this.mimeType = mimeType;
    this.data = data;
  }
  @Override public void onClick(DialogInterface d, int w) {
    // The write runs on the worker, not the dialog's click thread.
    saver.executor.execute(new FileWriteTask(saver, requestId, target, fileName, mimeType, data));
  }
}
