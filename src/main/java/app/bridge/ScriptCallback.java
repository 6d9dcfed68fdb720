package app.bridge;

import com.calrinor.mustamsakati.MainActivity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Result sink that forwards bridge replies to {@link MainActivity#postResult}.
 *
 * <ul>
 * <li>{@link #sendResult} — a leaf value, an error string, or null.
 * <li>{@link #sendJsonResult} — a whole JSON write-back object.
 * </ul>
 */
public final class ScriptCallback {
  /**
   * The kind is stored, but every value reaches the same default branch below.
   */
  public final int kind;
  public final MainActivity activity;

  public ScriptCallback(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  /** Resolve a bridge request with a leaf value, an error string, or null. */
  public void sendResult(String requestId, Object result, String errorMsg) {
    WeakReference<MainActivity> currentActivity = MainActivity.currentActivity;
    // The reply goes to the activity given at construction, not to MainActivity.currentActivity.
    activity.postResult(requestId, result, errorMsg);
  }

  /** Resolve a bridge request with a pre-built JSON write-back, such as a flag
   *  object from {@link UpdateManager#flagJson}. */
  public void sendJsonResult(String requestId, JSONObject result, String errorMsg) {
    // There is only a default case, so every kind forwards the JSON object unchanged.
    switch (kind) {
      default: {
        WeakReference<MainActivity> currentActivity = MainActivity.currentActivity;
        activity.postResult(requestId, result, errorMsg);
      }
    }
  }
}
