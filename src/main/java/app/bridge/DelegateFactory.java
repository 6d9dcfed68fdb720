package app.bridge;

import com.calrinor.mustamsakati.MainActivity;

import org.json.JSONObject;

/**
 * Result sink that forwards bridge replies to {@link MainActivity#deliverResult}.
 *
 * <ul>
 * <li>{@link #deliver} — a leaf value, an error string, or null.
 * <li>{@link #sendJsonResult} — a whole JSON write-back object.
 * </ul>
 */
public final class DelegateFactory {
  /**
   * The kind is stored, but no method reads it.
   */
  public final int kind;
  public final MainActivity activity;

  public DelegateFactory(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  /** Resolve a bridge request with a leaf value, an error string, or null. */
  public void deliver(String requestId, Object result, String errorMsg) {
    // The reply goes to the activity given at construction, not to MainActivity.activeRef.
    activity.deliverResult(requestId, result, errorMsg);
  }

  /** Resolve a bridge request with a pre-built JSON write-back, such as a flag
   *  object from {@link UpdateChecker#singleFlagJson}. */
  public void sendJsonResult(String requestId, JSONObject result, String errorMsg) {
    activity.deliverResult(requestId, result, errorMsg);
  }
}
