/*
 * Wraps the platform print adapter to learn when printing ends. Start, layout and write go
 * straight to the delegate. When finish is reported, the follow-up task runs once, even if the
 * delegate throws or finish is reported again.
 */
package app.bridge;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

/** Delegates to the platform adapter and runs the completion task at most once,
 * after the delegate has finished. */
public final class FinishingPrintAdapter extends PrintDocumentAdapter {
  public final PrintDocumentAdapter delegate;
  public final PickFolderTask onDone;
  /**
   * Set when the completion task first runs; compareAndSet lets only one caller win.
   */
  public final AtomicBoolean done = new AtomicBoolean(false);

  public FinishingPrintAdapter(PrintDocumentAdapter delegate, PickFolderTask onDone) {
    this.delegate = delegate;
    this.onDone = onDone;
  }

  @Override
  public void onStart() {
    delegate.onStart();
  }

  @Override
  public void onLayout(
      PrintAttributes oldAttributes,
      PrintAttributes newAttributes,
      CancellationSignal cancellationSignal,
      PrintDocumentAdapter.LayoutResultCallback callback,
      Bundle metadata) {
    delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
  }

  @Override
  public void onWrite(
      PageRange[] pages,
      ParcelFileDescriptor destination,
      CancellationSignal cancellationSignal,
      PrintDocumentAdapter.WriteResultCallback callback) {
    delegate.onWrite(pages, destination, cancellationSignal, callback);
  }

  @Override
  public void onFinish() {
    try {
      delegate.onFinish();
    } finally {
      // Running this in finally means the page is still answered even if the delegate's onFinish
      // throws.
      if (done.compareAndSet(false, true)) onDone.run();
    }
  }
}
