/*
 * Covers the file-related bridge actions under Robolectric: saving, sharing and printing generated
 * output, the save preferences, the folder and document pickers, the camera, and the app's two
 * content providers. Output actions carry an outputAuthorization block. HttpsStub.outputAllowed
 * decides whether an account may produce output; it is set to refuse every account after each
 * test, and paid() allows account 42. Actions that open a system screen or dialog are sent with
 * Page.post. The test then answers the recorded intent with receiveResult, or presses a dialog
 * button, and collects the reply with Page.await.
 */
package com.calrinor.mustamsakati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.DocumentTreeStub;
import stubs.HttpsStub;
import stubs.PrintServiceStub;
import stubs.WebViewStub;

/** Preferences, folder, save, share, print, pickers, camera and the providers. */
@RunWith(RobolectricTestRunner.class)
public class FileTest {
  /**
   * Starts HttpsStub before every test, so the authorization checks made by save, share and print
   * have an endpoint to call.
   */
  @Before public void servers() throws Exception { HttpsStub.start(); }
  /**
   * Resets the predicate so a later test is refused unless it calls paid().
   */
  @After public void unpaid() { HttpsStub.outputAllowed = account -> false; }

  /**
   * Allows only account 42, the value passed to Page.start and sent as scope by output().
   */
  static void paid() { HttpsStub.outputAllowed = account -> account == 42; }

  /**
   * Builds a save, share or print payload for scope 42. The bytes are base64 with NO_WRAP, so the
   * string has no line breaks. The receipt and token are fixed 64-character hex strings.
   */
  static JSONObject output(String name, String mime, byte[] bytes) throws Exception {
    return new JSONObject().put("scope", "42").put("name", name).put("mime", mime).put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
        .put("outputAuthorization", new JSONObject().put("receipt", "cd".repeat(32)).put("token", "ab".repeat(32)).put("app", "mustamsakati"));
  }

  /**
   * Saved paths such as Pictures/Mustamsakati/Images are relative to the external storage root.
   */
  static File external(String path) { return new File(Environment.getExternalStorageDirectory(), path); }

  static JSONObject prefs(MainActivity a, String id, Object... pairs) throws Exception {
    // scope is put after the pairs, so it replaces any scope the caller passed.
    return Page.call(a, id, "preferencesSet", BridgeTest.of(pairs).put("scope", "42"));
  }

  static ShadowActivity.IntentForResult picker(MainActivity a) throws Exception {
    // A one-element array lets the lambda store its result, because a lambda may only capture
    // effectively final locals. getNextStartedActivityForResult removes what it returns, so the
    // value must be kept on the first successful call.
    ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
    Page.until(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
    return next[0];
  }

  static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
    try (InputStream in = resolver.openInputStream(uri)) { return in.readAllBytes(); }
  }

  @Test public void unpaidOutputIsRefused() throws Exception {
    MainActivity a = Page.start("42");
    // Saving reports the general save_failed, while share and print below report
    // output_authorization_denied.
    assertEquals("save_failed", Page.call(a, "s", "save", output("scan.jpg", "image/jpeg", new byte[] {1, 2, 3})).getString("error"));
    // A refused save leaves no file behind.
    assertFalse(external("Pictures/Mustamsakati/Images/scan.jpg").exists());
    assertEquals("output_authorization_denied", Page.call(a, "h", "share", output("Report.pdf", "application/pdf", new byte[] {1})).getString("error"));
    assertEquals("output_authorization_denied", Page.call(a, "p", "print", output("page.pdf", "application/pdf", new byte[] {1})).getString("error"));
    // Refused share and print start no activity.
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  @Test public void preferencesAreCheckedBeforeTheirSingleWrite() throws Exception {
    MainActivity a = Page.start("42");
    JSONObject defaults = Page.call(a, "g", "preferencesGet", new JSONObject().put("scope", "42")).getJSONObject("data");
    assertEquals("Pictures/Mustamsakati/Images", defaults.getString("resolvedDirectory"));
    // The png format with dpi 100 is rejected, and the check at "g2" shows format is still jpg. A
    // request with one invalid field therefore writes none of its fields.
    assertEquals("invalid_resolution", prefs(a, "p1", "format", "png", "dpi", 100).getString("error"));
    // A custom location is refused until a folder has been chosen with chooseSaveFolder.
    assertEquals("choose_save_folder_first", prefs(a, "p2", "location", "custom").getString("error"));
    // The scope "042" is refused even though it equals 42 as a number.
    assertEquals("invalid_preference_scope", Page.call(a, "p3", "preferencesSet", new JSONObject().put("scope", "042")).getString("error"));
    assertEquals("jpg", Page.call(a, "g2", "preferencesGet", new JSONObject().put("scope", "42")).getJSONObject("data").getString("format"));
    JSONObject set = prefs(a, "p4", "format", "pdf", "dpi", 300, "location", "downloads").getJSONObject("data");
    // The downloads location moves the resolved directory from Pictures to Download, keeping the
    // Mustamsakati/Images part.
    assertEquals("Download/Mustamsakati/Images", set.getString("resolvedDirectory"));
    assertEquals(300, Page.call(a, "g3", "preferencesGet", new JSONObject().put("scope", "42")).getJSONObject("data").getInt("dpi"));
  }

  @Test public void automaticSavesAreNumberedAndFiledByDay() throws Exception {
    MainActivity a = Page.start("42");
    paid();
    JSONObject saved = Page.call(a, "s1", "save", output("scan.jpg", "image/jpeg", new byte[] {1, 2, 3})).getJSONObject("data");
    assertEquals("Pictures/Mustamsakati/Images/scan.jpg", saved.getString("path"));
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(external("Pictures/Mustamsakati/Images/scan.jpg").toPath()));
    // By default a name clash is not overwritten: the second scan.jpg gets " (2)" before its
    // extension.
    assertEquals("scan (2).jpg", Page.call(a, "s2", "save", output("scan.jpg", "image/jpeg", new byte[] {4})).getJSONObject("data").getString("name"));
    prefs(a, "p", "dayFolders", true);
    // Builds the day folder name with the same dd-MM-yyyy pattern and Locale.ROOT, for example
    // 05-03-2024 for the 5th of March.
    String day = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(new Date());
    // The slash and colon in the name become underscores, giving a_b_c.mtm. This .mtm file lands
    // under Download/Mustamsakati/Images/<day>, not the Pictures folder the jpeg used.
    Page.call(a, "s3", "save", output("a/b:c.mtm", "application/json", new byte[] {5}));
    assertArrayEquals(new byte[] {5}, Files.readAllBytes(external("Download/Mustamsakati/Images/" + day + "/a_b_c.mtm").toPath()));
    // The .exe extension is refused even though the declared mime type is image/jpeg.
    assertEquals("unsupported_file_type", Page.call(a, "s4", "save", output("run.exe", "image/jpeg", new byte[] {6})).getString("error"));
  }

  @Test public void askReplacesMakesACopyOrCancelsAndOverwriteReplaces() throws Exception {
    MainActivity a = Page.start("42");
    paid();
    prefs(a, "p", "conflict", "ask");
    File file = external("Pictures/Mustamsakati/Images/card.jpg");
    Page.call(a, "s1", "save", output("card.jpg", "image/jpeg", new byte[] {1}));
    // Sent with post, not call, because the reply waits for the "File exists" dialog to be
    // answered.
    Page.post(a, "s2", "save", output("card.jpg", "image/jpeg", new byte[] {2}));
    // The positive button replaces the file: the name stays card.jpg and the contents become {2}.
    Page.dialog("File exists").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("card.jpg", Page.await("s2", 20000).getJSONObject("data").getString("name"));
    assertArrayEquals(new byte[] {2}, Files.readAllBytes(file.toPath()));
    Page.post(a, "s3", "save", output("card.jpg", "image/jpeg", new byte[] {3}));
    // The negative button keeps the old file and saves a numbered copy, card (2).jpg.
    Page.dialog("File exists").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertEquals("card (2).jpg", Page.await("s3", 20000).getJSONObject("data").getString("name"));
    Page.post(a, "s4", "save", output("card.jpg", "image/jpeg", new byte[] {4}));
    // The neutral button cancels: data is false and card.jpg still holds {2}.
    Page.dialog("File exists").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    assertEquals(false, Page.await("s4", 20000).get("data"));
    assertArrayEquals(new byte[] {2}, Files.readAllBytes(file.toPath()));
    // With conflict set to overwrite, no dialog appears and the file is replaced straight away.
    prefs(a, "p2", "conflict", "overwrite");
    assertEquals("card.jpg", Page.call(a, "s5", "save", output("card.jpg", "image/jpeg", new byte[] {5})).getJSONObject("data").getString("name"));
    assertArrayEquals(new byte[] {5}, Files.readAllBytes(file.toPath()));
  }

  @Test public void aChosenFolderAndThePickedDocumentReceiveTheSave() throws Exception {
    MainActivity a = Page.start("42");
    paid();
    // The folder must exist on external storage, where DocumentTreeStub resolves primary: document
    // ids, as picked.pdf landing in Documents shows below.
    external("Documents/Scans").mkdirs();
    Page.post(a, "f", "chooseSaveFolder", new JSONObject().put("scope", "42"));
    ShadowActivity.IntentForResult tree = picker(a);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.intent.getAction());
    // Only one picker may be open: a second chooseSaveFolder while the tree picker is pending gets
    // dialog_busy.
    assertEquals("dialog_busy", Page.call(a, "f2", "chooseSaveFolder", new JSONObject().put("scope", "42")).getString("error"));
    Uri folder = DocumentsContract.buildTreeDocumentUri(DocumentTreeStub.AUTHORITY, "primary:Documents/Scans");
    // The result carries read, write and persistable grant flags, as a folder chosen through the
    // system picker does.
    shadowOf(a).receiveResult(tree.intent, Activity.RESULT_OK, new Intent().setData(folder)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    JSONObject chosen = Page.await("f", 20000).getJSONObject("data");
    assertEquals("custom", chosen.getString("location"));
    assertEquals("Documents/Scans", chosen.getString("resolvedDirectory"));
    // Once a custom folder is set, an ordinary save writes into that folder.
    Page.call(a, "s", "save", output("note.pdf", "application/pdf", new byte[] {7}));
    assertArrayEquals(new byte[] {7}, Files.readAllBytes(external("Documents/Scans/note.pdf").toPath()));
    // forceDialog makes the save open ACTION_CREATE_DOCUMENT, even with a folder chosen. The
    // suggested file name goes in EXTRA_TITLE.
    JSONObject ask = output("letter.pdf", "application/pdf", new byte[] {8}).put("forceDialog", true);
    Page.post(a, "d", "save", ask);
    ShadowActivity.IntentForResult create = picker(a);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
    assertEquals("letter.pdf", create.intent.getStringExtra(Intent.EXTRA_TITLE));
    // Creates the target document under primary:Documents, the way a picker would before returning
    // its URI.
    Uri picked = DocumentsContract.createDocument(a.getContentResolver(), DocumentsContract.buildDocumentUri(DocumentTreeStub.AUTHORITY, "primary:Documents"), "application/pdf", "picked.pdf");
    shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertTrue(Page.await("d", 20000).getJSONObject("data").getBoolean("saved"));
    // The bytes go to the document that was returned, picked.pdf, not to the suggested letter.pdf.
    assertArrayEquals(new byte[] {8}, Files.readAllBytes(external("Documents/picked.pdf").toPath()));
  }

  @Test public void shareOffersTheFileThroughTheDocumentsProvider() throws Exception {
    MainActivity a = Page.start("42");
    paid();
    JSONObject shared = Page.call(a, "h", "share", output("Report.PDF", "application/pdf", new byte[] {9, 9})).getJSONObject("data");
    assertTrue(shared.getBoolean("shared"));
    // The share sheet is an ACTION_CHOOSER intent that wraps the send intent in EXTRA_INTENT. The
    // file URI is that intent's EXTRA_STREAM.
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    // The file is served by the app's own provider, whose authority is the package name plus
    // ".documents".
    assertEquals(a.getPackageName() + ".documents", stream.getAuthority());
    assertArrayEquals(new byte[] {9, 9}, read(a.getContentResolver(), stream));
    try (Cursor c = a.getContentResolver().query(stream, null, null, null, null)) {
      c.moveToFirst();
      // The first column of a query with a null projection holds the display name, which keeps the
      // original case, Report.PDF.
      assertEquals("Report.PDF", c.getString(0));
    }
  }

  @Test public void printSizesThePaperAndAnswersWhenTheJobFinishes() throws Exception {
    MainActivity a = Page.start("42");
    paid();
    // A paperWidth of 50 is refused before any print job is started.
    assertEquals("invalid_paper_size", Page.call(a, "x", "print", output("p.pdf", "application/pdf", new byte[] {1}).put("paperWidth", 50)).getString("error"));
    // Clears the adapter left by an earlier job, so the wait below sees only this job.
    PrintServiceStub.adapter = null;
    Page.post(a, "p", "print", output("p.pdf", "application/pdf", new byte[] {1}));
    Page.until(() -> PrintServiceStub.adapter != null);
    // With no paper size given, the job uses 8268 by 11693 thousandths of an inch, the unit of
    // MediaSize.
    assertEquals(8268, PrintServiceStub.attributes.getMediaSize().getWidthMils());
    assertEquals(11693, PrintServiceStub.attributes.getMediaSize().getHeightMils());
    // No reply is sent while the print job is still running.
    assertNull(Page.reply("p"));
    // Finishing the adapter answers the page with true and dispatches an afterprint event into it.
    PrintServiceStub.adapter.onFinish();
    assertEquals(true, Page.await("p", 20000).get("data"));
    assertTrue(WebViewStub.scripts.contains("window.dispatchEvent(new Event(\"afterprint\"))"));
  }

  @Test public void pickersReturnProjectsAndText() throws Exception {
    MainActivity a = Page.start("42");
    external("Download").mkdirs();
    Files.write(external("Download/plan.mtm").toPath(), "{\"v\":1}".getBytes());
    Files.write(external("Download/notes.txt").toPath(), "x".getBytes());
    Page.post(a, "c0", "chooseCloudFile", new JSONObject().put("scope", "42").put("provider", "system"));
    ShadowActivity.IntentForResult open = picker(a);
    // The file picker uses request code 16.
    assertEquals(16, open.requestCode);
    assertEquals("dialog_busy", Page.call(a, "c1", "chooseCloudFile", new JSONObject().put("scope", "42")).getString("error"));
    shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(DocumentTreeStub.AUTHORITY, "primary:Download/plan.mtm")));
    JSONObject project = Page.await("c0", 20000).getJSONObject("data");
    assertEquals("plan.mtm", project.getString("name"));
    // The picked project comes back as base64 of the file's exact bytes.
    assertEquals("{\"v\":1}", new String(Base64.decode(project.getString("base64"), Base64.NO_WRAP)));
    // With no provider given, the call still opens the picker.
    Page.post(a, "c2", "chooseCloudFile", new JSONObject().put("scope", "42"));
    shadowOf(a).receiveResult(picker(a).intent, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(DocumentTreeStub.AUTHORITY, "primary:Download/notes.txt")));
    // A .txt file is refused only after it has been picked, with unsupported_file_type.
    assertEquals("unsupported_file_type", Page.await("c2", 20000).getString("error"));
    // An unknown provider such as ftp is refused at once, without opening a picker.
    assertEquals("invalid_provider", Page.call(a, "c3", "chooseCloudFile", new JSONObject().put("scope", "42").put("provider", "ftp")).getString("error"));
    Page.post(a, "o", "openProject", new JSONObject());
    ShadowActivity.IntentForResult project2 = picker(a);
    assertEquals("dialog_busy", Page.call(a, "o2", "openProject", new JSONObject()).getString("error"));
    shadowOf(a).receiveResult(project2.intent, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(DocumentTreeStub.AUTHORITY, "primary:Download/plan.mtm")));
    // openProject needs no scope and returns the file's text directly as data, not base64.
    assertEquals("{\"v\":1}", Page.await("o", 20000).getString("data"));
  }

  @Test public void captureAsksForTheCameraAndReturnsTheJpeg() throws Exception {
    MainActivity a = Page.start("42");
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "com.example.camera";
    camera.activityInfo.name = "Capture";
    // Registers an activity that resolves ACTION_IMAGE_CAPTURE, so a camera app is found on the
    // device.
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    Page.post(a, "cam", "capturePhoto", new JSONObject().put("scope", "42"));
    Page.until(() -> shadowOf(a).getLastRequestedPermission() != null);
    // The camera permission is requested with code 41, and the capture waits for the answer.
    assertEquals(41, shadowOf(a).getLastRequestedPermission().requestCode);
    // While that capture is pending, a second capturePhoto gets camera_busy.
    assertEquals("camera_busy", Page.call(a, "cam2", "capturePhoto", new JSONObject().put("scope", "42")).getString("error"));
    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // Grants the permission and then delivers the result, as the system does after the user allows
    // it.
    a.onRequestPermissionsResult(41, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
    ShadowActivity.IntentForResult capture = picker(a);
    Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", jpeg);
    // Writes a 40 by 30 JPEG to the EXTRA_OUTPUT URI, as a camera app would.
    try (OutputStream out = a.getContentResolver().openOutputStream(output)) { out.write(jpeg.toByteArray()); }
    // Keeps the temporary file before the result is handled, so its removal can be checked
    // afterwards.
    File taken = a.cameraFile;
    shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
    JSONObject photo = Page.await("cam", 20000).getJSONObject("data");
    // The width and height are read from the JPEG itself and returned with its base64 bytes.
    assertEquals(40, photo.getInt("width"));
    assertEquals(30, photo.getInt("height"));
    assertArrayEquals(jpeg.toByteArray(), Base64.decode(photo.getString("base64"), Base64.NO_WRAP));
    // Gives the main looper 50 ms so the cleanup after the reply can run.
    Page.idle(50);
    assertNull(a.pendingCameraRequestId);
    // After the reply, the pending request id is cleared and the temporary photo file is deleted.
    assertFalse(taken.exists());
  }

  @Test public void providersServeOnlyTheirOwnFiles() throws Exception {
    MainActivity a = Page.start("42");
    ContentResolver resolver = a.getContentResolver();
    String documents = "content://" + a.getPackageName() + ".documents/";
    // A name with an extra dot, a.b.pdf, gets no cursor from the documents provider.
    assertNull(resolver.query(Uri.parse(documents + "a.b.pdf"), null, null, null, null));
    // An upper-case extension, x.PDF, also gets no cursor when queried directly.
    assertNull(resolver.query(Uri.parse(documents + "x.PDF"), null, null, null, null));
    // The name query parameter is ignored; the display name is the path segment scan_01.pdf.
    try (Cursor c = resolver.query(Uri.parse(documents + "scan_01.pdf?name=a%2Fb.pdf"), null, null, null, null)) {
      c.moveToFirst();
      assertEquals("scan_01.pdf", c.getString(0));
    }
    assertEquals("application/pdf", resolver.getType(Uri.parse(documents + "scan_01.pdf")));
    // Only .pdf is mapped to its own type here; .jpeg is reported as application/octet-stream.
    assertEquals("application/octet-stream", resolver.getType(Uri.parse(documents + "scan_01.jpeg")));
    String updates = "content://" + a.getPackageName() + ".updates/";
    String name = "update-123e4567-e89b-12d3-a456-426614174000.apk";
    // The updates provider gives no cursor for this name before the file exists in
    // cache/app-updates.
    assertNull(resolver.query(Uri.parse(updates + name), null, null, null, null));
    File dir = new File(a.getCacheDir(), "app-updates");
    dir.mkdirs();
    Files.write(new File(dir, name).toPath(), new byte[] {1, 2});
    // Once the file is in cache/app-updates, its bytes are served under the same name.
    assertArrayEquals(new byte[] {1, 2}, read(resolver, Uri.parse(updates + name)));
    // update-x.apk also gets no cursor.
    assertNull(resolver.query(Uri.parse(updates + "update-x.apk"), null, null, null, null));
  }
}
