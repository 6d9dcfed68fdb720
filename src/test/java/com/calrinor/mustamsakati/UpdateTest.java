/*
 * Runs the page's updateCheck and updateInstall actions and the app's own UpdateChecker against a
 * release that HttpsStub publishes, and checks UpdateVerifier's manifest rules directly. Before
 * each test the stub publishes version 1.8.0, version code 12, with 8192 bytes seeded from
 * Random(11), so every run serves the same bytes. Opening the app with an account leads to an
 * automatic check whose offer dialog each test consumes first.
 */
package com.calrinor.mustamsakati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.bridge.UpdateVerifier;

import java.io.File;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.HttpsStub;

/** Both update checkers against a release the HTTPS stand-in publishes. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * Refilled before each test; 8192 random bytes are not a package of this app, so every install
   * attempt ends in refusal.
   */
  static final byte[] APK = new byte[8192];

  @Before public void release() throws Exception {
    new Random(11).nextBytes(APK);
    HttpsStub.start();
    HttpsStub.release("1.8.0", 12, APK);
  }

  /**
   * A directory that is missing or empty counts as holding no files.
   */
  static boolean noFiles(File dir) {
    String[] left = dir.list();
    return left == null || left.length == 0;
  }

  @Test public void bridgeCheckVerifiesTheSignedReleaseAndInstallStopsAtAForeignApk() throws Exception {
    MainActivity a = Page.start("42");
    Page.dialog("1.8.0"); // the automatic check's offer
    // Installing before any check the page made is refused.
    assertEquals("check_update_first", Page.call(a, "i0", "updateInstall", new JSONObject()).getString("error"));
    JSONObject check = Page.call(a, "u", "updateCheck", new JSONObject()).getJSONObject("data");
    assertTrue(check.getBoolean("available"));
    assertEquals("verified", check.getString("reason"));
    assertEquals("1.8.0", check.getString("latest"));
    Page.post(a, "i", "updateInstall", new JSONObject());
    shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
    // Install permission is granted before the confirmation is pressed; the downloaded bytes then
    // fail the package or signer match, and the shared cache folder is left empty.
    Page.dialog("1.8.0").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("update_package_or_signer_mismatch", Page.await("i", 20000).getString("error"));
    assertTrue(noFiles(new File(a.getCacheDir(), "shared")));
    // The vendor manifest now claims 8193 bytes; the check is expected to fail its signature.
    HttpsStub.vendorManifest.put("bytes", 8193);
    assertEquals("update_signature_invalid", Page.call(a, "b", "updateCheck", new JSONObject()).getString("error"));
    // A release of 1.7.0 with code 11 is reported as up to date, not available.
    HttpsStub.release("1.7.0", 11, APK);
    JSONObject same = Page.call(a, "s", "updateCheck", new JSONObject()).getJSONObject("data");
    assertFalse(same.getBoolean("available"));
    assertEquals("up_to_date", same.getString("reason"));
  }

  @Test public void appCheckOffersTheReleaseSkipsItAndRefusesAForeignDownload() throws Exception {
    MainActivity a = Page.start("42");
    AlertDialog offer = Page.dialog("1.8.0");
    assertTrue(shadowOf(offer).getMessage().toString().contains("1.8.0"));
    // The negative button stores 1.8.0 as the skipped version, so the next automatic check shows
    // no dialog.
    offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Page.idle(200);
    assertEquals("1.8.0", a.getSharedPreferences("mrtech-updates", Context.MODE_PRIVATE).getString("skip-mustamsakati", null));
    a.updateChecker.checkForUpdates(false);
    Page.idle(1500);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // A check the page asks for still offers a skipped version.
    assertEquals(true, Page.call(a, "c", "appUpdateCheck", new JSONObject()).get("data"));
    shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
    Page.dialog("1.8.0").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Page.idle(50);
    AlertDialog progress = a.updateChecker.progressDialog;
    // The progress dialog reaches 100 and closes; the download is then refused with the expected
    // toast, and app-updates is left empty.
    Page.until(() -> !progress.isShowing());
    assertEquals(100, ((android.widget.ProgressBar) shadowOf(progress).getView()).getProgress());
    assertEquals("\u062a\u0639\u0630\u0631 \u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u062a\u062d\u062f\u064a\u062b \u0623\u0648 \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646\u0647. \u0646\u0633\u062e\u062a\u0643 \u0627\u0644\u062d\u0627\u0644\u064a\u0629 \u0644\u0645 \u062a\u062a\u063a\u064a\u0631.", ShadowToast.getTextOfLatestToast());
    assertTrue(noFiles(new File(a.getCacheDir(), "app-updates")));
  }

  @Test public void manifestRules() throws Exception {
    // The publisher key is read from the app's assets, so the feed manifest's signature is checked
    // against the key the app ships with.
    String spki = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/update-publisher.spki")));
    String template = "/BuildYourBusiness/downloads/mustamsakati/mustamsakati-{version}-release.apk";
    assertEquals("1.8.0", UpdateVerifier.verifyUpdateManifest(new JSONObject(HttpsStub.feedManifest.toString()), spki, "mustamsakati", template).version);
    // Each row is a field, a new value and the expected SecurityException message. Both URLs, one
    // on another host and one naming 1.9.0 instead of the manifest's 1.8.0, are denied. A bytes
    // value of 1023, a version of 1.08.0 and an upper-case sha256 are invalid, and changing
    // version_code breaks the signature.
    String[][] broken = {
        {"url", "https://evil.example/BuildYourBusiness/downloads/mustamsakati/mustamsakati-1.8.0-release.apk", "update_url_denied"},
        {"url", "https://novasoft.example/BuildYourBusiness/downloads/mustamsakati/mustamsakati-1.9.0-release.apk", "update_url_denied"},
        {"bytes", "1023", "invalid_update_manifest"},
        {"version", "1.08.0", "invalid_update_manifest"},
        {"sha256", "AB".repeat(32), "invalid_update_manifest"},
        {"version_code", "13", "update_signature_invalid"}};
    for (String[] change : broken) {
      // bytes and version_code are put as Long values and the rest as strings.
      JSONObject m = new JSONObject(HttpsStub.feedManifest.toString()).put(change[0], change[0].equals("bytes") || change[0].equals("version_code") ? (Object) Long.parseLong(change[1]) : change[1]);
      try {
        UpdateVerifier.verifyUpdateManifest(m, spki, "mustamsakati", template);
        // An AssertionError is not a SecurityException, so it escapes the catch and fails the test
        // when a broken manifest is accepted.
        throw new AssertionError(change[0]);
      } catch (SecurityException e) {
        assertEquals(change[2], e.getMessage());
      }
    }
    // Parts compare as numbers: 10 beats 9, so 1.10.0 is newer than 1.9.9; equal versions are not
    // newer, and 1.6.99 is older than 1.7.0.
    assertTrue(UpdateVerifier.isNewerVersion("1.10.0", "1.9.9"));
    assertFalse(UpdateVerifier.isNewerVersion("1.7.0", "1.7.0"));
    assertFalse(app.bridge.UpdateChecker.isNewerVersion("1.6.99", "1.7.0"));
  }
}
