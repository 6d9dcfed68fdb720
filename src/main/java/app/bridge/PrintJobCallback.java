package app.bridge;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;

import org.json.JSONObject;

/**
 * Prints the WebView with the requested paper size once the page has confirmed access. The
 * platform adapter is wrapped so that the page gets its afterprint event and reply when the job
 * finishes.
 */
public final class PrintJobCallback implements Runnable {
    public final JsBridge bridge;
    public final JSONObject payload;
    public final String requestId;
    public final PrintAttributes.MediaSize mediaSize;

    public PrintJobCallback(JsBridge bridge, JSONObject payload, String requestId, PrintAttributes.MediaSize mediaSize) {
        this.bridge = bridge;
        this.payload = payload;
        this.requestId = requestId;
        this.mediaSize = mediaSize;
    }

    @Override
    public void run() {
        try {
            PrintManager manager = (PrintManager) bridge.activity.getSystemService(Context.PRINT_SERVICE);
            FinishingPrintAdapter adapter = new FinishingPrintAdapter(
                    bridge.activity.webView.createPrintDocumentAdapter("Mustamsakati"),
                    new PickFolderTask(bridge, payload, requestId, 0));
            manager.print("Mustamsakati", adapter, new PrintAttributes.Builder().setMediaSize(mediaSize).build());
        } catch (Exception e) {
            bridge.activity.deliverResult(requestId, null, "print_unavailable");
        }
    }
}
