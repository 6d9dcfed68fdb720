/*
 * Shows the web page's alert, confirm and prompt calls as native AlertDialogs and answers each
 * JsResult from the chosen button. It serves file chooser requests with the system document
 * picker, limited to a fixed set of MIME types. The chosen files come back through the activity's
 * shared filePathCallback.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.calrinor.mustamsakati.MainActivity;

import java.util.Arrays;

/** WebChromeClient handling JS dialogs and file-chooser requests via the native UI. */
public final class WebChromeHandler extends WebChromeClient {
    public final MainActivity activity;

    public WebChromeHandler(MainActivity activity) { this.activity = activity; }

    @Override public boolean onJsAlert(WebView v, String url, String message, JsResult result) {
        // Returning true tells the WebView the dialog is handled here. The cancel listener
        // resolves the result when the dialog is dismissed without a button, so the page's script
        // is not left waiting.
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm())
                .setOnCancelListener((d) -> result.cancel()).show();
        return true;
    }

    @Override public boolean onJsConfirm(WebView v, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm())
                .setNegativeButton(android.R.string.cancel, (d, w) -> result.cancel())
                .setOnCancelListener((d) -> result.cancel()).show();
        return true;
    }

    @Override public boolean onJsPrompt(WebView v, String url, String message, String value, JsPromptResult result) {
        EditText input = new EditText(activity);
        input.setText(value);
        new AlertDialog.Builder(activity).setMessage(message).setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, w) -> result.cancel())
                .setOnCancelListener((d) -> result.cancel()).show();
        return true;
    }

    @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // An earlier chooser still waiting is answered with null before being replaced, so no
        // callback is left unanswered.
        if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
        activity.filePathCallback = cb;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        java.util.List<String> mimes = new java.util.ArrayList<>();
        // Comma-separated accept lists are split and trimmed, and only entries in the allowed list
        // are kept. For example, "image/png, .pdf" keeps just image/png.
        for (String accept : p.getAcceptTypes()) if (accept != null) for (String part : accept.split(",")) {
            java.util.List<String> allowed = Arrays.asList("image/*", "image/jpeg", "image/png", "image/webp", "application/pdf", "application/json", "application/octet-stream");
            if (allowed.contains(part.trim())) mimes.add(part.trim());
        }
        if (!mimes.isEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        // If no activity can handle the intent, the callback gets null and is cleared so the next
        // request starts fresh.
        try { activity.startActivityForResult(intent, 10); } catch (Exception e) { activity.filePathCallback.onReceiveValue(null); activity.filePathCallback = null; }
        return true;
    }
}
