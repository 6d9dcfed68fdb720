/*
 * Runs one step of the web page's native bridge, chosen by kind. Kind 0 parses a JSON envelope,
 * dispatches its action, and replies through deliverResult. Actions that need the UI thread or a
 * later answer post another BridgeTask2 or a helper and return early, so that task or controller
 * sends the reply. The other kinds take only a request id as their message. They open the document
 * picker, start the camera, consume a pending account link, or report a workspace change. They
 * share the activity's pending request ids, ready flag and generation counter.
 */
package app.bridge;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.print.PrintAttributes;
import android.view.WindowManager;

import com.calrinor.mustamsakati.MainActivity;

import java.io.IOException;

import org.json.JSONObject;

/** Runnable for the web bridge: kind 0 dispatches a bridge message, the other kinds run follow-up steps of a request. */
public final class BridgeTask2 implements Runnable {
    public final int kind;
    public final JsBridge bridge;
    /**
     * For kind 0 this is the raw JSON envelope; for every other kind it is the request id that the
     * reply is addressed to.
     */
    public final String message;

    public BridgeTask2(JsBridge bridge, String message, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.message = message;
    }

    public void run() {
        switch (this.kind) {
            default -> {
    // Kind 4 from "openProject" and any other unlisted kind land here. Only one picker request may
    // be pending, so a second one is refused with dialog_busy instead of overwriting the stored
    // id.
    if (bridge.activity.pendingOpenRequestId != null) { bridge.activity.deliverResult(message, null, "dialog_busy"); return; }
    bridge.activity.pendingOpenRequestId = message;
    bridge.activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 12);
}
            case 3 -> {
    // Only one camera request can be pending at a time. The id is stored before the permission
    // prompt so the capture can be answered after the prompt is granted.
    if (bridge.activity.pendingCameraRequestId != null) { bridge.activity.deliverResult(message, null, "camera_busy"); return; }
    bridge.activity.pendingCameraRequestId = message;
    if (bridge.activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) bridge.activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 41);
    else bridge.activity.launchCamera();
}
            case 2 -> {
    try {
        // The link must exist, the page must be ready, and it must have been stored under the
        // current generation. Any thrown exception, including a JSON or missing-field error, ends
        // in the catch below as account_link_expired.
        if (bridge.activity.pendingAccountLink == null || !bridge.activity.ready || bridge.activity.pendingGeneration != bridge.activity.generation) throw new SecurityException("account_link_expired");
        // The pending link is cleared before the expiry check, so each stored link can be consumed
        // at most once, even when it turns out to be stale.
        JSONObject link = new JSONObject(bridge.activity.pendingAccountLink); bridge.activity.pendingAccountLink = null;
        if (link.getLong("expires_at") <= System.currentTimeMillis()) throw new SecurityException("account_link_expired");
        // Clearing ready and bumping the generation makes any value stamped with the old
        // generation differ from the current one before the page reloads.
        bridge.activity.ready = false; bridge.activity.generation = bridge.activity.generation + 1; bridge.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); bridge.activity.linkAccount(link); bridge.activity.webView.reload();
    } catch (Exception e) { bridge.activity.deliverResult(message, null, "account_link_expired"); }
}
            // Posted as the workspace-changed callback for print requests and answers the original
            // request with that error.
            case 1 -> bridge.activity.deliverResult(message, null, "workspace_changed");
            case 0 -> {
                // These stay empty if parsing fails before they are set. The catch then replies to
                // an empty id.
                String requestId = "";
                String action = "";
                Object result = null;
                try {
                    JSONObject envelope = new JSONObject(message);
                    requestId = envelope.getString("id");
                    // Messages with a malformed id are ignored without a reply
                    if (!requestId.matches("[A-Za-z0-9_-]{1,80}")) return;
                    JSONObject payload = envelope.optJSONObject("payload");
                    // A missing or non-object payload becomes an empty object, so the actions
                    // below can call opt/get on it without a null check.
                    if (payload == null) payload = new JSONObject();
                    action = envelope.getString("action");
                    switch (action) {
                        case "config" -> result = new JSONObject().put("platform", "android").put("version", bridge.activity.getPackageManager().getPackageInfo(bridge.activity.getPackageName(), 0).versionName).put("distribution", "direct").put("apiBase", "https://vendor.example/BuildYourBusiness/api/v1/").put("offlinePublicKey", "").put("openingId", bridge.activity.sessionId);
                        case "languageSet" -> {
                            var requestedLanguage = payload.getString("language");
                            // Only the two listed codes are accepted; anything else fails with
                            // invalid_language.
                            if (!java.util.Arrays.asList("ar", "en").contains(requestedLanguage)) throw new SecurityException("invalid_language");
                            // commit() writes synchronously, so the value is stored before true is
                            // returned to the page.
                            bridge.activity.getSharedPreferences("mrtech_interface", Context.MODE_PRIVATE).edit().putString("explicit_language_v1", requestedLanguage).commit();
                            result = true;
                        }
                        case "theme" -> {
                            boolean dark = payload.optBoolean("dark");
                            bridge.activity.runOnUiThread(new ThemeAndUpdateTask(bridge, dark, 0));
                            result = true;
                        }
                        case "deviceKey" -> result = MainActivity.deviceHash(bridge.activity);
                        case "secureGet" -> { String key = payload.getString("key"); MainActivity.requireAllowedKey(bridge.activity, key); result = MainActivity.readSecureValue(bridge.activity, key); }
                        case "secureSet" -> { String key = payload.getString("key"); MainActivity.requireAllowedKey(bridge.activity, key); bridge.activity.saveSecureValue(key, payload.isNull("value") ? null : payload.getString("value")); result = true; }
                        // The reply comes from kind 2 only on failure, so no result is delivered
                        // here.
                        case "acceptSuiteLaunch" -> { bridge.activity.runOnUiThread(new BridgeTask2(bridge, requestId, 2)); return; }
                        case "close" -> { bridge.activity.runOnUiThread(new ActivityAction(bridge, 1)); result = true; }
                        case "print" -> {
                            JSONObject safePayload = bridge.activity.stampGeneration(payload);
                            bridge.activity.authorizeOutput("print", safePayload);
                            double paperWidth = safePayload.optDouble("paperWidth", 210);
                            double paperHeight = safePayload.optDouble("paperHeight", 297);
                            // Sizes are in millimetres, with defaults of A4 at 210 by 297. Width
                            // must be 100–420 and height 100–594, and NaN or infinity is rejected.
                            if (!Double.isFinite(paperWidth) || !Double.isFinite(paperHeight) || paperWidth < 100 || paperWidth > 420 || paperHeight < 100 || paperHeight > 594) throw new SecurityException("invalid_paper_size");
                            // MediaSize takes thousandths of an inch. For example, 210 / 25.4 ×
                            // 1000 = 8267.7, which rounds to 8268, and 297 mm gives 11693.
                            var mediaSize = new PrintAttributes.MediaSize("MSK_CUSTOM", "Mustamsakati " + Math.round(paperWidth) + " × " + Math.round(paperHeight) + " mm", (int) Math.round(paperWidth / 25.4d * 1000d), (int) Math.round(paperHeight / 25.4d * 1000d));
                            String scope = safePayload.getString("scope");
                            long epoch = safePayload.optLong("epoch", -1);
                            PrintJobCallback printCallback = new PrintJobCallback(bridge, safePayload, requestId, mediaSize);
                            BridgeTask2 onWorkspaceChanged = new BridgeTask2(bridge, requestId, 1);
                            // The access check runs on the UI thread. Depending on the scope and
                            // epoch it hands off to the print callback or to the kind 1 task.
                            bridge.activity.runOnUiThread(new AccessCheckRunnable(bridge.activity, onWorkspaceChanged, scope, epoch, printCallback));
                            return;
                        }
                        case "openExternal" -> { String destination = MainActivity.validateExternalUrl(bridge.activity, payload.getString("url")); bridge.activity.runOnUiThread(new BridgeTask(bridge, destination, requestId, 2)); return; }
                        case "capturePhoto" -> { DocumentSaver.validate(payload); bridge.activity.runOnUiThread(new BridgeTask2(bridge, requestId, 3)); return; }
                        case "chooseSaveFolder" -> { bridge.activity.runOnUiThread(new PickFolderTask(bridge, requestId, payload)); return; }
                        case "chooseCloudFile" -> { bridge.activity.exportController.openPicker(requestId, payload); return; }
                        case "api" -> result = MainActivity.callApi(payload);
                        case "preferencesGet" -> result = DocumentSaver.describe(bridge.activity.fileController.readSettings(DocumentSaver.validate(payload)));
                        case "preferencesSet" -> result = bridge.activity.fileController.updateSettings(payload);
                        case "rememberGet" -> { String stored = MainActivity.readSecureValue(bridge.activity, "remembered"); result = stored == null ? null : new JSONObject(stored); }
                        // Disabling clears the stored entry by saving null. Enabling stores the
                        // identifier and password as JSON, limited to 254 and 1200 characters.
                        case "rememberSet" -> { if (payload.optBoolean("enabled")) { String identifier = payload.getString("identifier"), password = payload.getString("password"); if (identifier.length() > 254 || password.length() > 1200) throw new SecurityException("invalid_remembered_credentials"); bridge.activity.saveSecureValue("remembered", new JSONObject().put("identifier", identifier).put("password", password).toString()); } else bridge.activity.saveSecureValue("remembered", null); result = true; }
                        case "save" -> { bridge.activity.fileController.requestSave(requestId, payload); return; }
                        case "openProject" -> { bridge.activity.runOnUiThread(new BridgeTask2(bridge, requestId, 4)); return; }
                        case "share" -> { bridge.activity.exportController.shareFile(requestId, payload); return; }
                        case "updateCheck" -> result = bridge.activity.updater.checkForUpdate();
                        case "updateInstall" -> { bridge.activity.updater.startUpdate(requestId); return; }
                        // Like the drive actions, this is refused unless the activity has marked
                        // the page ready.
                        case "appUpdateCheck" -> { if (!bridge.activity.ready) throw new SecurityException("trusted_page_required"); bridge.activity.runOnUiThread(new ActivityAction(bridge, 0)); result = true; }
                        // The generation is read once and stamped into the payload, and
                        // awaitOutputContext runs both before and after driveHttpRequest, so both checks
                        // compare against the same value.
                        case "driveHttpFetch" -> { if (!bridge.activity.ready) throw new SecurityException("trusted_page_required"); long generation = bridge.activity.generation; payload.put("_nativeGeneration", generation); bridge.activity.awaitOutputContext(payload); result = bridge.activity.resourceRegistry.driveHttpRequest(action, payload, generation); bridge.activity.awaitOutputContext(payload); }
                        case "driveHttpClose" -> { if (!bridge.activity.ready) throw new SecurityException("trusted_page_required"); long generation = bridge.activity.generation; payload.put("_nativeGeneration", generation); bridge.activity.awaitOutputContext(payload); result = bridge.activity.resourceRegistry.driveHttpRequest(action, payload, generation); bridge.activity.awaitOutputContext(payload); }
                        case "driveHttpRead" -> { if (!bridge.activity.ready) throw new SecurityException("trusted_page_required"); long generation = bridge.activity.generation; payload.put("_nativeGeneration", generation); bridge.activity.awaitOutputContext(payload); result = bridge.activity.resourceRegistry.driveHttpRequest(action, payload, generation); bridge.activity.awaitOutputContext(payload); }
                        default -> throw new SecurityException("unsupported_action");
                    }
                    // Reached only by actions that set result synchronously. Every early return
                    // has left the reply to the task it posted.
                    bridge.activity.deliverResult(requestId, result, null);
                } catch (Exception e) {
                    // For example, an IOException becomes network_unavailable,
                    // SecurityException("invalid_language") becomes invalid_language, and an
                    // exception without a message becomes native_operation_failed.
                    String error = e instanceof IOException ? "network_unavailable" : (e.getMessage() == null ? "native_operation_failed" : e.getMessage());
                    bridge.activity.deliverResult(requestId, null, error);
                }
            }
        }
    }
}
