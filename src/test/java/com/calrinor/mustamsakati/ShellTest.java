/*
 * Exercises MainActivity's shell under Robolectric: a single live instance and a session that
 * survives recreation, launches handed over by the companion package with an authorization, back,
 * visibility and destroy handling, the page's file chooser and JavaScript dialogs, and the
 * window's secure flag and insets. Most tests open the app through Page.start, which resets the
 * static activeRef. A test that needs a second activity first finishes the earlier one and clears
 * activeRef, so the new build is not refused as a duplicate. Results are read from the WebView
 * shadow and from the scripts that WebViewStub records.
 */
package com.calrinor.mustamsakati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.WebViewStub;

/** The single instance, the session, authorized launches, lifecycle, chooser, page dialogs and window. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
  /**
   * Intent action of a launch handed over by the companion package; the authorization travels in
   * the mrtech_authorization extra.
   */
  static final String AUTH = "com.calrinor.mustamsakati.AUTHORIZED_LAUNCH";

  /**
   * Builds the authorization JSON: a 64-character request_code, a 43-character code_verifier and
   * expires_at set to now plus expiresIn ms. For example, -1000 gives one that expired a second
   * ago, and 180000 one that expires three minutes ahead.
   */
  static String authorization(long expiresIn, String client) throws Exception {
    return new JSONObject().put("client_id", client).put("request_code", "ab".repeat(32))
        .put("code_verifier", "v".repeat(43)).put("expires_at", System.currentTimeMillis() + expiresIn).toString();
  }

  /** The companion package, signed like this app. */
  static void installSuite(Activity activity) {
    // This app and the suite package get the same signer array, which the accepted launches below
    // depend on.
    Signature[] signer = {new Signature("3082010a0282010100c0ffee")};
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = signer;
    PackageInfo suite = new PackageInfo();
    suite.packageName = "com.calrinor.suite";
    suite.signatures = signer;
    shadowOf(activity.getPackageManager()).installPackage(suite);
  }

  /**
   * The suite and the caller are set on the unstarted activity before setup runs create, start and
   * resume, so onCreate already sees them.
   */
  static ActivityController<MainActivity> launch(String caller, String payload) {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(AUTH).putExtra("mrtech_authorization", payload));
    installSuite(c.get());
    shadowOf(c.get()).setCallingPackage(caller);
    return c.setup();
  }

  @Test public void oneLiveInstanceAndTheSessionId() throws Exception {
    MainActivity first = Page.start(null);
    String session = first.sessionId;
    // While the first instance is live, a second one finishes at once and never builds its
    // WebView.
    MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(second.isFinishing());
    assertNull(second.webView);
    assertEquals(first, MainActivity.activeRef.get());
    // A recreation keeps the session; a real finish ends it.
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
    // Finishing and clearing activeRef lets controller c start as the new live instance.
    first.finish();
    MainActivity.activeRef.clear();
    MainActivity again = c.setup().get();
    assertEquals(session, again.sessionId);
    // A recreation through the same controller keeps the session id.
    MainActivity recreated = c.recreate().get();
    assertEquals(session, recreated.sessionId);
    // A real finish followed by destroy ends the session, so the next activity gets a new id.
    recreated.finish();
    c.pause().stop().destroy();
    assertNotEquals(session, Robolectric.buildActivity(MainActivity.class).setup().get().sessionId);
  }

  @Test public void authorizedLaunchLinksTheAccount() throws Exception {
    // The activity Page.start opens is finished and dropped from activeRef, so the launch below is
    // accepted rather than handed on.
    Page.start(null).finish();
    MainActivity.activeRef.clear();
    String payload = authorization(60000, "mustamsakati-android");
    MainActivity linked = launch("com.calrinor.suite", payload).get();
    assertEquals(payload, MainActivity.readSecureValue(linked, "native-auth"));
    // Each row is a caller and a payload that must be refused: a foreign caller, an expired
    // authorization, one expiring 180 s ahead instead of 60 s, another client id, and a
    // 1024-character client id.
    for (String[] wrong : new String[][] {
        {"com.other.app", payload},
        {"com.calrinor.suite", authorization(-1000, "mustamsakati-android")},
        {"com.calrinor.suite", authorization(180000, "mustamsakati-android")},
        {"com.calrinor.suite", authorization(60000, "other-client")},
        {"com.calrinor.suite", authorization(60000, "x".repeat(1024))}}) {
      // Clears the value stored by the accepted launch, so a refusal cannot be masked by an
      // earlier success.
      linked.saveSecureValue("native-auth", null);
      linked.setIntent(new Intent(AUTH).putExtra("mrtech_authorization", wrong[1]));
      shadowOf(linked).setCallingPackage(wrong[0]);
      assertNull(linked.readAuthorizedLaunch());
    }
  }

  @Test public void aLaunchHandedToTheLiveInstanceIsAcceptedByThePage() throws Exception {
    // A live instance with account 42; a second launch is handed to it instead of starting anew.
    MainActivity live = Page.start("42");
    String payload = authorization(60000, "mustamsakati-android");
    MainActivity duplicate = launch("com.calrinor.suite", payload).get();
    assertTrue(duplicate.isFinishing());
    shadowOf(Looper.getMainLooper()).idle();
    // The handed-over payload waits as pendingAccountLink, and the page is asked through
    // acceptSuiteLaunch; nothing is stored before the page accepts.
    assertEquals(payload, live.pendingAccountLink);
    assertTrue(WebViewStub.scripts.stream().anyMatch(s -> s.contains("MSKBridge.request('acceptSuiteLaunch')")));
    assertNull(MainActivity.readSecureValue(live, "native-auth"));
    Page.post(live, "a", "acceptSuiteLaunch", new JSONObject());
    Page.idle(300);
    // Once the page accepts, the payload is stored, the WebView reloads exactly once and the
    // pending link is cleared.
    assertEquals(payload, MainActivity.readSecureValue(live, "native-auth"));
    assertEquals(1, shadowOf(live.webView).getReloadInvocations());
    assertNull(live.pendingAccountLink);
    // Queued in one generation and taken in another, or taken twice: expired.
    live.onNewIntent(new Intent(AUTH).putExtra("mrtech_authorization", payload));
    shadowOf(live).setCallingPackage("com.calrinor.suite");
    live.onNewIntent(new Intent(AUTH).putExtra("mrtech_authorization", payload));
    // Bumping generation makes the link queued just above belong to an earlier generation, so the
    // first take below is expired, and the second take of the same link is expired too.
    live.generation++;
    assertEquals("account_link_expired", Page.call(live, "b", "acceptSuiteLaunch", new JSONObject()).getString("error"));
    assertEquals("account_link_expired", Page.call(live, "c", "acceptSuiteLaunch", new JSONObject()).getString("error"));
  }

  @Test public void backVisibilityAndDestroy() throws Exception {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
    Page.start(null).finish();
    MainActivity.activeRef.clear();
    MainActivity a = c.setup().get();
    a.onBackPressed();
    // Back is handed to the page rather than closing the activity; pause and resume then report
    // hidden true and false.
    assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().contains("MSKLifecycle?.requestBack()"));
    c.pause();
    assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().contains("{hidden:true}"));
    c.resume();
    assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().contains("{hidden:false}"));
    WebViewStub.scripts.clear();
    // A new intent reports the page as visible before anything else runs.
    a.onNewIntent(new Intent(Intent.ACTION_VIEW));
    assertTrue(WebViewStub.scripts.get(0).contains("{hidden:false}"));
    // The value "unanswered" tells a callback that was never called apart from one answered with
    // null.
    AtomicReference<Object> chooser = new AtomicReference<>("unanswered");
    a.filePathCallback = chooser::set;
    a.cameraFile = File.createTempFile("camera", ".jpg");
    a.pendingCameraRequestId = "cam";
    long generation = a.generation;
    // Destroy answers the pending chooser with null, drops the camera file, moves generation on by
    // one, shuts the IO executor down and clears activeRef.
    c.pause().stop().destroy();
    assertNull(chooser.get());
    assertNull(a.cameraFile);
    assertEquals(generation + 1, a.generation);
    assertTrue(a.ioExecutor.isShutdown());
    assertNull(MainActivity.activeRef.get());
  }

  /**
   * Only mode and accept types vary; the other chooser parameters are fixed.
   */
  static WebChromeClient.FileChooserParams params(int mode, String... accept) {
    return new WebChromeClient.FileChooserParams() {
      public int getMode() { return mode; }
      public String[] getAcceptTypes() { return accept; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    };
  }

  @Test public void thePageChooserAnswersWithThePickedFiles() {
    MainActivity a = Page.start(null);
    AtomicReference<Uri[]> picked = new AtomicReference<>();
    ValueCallback<Uri[]> callback = picked::set;
    // Of the accept list "image/png, .pdf" and "text/html", the document picker is expected to get
    // only image/png as its MIME types, with multiple selection on.
    shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, callback, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png, .pdf", "text/html"));
    Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
    assertEquals("image/png", String.join(",", open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
    assertTrue(open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Intent several = new Intent();
    // Two picks come back as ClipData items, and the callback gets both Uris and is then cleared.
    several.setClipData(ClipData.newRawUri("a", Uri.parse("content://p/1")));
    several.getClipData().addItem(new ClipData.Item(Uri.parse("content://p/2")));
    shadowOf(a).receiveResult(open, Activity.RESULT_OK, several);
    assertEquals(2, picked.get().length);
    assertNull(a.filePathCallback);
    // A single pick comes back in the result's data instead of ClipData.
    shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, callback, params(WebChromeClient.FileChooserParams.MODE_OPEN));
    open = shadowOf(a).getNextStartedActivityForResult().intent;
    shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://p/3")));
    assertEquals("content://p/3", picked.get()[0].toString());
  }

  @Test public void thePageDialogsAnswerAsTheirButtonsSay() throws Exception {
    MainActivity a = Page.start(null);
    WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
    List<JsResult> done = new ArrayList<>();
    JsResult alert = new JsResult(done::add);
    chrome.onJsAlert(a.webView, null, "Saved", alert);
    // Page.dialog waits for the dialog and resets the shadow's record, so each later lookup finds
    // only the next dialog.
    Page.dialog("Saved").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(done.contains(alert) && alert.getResult());
    JsResult confirm = new JsResult(done::add);
    chrome.onJsConfirm(a.webView, null, "Delete?", confirm);
    Page.dialog("Delete?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The confirm's negative button cancels the JsResult.
    assertTrue(shadowOf(confirm).wasCancelled());
    JsPromptResult prompt = new JsPromptResult(done::add);
    chrome.onJsPrompt(a.webView, null, "Name?", "draft", prompt);
    AlertDialog dialog = Page.dialog("Name?");
    ((EditText) shadowOf(dialog).getView()).setText("Report");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(done.contains(prompt));
    assertEquals("Report", prompt.getStringResult());
  }

  @Test public void windowStaysSecureUnlessAnAccountPageShowsAndClearsTheBars() {
    MainActivity guest = Page.start(null);
    // A guest page keeps FLAG_SECURE after 1.1 s of looper time.
    shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
    assertTrue((guest.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    guest.finish();
    MainActivity member = Page.start("42");
    shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
    // With account 42 the flag is cleared after the same time.
    assertEquals(0, member.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    View root = (View) member.webView.getParent();
    // Top 63 and bottom 126 system window insets become the root's top and bottom padding, the
    // parent of the WebView.
    root.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 63, 0, 126)).build());
    assertEquals(63, root.getPaddingTop());
    assertEquals(126, root.getPaddingBottom());
  }
}
