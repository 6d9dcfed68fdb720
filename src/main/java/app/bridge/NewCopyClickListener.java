package app.bridge;

import android.content.DialogInterface;

/** Negative button: keep the existing file and save a new copy. */
public final class NewCopyClickListener implements DialogInterface.OnClickListener {
  /**
   * There is no uri field, because a new copy never targets the existing file.
   */
  public final DocumentSaver plugin;
  public final DocumentTarget target;
  public final String displayName, relativePath, mimeType;
  public final byte[] data;

  // retains references to the values required by FileWriteTask
  public NewCopyClickListener(DocumentSaver plugin, String displayName, DocumentTarget target, String relativePath,
      String mimeType, byte[] data) {
    this.plugin = plugin;
    this.displayName = displayName;
    this.target = target;
    this.relativePath = relativePath;
    this.mimeType = mimeType;
    this.data = data;
  }
  @Override public void onClick(DialogInterface d, int w) {
    // The write runs on the worker, not the dialog's click thread.
    plugin.executor.execute(new FileWriteTask(plugin, displayName, target, relativePath, mimeType, data));
  }
}
