/*
 * Executes one bridge message, or one follow-up step of it, chosen by mode. Mode 0 parses the JSON
 * message, checks its id and routes its action to MainActivity and its handlers, replying through
 * postResult with either a value or an error string. Actions that need the UI thread post a new
 * BridgeMessageTask that carries the request id as payload: mode 1 links an account, 2 starts the
 * camera and 3 opens the project file picker. Any other mode only posts workspace_changed.
 */
package app.bridge;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.print.PrintAttributes;
import android.view.WindowManager;

import com.calrinor.mustamsakati.MainActivity;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

// Native API validation/work for bridge messages happens off the UI thread.
public final class BridgeMessageTask implements Runnable {
    /**
     * Selects the branch in run(): 0 is the full dispatch, 1 the account link, 2 the camera, 3 the
     * project picker, and any other value a workspace_changed error.
     */
    public final int mode;
    public final JsBridge bridge;
    /**
     * This is the raw JSON message in mode 0; in every other mode it is the request id to reply
     * to.
     */
    public final String payload;

    public BridgeMessageTask(JsBridge bridge, String payload, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                JsBridge bridge = this.bridge;
                String payload = this.payload;
                MainActivity m = bridge.activity;
            // The id starts empty, so the catch below still replies when the message fails to
            // parse or has no id. An id that parses but fails the pattern gets no reply at all.
            String id = "";
            try {
                JSONObject message = new JSONObject(payload);
                id = message.getString("id");
                // Ids must be 1 to 80 letters, digits, underscores or hyphens, such as "req_42";
                // anything else returns silently before any action runs.
                if (!id.matches("[A-Za-z0-9_-]{1,80}")) {
                    return;
                }
                // A missing or non-object payload becomes an empty object, so actions that read
                // only optional fields still run, while required fields fail with a JSONException.
                JSONObject p = message.optJSONObject("payload");
                if (p == null) {
                    p = new JSONObject();
                }
                // Every case either replies itself, hands the id to code that replies later, or
                // throws; the catch turns a throw into an error reply.
                switch (message.getString("action")) {
                    case "config":
                        // Replies with fixed client settings plus the activity's sessionId as
                        // openingId.
                        m.postResult(id, new JSONObject()
                                .put("platform", "android")
                                .put("version", "1.7.0")
                                .put("apiBase", "https://platform.example/api/v1/")
                                .put("offlinePublicKey",
                                        "")
                                .put("openingId", m.sessionId), null);
                        break;
                    case "languageSet": {
                        String language = p.getString("language");
                        // Only "ar" and "en" are accepted. commit() writes synchronously before
                        // the reply is posted, so the language is stored by the time the page sees
                        // true.
                        if (!Arrays.asList("ar", "en").contains(language)) {
                            throw new SecurityException("invalid_language");
                        }
                        m.getSharedPreferences("mrtech_interface", MainActivity.MODE_PRIVATE)
                                .edit()
                                .putString("explicit_language_v1", language)
                                .commit();
                        m.postResult(id, Boolean.TRUE, null);
                        break;
                    }
                    case "secureSet": {
                        String key = p.getString("key");
                        // The key is checked before any write, and a JSON null value is passed on
                        // as null rather than as the string "null".
                        MainActivity.requireAllowedKey(m, key);
                        String value = p.isNull("value") ? null : p.getString("value");
                        m.writeSecureValue(key, value);
                        m.postResult(id, Boolean.TRUE, null);
                        break;
                    }
                    case "secureGet": {
                        String key = p.getString("key");
                        MainActivity.requireAllowedKey(m, key);
                        m.postResult(id, MainActivity.readSecureValue(m, key), null);
                        break;
                    }
                    case "rememberSet":
                        // A missing or false enabled flag clears the stored credentials. When
                        // enabled, identifier is capped at 254 characters and password at 1200,
                        // then both are stored as one JSON string under "remembered".
                        if (p.optBoolean("enabled")) {
                            String identifier = p.getString("identifier");
                            String password = p.getString("password");
                            if (identifier.length() > 254 || password.length() > 1200) {
                                throw new SecurityException("invalid_remembered_credentials");
                            }
                            m.writeSecureValue("remembered",
                                    new JSONObject()
                                            .put("identifier", identifier)
                                            .put("password", password)
                                            .toString());
                        } else {
                            m.writeSecureValue("remembered", null);
                        }
                        m.postResult(id, Boolean.TRUE, null);
                        break;
                    case "rememberGet": {
                        String stored = MainActivity.readSecureValue(m, "remembered");
                        // The stored string is parsed back into an object so the page receives
                        // JSON, or null when nothing is remembered.
                        m.postResult(id, stored == null ? null : new JSONObject(stored), null);
                        break;
                    }
                    case "theme":
                        boolean dark = p.optBoolean("dark");
                        // Window and view colors are changed on the UI thread, so the theme is
                        // queued there, and the reply is posted right away without waiting for it.
                        bridge.activity.runOnUiThread(new ThemeApplyTask(bridge, dark));
                        m.postResult(id, Boolean.TRUE, null);
                        break;
                    case "api":
                        m.postResult(id, MainActivity.performApiRequest(p), null);
                        break;
                    case "preferencesGet":
                        m.postResult(id,
                                ExportManager.describeSettings(m.saveHandler.loadSettings(
                                        ExportManager.validateScope(p))), null);
                        break;
                    case "preferencesSet":
                        m.postResult(id, m.saveHandler.updateSettings(p), null);
                        break;
                    case "close":
                        bridge.activity.runOnUiThread(new ActivityCloseTask(bridge, 2));
                        m.postResult(id, Boolean.TRUE, null);
                        break;
                    case "deviceKey":
                        m.postResult(id, MainActivity.deviceIdentityHash(m), null);
                        break;
                    case "openProject":
                        // The project picker is started from the UI thread; mode 3 carries only
                        // the id and replies itself when busy.
                        bridge.activity.runOnUiThread(new BridgeMessageTask(bridge, id, 3));
                        break;
                    case "openExternal": {
                        // BackgroundTask receives the value returned by validateExternalUrl, not
                        // the raw string from the payload.
                        String url = MainActivity.validateExternalUrl(
                                m, p.getString("url"));
                        m.runOnUiThread(new BackgroundTask(bridge, url, id));
                        break;
                    }
                    case "share":
                        m.directoryHandler.share(id, p);
                        break;
                    case "chooseCloudFile":
                        m.directoryHandler.chooseCloudFile(id, p);
                        break;
                    case "chooseSaveFolder":
                        bridge.activity.runOnUiThread(new PrintOrFolderTask(bridge, id, p));
                        break;
                    case "save":
                        m.saveHandler.requestSave(id, p);
                        break;
                    case "print": {
                        JSONObject print = m.copyWithGeneration(p);
                        m.authorizeOutput("print", print);
                        // Paper size is in millimetres and defaults to 210 by 297. Both values
                        // must be finite, with width from 100 to 420 and height from 100 to 594,
                        // or the request fails with invalid_paper_size.
                        double width = print.optDouble("paperWidth", 210);
                        double height = print.optDouble("paperHeight", 297);
                        if (!Double.isFinite(width) || !Double.isFinite(height)
                                || width < 100 || width > 420 || height < 100
                                || height > 594) {
                            throw new SecurityException("invalid_paper_size");
                        }
                        // MediaSize takes mils, thousandths of an inch, so millimetres are divided
                        // by 25.4 and multiplied by 1000: 210 by 297 becomes 8268 by 11693.
                        PrintAttributes.MediaSize size = new PrintAttributes.MediaSize(
                                "MSK_CUSTOM",
                                "Mustamsakati " + Math.round(width) + " × "
                                        + Math.round(height) + " mm",
                                (int) Math.round(width / 25.4 * 1000),
                                (int) Math.round(height / 25.4 * 1000));
                        String printScope = print.getString("scope");
                        // An epoch missing from the payload is passed on as -1.
                        // AccessCheckRunnable runs on the UI thread with both the print start task
                        // and a mode-4 task that replies workspace_changed.
                        long epoch = print.optLong("epoch", -1);
                        Runnable start = new BridgeTask(bridge, print, id, size);
                        Runnable expired = new BridgeMessageTask(bridge, id, 4);
                        m.runOnUiThread(new AccessCheckRunnable(
                                m, expired, printScope, epoch, start));
                        break;
                    }
                    case "capturePhoto":
                        // The scope is checked first, so a bad scope is reported as an error
                        // before any camera state is touched.
                        ExportManager.validateScope(p);
                        m.runOnUiThread(new BridgeMessageTask(bridge, id, 2));
                        break;
                    case "acceptSuiteLaunch":
                        m.runOnUiThread(new BridgeMessageTask(bridge, id, 1));
                        break;
                    case "updateCheck":
                        m.postResult(id, m.outputHandler.checkForUpdate(), null);
                        break;
                    case "updateInstall":
                        m.outputHandler.startDownload(id);
                        break;
                    default:
                        throw new SecurityException("unsupported_action");
                }
            } catch (Exception error) {
                // IOExceptions are reported as network_unavailable and other exceptions by their
                // message, or as native_operation_failed when that message is null. The
                // SecurityException codes thrown above reach the page this way.
                m.postResult(id, null, error instanceof IOException
                        ? "network_unavailable"
                        : error.getMessage() == null
                        ? "native_operation_failed"
                        : error.getMessage());
            }
                break;
            case 1:
                bridge = this.bridge;
                payload = this.payload;
                try {
                    // The pending authorization is refused unless one exists, the activity is
                    // alive, and it was issued in the current generation.
                    if (bridge.activity.pendingLaunchAuthorization == null || !bridge.activity.alive
                            || bridge.activity.launchGeneration != bridge.activity.generation) {
                        throw new SecurityException("account_link_expired");
                    }
                    JSONObject pending = new JSONObject(bridge.activity.pendingLaunchAuthorization);
                    // The authorization is cleared before the expiry check, so it is used up even
                    // when it turns out to be expired.
                    bridge.activity.pendingLaunchAuthorization = null;
                    if (pending.getLong("expires_at") <= System.currentTimeMillis()) {
                        throw new SecurityException("account_link_expired");
                    }
                    // Marking the activity not alive and raising generation makes
                    // generation-checked work, such as PrintOrFolderTask's afterprint reply,
                    // ignore anything begun before the link. The page is then reloaded with
                    // FLAG_SECURE set on the window.
                    bridge.activity.alive = false;
                    bridge.activity.generation += 1;
                    bridge.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    bridge.activity.linkNativeAccount(pending);
                    bridge.activity.webView.reload();
                } catch (Exception ignored) {
                    bridge.activity.postResult(payload, null, "account_link_expired");
                }
                break;
            case 2:
                bridge = this.bridge;
                payload = this.payload;
                m = bridge.activity;
            // Only one camera request is tracked at a time. The id is stored before the permission
            // check, so it is already recorded whether the camera launches now or after the
            // permission request with code 41.
            if (m.cameraRequestId != null) {
                m.postResult(payload, null, "camera_busy");
            } else {
                m.cameraRequestId = payload;
                if (m.checkSelfPermission(
                        android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    m.launchCamera();
                } else {
                    m.requestPermissions(new String[] { android.Manifest.permission.CAMERA }, 41);
                }
            }
                break;
            case 3:
                bridge = this.bridge;
                payload = this.payload;
                m = bridge.activity;
            // A single pending file request is tracked, and the document picker is started with
            // request code 12.
            if (m.pendingFileRequestId != null) {
                m.postResult(payload, null, "dialog_busy");
            } else {
                m.pendingFileRequestId = payload;
                m.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), 12);
            }
                break;
            default:
                bridge = this.bridge;
                payload = this.payload;
                // Any other mode, such as the 4 queued for print, only reports that the workspace
                // changed.
                bridge.activity.postResult(payload, null, "workspace_changed");
                break;
        }
    }
}
