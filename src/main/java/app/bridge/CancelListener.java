package app.bridge;

import android.content.DialogInterface;

/** Reports a cancelled dialog back to the script through its owner: an
 *  {@link DocumentSaver} (kind 0) or an {@link UpdateChecker} (other kinds). */
public final class CancelListener implements DialogInterface.OnCancelListener {
  /**
   * The kind picks the cast below. If kind and owner type don't match, a ClassCastException is
   * thrown.
   */
  public final int kind;
  public final Object owner;
  public final String requestId;

  public CancelListener(Object owner, String requestId, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.requestId = requestId;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    switch (kind) {
      case 0: {
        DocumentSaver owner = (DocumentSaver) this.owner;
        // Pending state is cleared before the reply. The script then gets false as its result.
        owner.clearPendingSave();
        owner.callback.deliver(requestId, false, null);
        return;
      }
      default: {
        UpdateChecker owner = (UpdateChecker) this.owner;
        // The busy flag is reset, and the script gets a "cancelled" flag object rather than an
        // error.
        owner.busy = false;
        owner.callbacks.sendJsonResult(requestId, UpdateChecker.singleFlagJson("cancelled"), null);
        return;
      }
    }
  }
}
