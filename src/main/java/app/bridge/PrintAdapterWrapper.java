/*
 * Forwards each print lifecycle callback unchanged to a wrapped adapter, then, when printing ends,
 * runs a follow-up task after the wrapped adapter's own finish handling.
 */
package app.bridge;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

/** Delegates to another print adapter and runs the given task once printing
 *  finishes. {@link #dispatched} keeps the task from running more than once. */
public final class PrintAdapterWrapper extends PrintDocumentAdapter {
  /**
   * Does all layout and page writing; this class adds no print behaviour of its own.
   */
  public final PrintDocumentAdapter delegate;
  public final PrintOrFolderTask onFinish;
  public final AtomicBoolean dispatched = new AtomicBoolean(false);

  public PrintAdapterWrapper(PrintDocumentAdapter delegate, PrintOrFolderTask onFinish) {
    this.delegate = delegate;
    this.onFinish = onFinish;
  }

  @Override public void onStart() { delegate.onStart(); }

  @Override
  public void onLayout(PrintAttributes oldAtts, PrintAttributes newAtts, CancellationSignal cancellation,
      LayoutResultCallback callback, Bundle extras) {
    delegate.onLayout(oldAtts, newAtts, cancellation, callback, extras);
  }

  @Override
  public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellation,
      WriteResultCallback callback) {
    delegate.onWrite(pages, destination, cancellation, callback);
  }

  @Override
  public void onFinish() {
    // The finally block runs the task even if the delegate's finish throws; that exception still
    // propagates afterwards.
    try {
      delegate.onFinish();
    } finally {
      // Only the first call flips the flag from false to true, so a repeated onFinish skips the
      // task.
      if (dispatched.compareAndSet(false, true)) onFinish.run();
    }
  }
}
