package app.bridge;

/** Activity jobs selected by kind: 0 starts the update check, any other kind finishes the activity. */
public final class ActivityAction implements Runnable {
  public final JsBridge bridge;
  public final int kind;

  public ActivityAction(JsBridge bridge, int kind) {
    this.bridge = bridge;
    this.kind = kind;
  }

  @Override
  public void run() {
    // Only 0 starts the update check. Every other value finishes the activity.
    if (kind == 0) bridge.activity.updateChecker.checkForUpdates(true);
    else bridge.activity.finish();
  }
}
