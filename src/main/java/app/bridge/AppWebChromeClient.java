/*
 * Routes the page's JavaScript alert, confirm and prompt calls into native AlertDialogs, and its
 * file-input requests into the system document picker, all owned by the given MainActivity. Each
 * dialog hands its JsResult to a listener whose mode number picks confirm or cancel. Returning
 * true tells the WebView the dialog is handled here, so the page stays blocked until that listener
 * resolves it. The file chooser stores the WebView's callback in the activity's filePathCallback
 * field, so only one chooser callback is outstanding at a time.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AppWebChromeClient extends WebChromeClient {
    public final MainActivity m;

    public AppWebChromeClient(MainActivity activity) {
        m = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // OK resolves with mode 2, which confirms; dismissing with back or an outside tap cancels
        // through mode 1, so the JsResult is resolved on either path.
        new AlertDialog.Builder(m).setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsResultClickListener(result, 2))
                .setOnCancelListener(new JsResultCancelListener(result, 1)).show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // OK confirms through mode 0, while both the Cancel button and dismissal cancel, which the
        // page sees as confirm() returning false.
        new AlertDialog.Builder(m).setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsResultClickListener(result, 0))
                .setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 1))
                .setOnCancelListener(new JsResultCancelListener(result, 0)).show();
        return true;
    }

    @Override
    public boolean onJsPrompt(
            WebView view, String url, String message, String defaultValue,
            JsPromptResult result) {
        // The field starts with the page's default text, and the OK listener is given the EditText
        // itself so it can see what the user typed when clicked.
        EditText input = new EditText(m);
        input.setText(defaultValue);
        new AlertDialog.Builder(m).setMessage(message).setView(input)
                .setPositiveButton(android.R.string.ok, new JsPromptClickListener(result, input, 0))
                .setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 3))
                .setOnCancelListener(new JsResultCancelListener(result, 2)).show();
        return true;
    }

    @Override
    public boolean onShowFileChooser(
            WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A chooser still holding an earlier callback answers it with null first, so that file
        // input is not left without an answer when the new callback replaces it.
        if (m.filePathCallback != null) {
            m.filePathCallback.onReceiveValue(null);
        }
        m.filePathCallback = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        List<String> types = new ArrayList<>();
        List<String> allowed = Arrays.asList(
                "image/*", "image/jpeg", "image/png", "image/webp",
                "application/pdf", "application/json", "application/octet-stream");
        // Each accept entry may hold several comma-separated types, and only trimmed values on the
        // allow list are kept; for example "image/png, text/html" yields just "image/png".
        for (String accept : params.getAcceptTypes()) {
            if (accept != null) {
                for (String type : accept.split(",")) {
                    if (allowed.contains(type.trim())) {
                        types.add(type.trim());
                    }
                }
            }
        }
        if (!types.isEmpty()) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        }
        intent.putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        try {
            // If starting the picker throws, the stored callback is answered with null and
            // cleared, so a later chooser doesn't find a stale callback.
            m.startActivityForResult(intent, 10);
        } catch (Exception ignored) {
            m.filePathCallback.onReceiveValue(null);
            m.filePathCallback = null;
        }
        return true;
    }
}
