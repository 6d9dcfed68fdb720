package app.bridge;

import com.calrinor.mustamsakati.MainActivity;

import org.json.JSONObject;

/**
 * Hands one reply to the page as a msk-native-result event whose detail is {id, data, error}.
 * Runs on the UI thread, where MainActivity.deliverResult posts it.
 */
public final class ResultDelivery implements Runnable {
    public final MainActivity activity;
    public final String id;
    public final Object data;
    public final String error;

    public ResultDelivery(MainActivity activity, String id, Object data, String error) {
        this.activity = activity;
        this.id = id;
        this.data = data;
        this.error = error;
    }

    @Override
    public void run() {
        if (activity.webView == null) return;
        try {
            JSONObject detail = new JSONObject().put("id", id)
                    .put("data", data == null ? JSONObject.NULL : JSONObject.wrap(data))
                    .put("error", error == null ? JSONObject.NULL : error);
            activity.webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('msk-native-result',{detail:" + detail + "}))", null);
        } catch (Exception ignored) {}
    }
}
