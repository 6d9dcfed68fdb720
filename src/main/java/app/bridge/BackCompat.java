package app.bridge;

import android.window.OnBackInvokedDispatcher;

/** Registers a back callback at the default priority; the dispatcher exists from Android 13. */
public abstract class BackCompat {
  public static void registerBackCallback(
      OnBackInvokedDispatcher dispatcher, BackCallback callback) {
    // OnBackInvokedDispatcher is an API 33 class. Call this only on API 33 or higher.
    dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
  }
}
