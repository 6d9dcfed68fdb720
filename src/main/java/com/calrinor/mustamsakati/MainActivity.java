/*
 * Runs a web app from bundled pages on a local https host inside one full-screen WebView, and
 * gives it native services through a script interface: file, folder and save pickers, camera
 * capture, printing, an allow-listed HTTPS API client, keystore-encrypted preferences, and
 * launches handed over by a companion package. onCreate builds the controllers, the WebView and
 * the session, and onDestroy takes them down in a fixed order. A request id is parked in a field
 * before an activity is started, and onActivityResult reads and clears it, then answers on a
 * worker thread or at once. The generation counter goes up on destroy, so output checks that
 * captured an older value fail.
 */
package com.calrinor.mustamsakati;

import app.bridge.AccessCheck;
import app.bridge.AccessPoller;
import app.bridge.AppWebViewClient;
import app.bridge.ArabicLocaleCheck;
import app.bridge.BackCallback;
import app.bridge.BackCompat;
import app.bridge.BridgeTask;
import app.bridge.DelegateFactory;
import app.bridge.DocumentSaver;
import app.bridge.DriveProxy;
import app.bridge.FileBridge;
import app.bridge.FileWriteTask;
import app.bridge.InsetsListener;
import app.bridge.JsBridge;
import app.bridge.MainTask;
import app.bridge.ResultDelivery;
import app.bridge.UpdateVerifier;
import app.bridge.WebChromeHandler;
import app.update.UpdateChecker;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Its fields are public, and the helper objects below are built with this activity, so these
 * fields act as state shared with them.
 */
public final class MainActivity extends Activity {
  private static final String BASE = "https://company.example/BuildYourBusiness/";
  /**
   * API_ROOT is the API root that callApi joins with allowed routes, APP_BASE is the origin of the
   * bundled start page, AUTH_ACTION is the only intent action readAuthorizedLaunch accepts, and
   * SHARED_PREF holds the language choice read at startup.
   */
  private static final String API_ROOT=BASE+"api/v1/",HOST="company.example",APP_HOST="appassets.mustamsakati.local",APP_BASE="https://"+APP_HOST+"/",AUTH_ACTION="com.calrinor.mustamsakati.AUTHORIZED_LAUNCH",SHARED_PREF="mrtech_interface";
  /**
   * Held weakly so that a finished activity can still be collected. onCreate uses it to find
   * another live instance, and onDestroy clears it only while it still points at the instance
   * being destroyed.
   */
  public static WeakReference<MainActivity> activeRef=new WeakReference<>(null);
  public UpdateChecker updateChecker;
  /**
   * A launch authorization, as a JSON string, that waits for MainTask, together with the
   * generation that was current when it was queued.
   */
  public String pendingAccountLink;
  public long pendingGeneration;
  public WebView webView;
  /**
   * Answered exactly once, either with the picked URIs for request 10 or with null in onDestroy,
   * and then set to null.
   */
  public ValueCallback<Uri[]> filePathCallback;
  public String pendingOpenRequestId;
  public DocumentSaver fileController;
  public FileBridge exportController;
  public app.bridge.UpdateChecker updater;
  public String sessionId;
  /**
   * Request id of the capture in progress, with its cache file and its content URI. All three are
   * reset together by clearCaptureState.
   */
  public String pendingCameraRequestId;
  public File cameraFile;
  public Uri cameraUri;
  public final DriveProxy resourceRegistry=new DriveProxy();
  /**
   * Four worker threads, shared by the three controllers and the BridgeTask jobs. They are shut
   * down in onDestroy.
   */
  public final ExecutorService ioExecutor=Executors.newFixedThreadPool(4);
  public final Handler mainHandler=new Handler(Looper.getMainLooper());
  public final AccessPoller accessPoller=new AccessPoller(this);
  /**
   * Volatile because worker threads read these fields. stampGeneration copies generation into
   * request bodies, and onDestroy increments it.
   */
  public volatile boolean ready=false;
  public volatile long generation=0L;
  /**
   * The authorization is read before anything else, because readAuthorizedLaunch strips its extra
   * from the intent and so can succeed only once per intent.
   */
  @Override public final void onCreate(Bundle s){  
  super.onCreate(s);
  final JSONObject authorized=readAuthorizedLaunch();
  MainActivity active=activeRef.get();
  // Only one live instance: hand the launch over to the existing one and close this one.
  if(active!=null&&active!=this&&!active.isFinishing()&&!active.isDestroyed()){
    // The other instance lives in a different task, so its task is searched for among this app's
    // tasks and brought to the front.
    if(active.getTaskId()!=getTaskId()){
      boolean moved=false;
      try{
        ActivityManager manager=(ActivityManager)getSystemService(ACTIVITY_SERVICE);
        if(manager!=null){
          for(ActivityManager.AppTask task:manager.getAppTasks()){
            ActivityManager.RecentTaskInfo info=task.getTaskInfo();
            if(info!=null&&info.id==active.getTaskId()){task.moveToFront();moved=true;break;}
          }
        }
      }catch(RuntimeException e){}
      // No matching task could be moved, so a bilingual toast is shown and this instance closes
      // without passing on the authorization.
      if(!moved){
        Toast.makeText(this,"\u0627\u0641\u062a\u062d \u0645\u0633\u062a\u0645\u0633\u0643\u0627\u062a\u064a \u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642\u0627\u062a \u0627\u0644\u062d\u062f\u064a\u062b\u0629 \u062b\u0645 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629. / Open Mustamsakati from recent apps and try again.",Toast.LENGTH_LONG).show();
        finish();
        return;
      }
    }
    // The authorization is stored on the live instance with that instance's current generation,
    // and MainTask runs it on that instance's main thread. This duplicate always finishes.
    if(authorized!=null){active.pendingAccountLink=authorized.toString();active.pendingGeneration=active.generation;active.mainHandler.post(new MainTask(active,0));}
    finish();
    return;
  }
  // From here on this instance is the live one, and a later launch hands its work over to it.
  activeRef=new WeakReference<MainActivity>(this);
  updateChecker=new UpdateChecker(this, new ArabicLocaleCheck(this));
// The flag is set before checking, so the update check starts only once for this checker.
if(!updateChecker.checkStarted){updateChecker.checkStarted=true;updateChecker.checkForUpdates(false);

}

// linkAccount throws IllegalStateException if storage fails, and that aborts onCreate.
if(authorized!=null)linkAccount(authorized);
SharedPreferences prefs=getSharedPreferences("mrtech_opening",MODE_PRIVATE);
// The previous session id is reused only while the active flag is still true, and onDestroy clears
// that flag only on a real finish. A recreation, such as a rotation, keeps the same id, while a
// fresh start after finishing gets a new UUID.
sessionId=prefs.getBoolean("active",false)?prefs.getString("id",null):null;
if(sessionId==null){sessionId=UUID.randomUUID().toString();}
prefs.edit().putString("id",sessionId).putBoolean("active",true).commit();
// FLAG_SECURE blocks screenshots and previews in the recents list. accessPoller first runs after
// 1000 ms, and onDestroy cancels it. Each controller gets the shared executor and its own
// DelegateFactory kind, 0, 1 or 2.
getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);mainHandler.postDelayed(accessPoller,1000);fileController=new DocumentSaver(this,ioExecutor,new DelegateFactory(this,0)); exportController=new FileBridge(this,ioExecutor,new DelegateFactory(this,1)); updater=new app.bridge.UpdateChecker(this,ioExecutor,new DelegateFactory(this,2));getWindow().setStatusBarColor(0xfffbfcf8);
getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);webView=new WebView(this);webView.setBackgroundColor(0xfffbfcf8);FrameLayout root=new FrameLayout(this);root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));setContentView(root);root.setOnApplyWindowInsetsListener(new InsetsListener());
// From API 33 the back gesture goes through the OnBackInvokedDispatcher, and older releases reach
// onBackPressed.
if(Build.VERSION.SDK_INT>=33){
BackCompat.registerBackCallback(getOnBackInvokedDispatcher(), new BackCallback(this));
}
// JavaScript is on for the AndroidNative bridge. File URL access, mixed content, cookies and
// remote debugging are all off, and pages are loaded without the HTTP cache. onDestroy removes the
// interface before it destroys the view.
WebSettings w=webView.getSettings();w.setJavaScriptEnabled(true);w.setCacheMode(WebSettings.LOAD_NO_CACHE);w.setDomStorageEnabled(true);w.setDatabaseEnabled(true);w.setAllowFileAccess(false);w.setAllowContentAccess(true);w.setAllowFileAccessFromFileURLs(false);w.setAllowUniversalAccessFromFileURLs(false);w.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);w.setSafeBrowsingEnabled(true);w.setMediaPlaybackRequiresUserGesture(true);WebView.setWebContentsDebuggingEnabled(false);CookieManager.getInstance().setAcceptCookie(false);webView.setWebViewClient(new AppWebViewClient(this));webView.setWebChromeClient(new WebChromeHandler(this));webView.addJavascriptInterface(new JsBridge(this),"AndroidNative");
// After a recreation the restored history already has a URL, so the start page is loaded only on a
// fresh start. The stored language defaults to "ar", which picks index.html, and any other value,
// such as "en", picks en.html.
if(s!=null)webView.restoreState(s);
if(webView.getUrl()==null){String pref=getSharedPreferences(SHARED_PREF,MODE_PRIVATE).getString("explicit_language_v1","ar");webView.loadUrl(APP_BASE+(pref.equals("ar")?"index.html":"en.html"));}

}

  /**
   * VIEW intents only tell the page that it is visible again and do not replace the current
   * intent. Any other intent becomes getIntent(), so that readAuthorizedLaunch can check it, and a
   * valid authorization is queued as in the handover from a duplicate.
   */
  @Override public final void onNewIntent(Intent i){
  super.onNewIntent(i);
  if (i == null) {
      return;
  }
if(android.content.Intent.ACTION_VIEW.equals(i.getAction())){
if(webView!=null){
webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('msk-native-visibility',{detail:{hidden:false}}))",null);
}
return;
}
setIntent(i);
JSONObject a=readAuthorizedLaunch();if(a != null){pendingAccountLink=a.toString();pendingGeneration=generation;mainHandler.post(new MainTask(this,0));}

}

  /**
   * The WebView state goes into the bundle before super, and onCreate restores it from there.
   */
  @Override public final void onSaveInstanceState(Bundle out){if(webView != null)webView.saveState(out);super.onSaveInstanceState(out);}  
  /**
   * Back is left to the page's requestBack and never finishes the activity here. The optional
   * chaining makes a page without these objects do nothing, and a rejection is shown through
   * MSKPro.message.
   */
  @Override public final void onBackPressed(){
  if (webView == null) {
      return;
  }
webView.evaluateJavascript("(async()=>{try{await window.MSKLifecycle?.requestBack();}catch(e){window.MSKPro?.message(e.message,true);}})()",null);
}

  @Override public final void onResume(){super.onResume();
  if (webView != null) {
      webView.onResume();
      webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('msk-native-visibility',{detail:{hidden:false}}))",null);
  }

}
  /**
   * The hidden event and the save-recovery request are queued while the WebView is still active,
   * before webView.onPause. A failed save is swallowed.
   */
  @Override public final void onPause(){
  if (webView == null) {
      super.onPause();
      return;
  }
  webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('msk-native-visibility',{detail:{hidden:true}}));window.MSKPro&&MSKPro.saveRecovery().catch(()=>{})",null);super.onPause();webView.onPause();

}

  @Override public final void onDestroy(){
  // Every stream still registered is closed by its handle, before anything else is torn down.
  for(String handle:resourceRegistry.streams.keySet())resourceRegistry.closeStream(handle);
  if (updateChecker != null) {
      updateChecker.close();
  }
// A duplicate that closed itself in onCreate has no WebView, so it stops here and leaves the live
// instance's reference and the active flag untouched.
if(webView == null){super.onDestroy();return;}
// Incrementing the generation makes any later awaitOutputContext check for older work fail. A
// pending file chooser is answered with null so that the page is not left waiting. The executor
// only stops accepting new work. The script interface is removed before the WebView is destroyed.
if(activeRef.get()==this)activeRef.clear();pendingAccountLink=null;if(isFinishing())getSharedPreferences("mrtech_opening",MODE_PRIVATE).edit().putBoolean("active",false).commit();ready=false;generation++;mainHandler.removeCallbacks(accessPoller);if(filePathCallback!=null){filePathCallback.onReceiveValue(null);}clearCaptureState();ioExecutor.shutdown();webView.removeJavascriptInterface("AndroidNative");webView.destroy();super.onDestroy();

}

  /**
   * Revokes the URI grants, deletes the temporary photo and resets all three capture fields. It
   * runs on cancel, on failure and on destroy.
   */
  public final void clearCaptureState(){
  if (cameraUri != null) {
      revokeUriPermission(cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
  }
if(cameraFile!=null&&cameraFile.exists()){
cameraFile.delete();
}
pendingCameraRequestId = null;
cameraUri = null;
cameraFile = null;
}

  /**
   * Each branch reads its pending id and clears it before answering, so a result that comes late
   * or twice is ignored. Codes: 15 folder picker, 11 save target, 16 export source, 14 camera, 10
   * page file chooser, 12 single pick.
   */
  @Override public final void onActivityResult(int request,int result,Intent d){
  super.onActivityResult(request,result,d);
  DocumentSaver saver=fileController;
if(request==15){
String requestId=saver.pendingFolderRequestId;
String scope=saver.pendingFolderScope;
saver.pendingFolderRequestId=null;
saver.pendingFolderScope=null;
if(requestId!=null){
// A cancelled or empty pick answers with null data and a null error.
if(result!=RESULT_OK||d==null||d.getData()==null){saver.callback.deliver(requestId,null,null);return;}
try{
Uri folder=d.getData();
int flags=d.getFlags();
// Persist the grants the picker returned; a folder without write access is refused.
int granted=flags&(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
if((flags&Intent.FLAG_GRANT_WRITE_URI_PERMISSION)==0)throw new SecurityException("folder_not_writable");
saver.activity.getContentResolver().takePersistableUriPermission(folder,granted);
// The scope's settings record the folder as a custom save directory. commit is synchronous, so a
// failed write is reported as an error rather than lost.
JSONObject settings=saver.readSettings(scope).put("saveDirectory",folder.toString()).put("location","custom");
if(!saver.preferences.edit().putString(DocumentSaver.settingsKey(scope),settings.toString()).commit())throw new IOException("preferences_write_failed");
saver.callback.deliver(requestId,DocumentSaver.describe(settings),null);
}catch(Exception e){saver.callback.deliver(requestId,null,e.getMessage());}
}
return;
}
if(request==11){
String requestId=saver.pendingSaveRequestId;
// The pending content is taken into locals before it is cleared, and then only FileWriteTask keeps
// a reference to the bytes.
byte[] content=saver.pendingSaveContent;
String name=saver.pendingSaveName;
JSONObject options=saver.pendingSaveOptions;
saver.clearPendingSave();
if(requestId!=null){
if(result==RESULT_OK&&d!=null&&d.getData()!=null){
Uri target=d.getData();
saver.executor.execute(new FileWriteTask(saver,options,target,content,requestId,name));
return;
}
// A cancelled save answers FALSE, unlike the folder branch, which answers null.
saver.callback.deliver(requestId,Boolean.FALSE,null);
}
return;
}
if(request==16){
FileBridge bridge=exportController;
String requestId=bridge.pendingRequestId;
bridge.pendingRequestId=null;
if(requestId!=null){
if(result==RESULT_OK&&d!=null&&d.getData()!=null){
Uri source=d.getData();
// The picked source is read on the export controller's executor by BridgeTask in mode 4. A cancel
// completes with null data and a null error.
bridge.executor.execute(new BridgeTask(bridge,source,requestId,4));
return;
}
bridge.callbacks.deliver(requestId,null,null);
}
return;
}
if(request==14){
// On success the capture state is not cleared here; the file and id are passed to BridgeTask in
// mode 0 on ioExecutor. A cancel deletes the file and answers null.
String id=pendingCameraRequestId;File f=cameraFile;
if(id!=null){
if(result!=RESULT_OK){
clearCaptureState();
deliverResult(id,null,null);
return;
}
ioExecutor.execute(new BridgeTask(this, f, id, 0));
}
return;
}
// This branch runs only while a chooser callback is pending. With multiple selection, ClipData
// carries every URI, so three picked items give an array of length 3. A single pick comes through
// getData. An OK result with neither gives null.
if(request==10&&filePathCallback!=null){
if(result==RESULT_OK){
Uri[] u=null;
if(d!=null&&d.getClipData()!=null){
android.content.ClipData c=d.getClipData();
u=new Uri[c.getItemCount()];
for(int i=0;i<u.length;i++)u[i]=c.getItemAt(i).getUri();
}else if(d!=null&&d.getData()!=null)u=new Uri[]{d.getData()};
filePathCallback.onReceiveValue(u);
}else filePathCallback.onReceiveValue(null);
filePathCallback=null;
return;
}
if(request==12){
// The id is cleared first. An OK result with an intent goes to BridgeTask in mode 1, and anything
// else answers null.
String id=pendingOpenRequestId;
pendingOpenRequestId = null;
if(id!=null){
if(result==RESULT_OK&&d!=null){
Uri u=d.getData();
ioExecutor.execute(new BridgeTask(this, u, id, 1));
}
else deliverResult(id,null,null);
return;
}
}
}

  /**
   * Only code 41 is handled, and only while a capture is pending. An empty result array, as when
   * the dialog is dismissed, counts as denied.
   */
  @Override public final void onRequestPermissionsResult(int request,String[] perm,int[] result){
  super.onRequestPermissionsResult(request,perm,result);
if(request==41){
String id=pendingCameraRequestId;
if(id!=null){
if(result.length>0&&result[0]==PackageManager.PERMISSION_GRANTED)launchCamera();
else{clearCaptureState();deliverResult(id,null,"camera_permission_denied");}
}
}
}

  public final void launchCamera(){
  // The photo goes to a uniquely named file under cache/shared, and the camera app gets a content
  // URI under the package's ".documents" authority that carries only the file name.
  try{File dir=new File(getCacheDir(),"shared");
// The grant flags are also attached through ClipData so that they cover the output URI. On any
// failure the id is read before clearCaptureState wipes it, and the page then gets
// camera_unavailable.
if(!dir.exists()&&!dir.mkdirs())throw new IOException();cameraFile=new File(dir,"camera-"+UUID.randomUUID()+".jpg");cameraUri=Uri.parse("content://"+getPackageName()+".documents/"+cameraFile.getName());Intent i=new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).putExtra(android.provider.MediaStore.EXTRA_OUTPUT,cameraUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);i.setClipData(android.content.ClipData.newRawUri("capture",cameraUri));if(i.resolveActivity(getPackageManager())==null)throw new IllegalStateException("camera_unavailable");startActivityForResult(i,14);}catch(Exception e){String id=pendingCameraRequestId;clearCaptureState();deliverResult(id,null,"camera_unavailable");}
}

  /**
   * Builds one HTTPS request from a call object holding route, method, token and body, and returns
   * {status, body}. It blocks on the network, so callers run it on a worker thread.
   */
  public static JSONObject callApi(JSONObject call){try{
  String route=call.getString("route"),m=call.optString("method","GET");
  // Only the path before "?" is matched against the allow list, and the whole route must use the
  // listed characters. A '%' passes this character check but is refused on the next line.
  String p=route.split("\\?",2)[0];
  if(!java.util.Arrays.asList("personal-drive/start","personal-drive/poll","personal-drive/cancel","auth/native/start","auth/native/exchange","auth/native/cancel","auth/verify-email","auth/resend-code","auth/request-email-code","exports/native-delivery","exports/reserve","exports/commit","exports/cancel","cloud/projects","cloud/project","cloud/upload/start","cloud/upload/part","cloud/upload/finish","cloud/upload/cancel","cloud/download/part","cloud/project/delete","cloud/revisions","auth/browser-handoff","auth/account-status","auth/login","auth/register","auth/registration-device","auth/approval-status","demo/open","user/session","licenses/redeem","demo/state","demo/trials/heartbeat","demo/logout","guest-trials/heartbeat","trials/heartbeat","guest-trials/start","guest-trials/status","auth/forgot-password","auth/refresh","auth/logout","trials/start","trials/status","coupons/redeem","user/profile","user/subscriptions","user/me","entitlements/check","devices/register","licenses/public-key","licenses/offline","apps/mustamsakati/version").contains(p)||!route.matches("[a-zA-Z0-9_/?=&.%-]+")||(!"POST".equals(m)&&!"GET".equals(m)))throw new SecurityException("invalid_api_route");
if(route.contains("%")||route.contains("..")||route.length()>512)throw new SecurityException("invalid_api_route");
  String[] q=route.split("\\?",2);
  // A query is allowed only as app=mustamsakati on entitlements/check or user/session, or as a
  // version check. For example, "apps/mustamsakati/version?current=1.2.3&platform=android" passes,
  // and "user/me?x=1" throws invalid_api_query.
  if(q.length==2&&((!p.equals("entitlements/check")&&!p.equals("user/session"))||!q[1].equals("app=mustamsakati"))&&(!p.equals("apps/mustamsakati/version")||!q[1].matches("current=[0-9]+\\.[0-9]+\\.[0-9]+(?:&platform=(?:android|windows))?")))throw new SecurityException("invalid_api_query");
  // The five listed routes must use GET and all other routes POST, except profile, entitlements
  // and registration-device, which take either. For example, auth/login sent with GET throws
  // api_method_denied. native-delivery is sent through index.php with a route parameter.
  boolean get=java.util.Arrays.asList("user/subscriptions","user/me","user/session","licenses/public-key","apps/mustamsakati/version").contains(p);
  if(!p.equals("user/profile")&&!p.equals("entitlements/check")&&!p.equals("auth/registration-device")&&!m.equals(get?"GET":"POST"))throw new SecurityException("api_method_denied");URL u=new URL(API_ROOT+(route.equals("exports/native-delivery")?"index.php?route=exports/native-delivery":route));
if(!"https".equals(u.getProtocol()))throw new SecurityException("https_required");HttpURLConnection c=(HttpURLConnection)u.openConnection();
// Redirects are not followed. A token is attached only if it is 64 lowercase hex characters. A
// POST without a body object sends "{}", and a body over 1048576 characters is refused.
c.setInstanceFollowRedirects(false);c.setConnectTimeout(10000);c.setReadTimeout(15000);c.setRequestMethod(m);c.setRequestProperty("Accept","application/json");String token=call.optString("token","");if(token.matches("[a-f0-9]{64}"))c.setRequestProperty("Authorization","Bearer "+token);if("POST".equals(m)){c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");String body=call.optJSONObject("body")==null?"{}":call.getJSONObject("body").toString();if(body.length()>1048576)throw new SecurityException("request_limit");try(OutputStream o=c.getOutputStream()){o.write(body.getBytes(StandardCharsets.UTF_8));}}
// Since redirects are not followed, any 3xx is refused. A status of 400 or more reads the error
// stream, and both streams are capped at 2 MiB.
int st=c.getResponseCode();if(st>=300&&st<400){c.disconnect();throw new SecurityException("api_redirect");}try(InputStream is=st>=400?c.getErrorStream():c.getInputStream()){byte[] data=readLimited(is,2*1024*1024);
  Object b;String text=new String(data,StandardCharsets.UTF_8);
  // A body that is not JSON becomes an error chosen by status: 404 gives api_not_found, 500 and
  // above give server_unavailable, and anything else gives invalid_response. A JSON error body is
  // returned with its status, and the caller must check that status.
  try{b=new JSONObject(text);}catch(Exception invalidJson){
    String reason;if(st==404)reason="api_not_found";
    else if(st>=500)reason="server_unavailable";
    else reason="invalid_response";
    throw new SecurityException(reason);
  }
  // Every throwable, checked ones included, leaves unchanged through sneakyThrow, and the
  // connection is closed in the finally block.
  return new JSONObject().put("status",st).put("body",b);}finally{c.disconnect();}}catch(Throwable e){throw sneakyThrow(e);}

}

  // Rethrows any throwable, checked ones included, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked under erasure, so the compiler does not require T to be declared. The
    // RuntimeException return type lets callers write "throw sneakyThrow(e)".
    throw (T) thrown;
  }

  /**
   * A null stream, such as an empty error stream, yields an empty array.
   */
  public static byte[] readLimited(InputStream i,int m)throws IOException{
  if (i == null) {
      return new byte[0];
  }
  // The size is checked before each chunk is written, so at most m bytes are ever buffered.
  // Exactly m bytes pass, and one byte more throws file_too_large.
  ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]b=new byte[8192];int r;while((r=i.read(b))!=-1){if(o.size()+r>m)throw new IOException("file_too_large");o.write(b,0,r);}return o.toByteArray();
  
}

  /**
   * Suffixes are matched in order and case-sensitively. "app.mjs" gives application/javascript,
   * and "LOGO.PNG" falls through to application/octet-stream.
   */
  public static String mimeTypeFor(String path){
  if(path.endsWith(".html"))return "text/html";if(path.endsWith(".js")||path.endsWith(".mjs"))return "application/javascript";if(path.endsWith(".wasm"))return "application/wasm";if(path.endsWith(".css"))return "text/css";
  if(path.endsWith(".woff2"))return "font/woff2";if(path.endsWith(".woff"))return "font/woff";if(path.endsWith(".ttf"))return "font/ttf";if(path.endsWith(".svg"))return "image/svg+xml";if(path.endsWith(".png"))return "image/png";
return"application/octet-stream";
}

  /**
   * Both responses have empty bodies and differ only in status, 502 or 404, and in the reason
   * phrase.
   */
  public static WebResourceResponse imageUnavailableResponse(){return new WebResourceResponse("text/plain","UTF-8",502,"Image unavailable",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));}

  public static WebResourceResponse unavailableResponse(){return new WebResourceResponse("text/plain","UTF-8",404,"Unavailable",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));}

  /**
   * Blocks until AccessCheck has run on the UI thread, so calling it on the main thread would
   * deadlock and is refused. The check fails if it does not finish within 5 s or reports false. A
   * missing epoch is passed as -1.
   */
  public final void awaitOutputContext(JSONObject body)throws InterruptedException,org.json.JSONException{
    String id=body.getString("scope");UpdateVerifier.requireAccountId(id);
    long expected=body.getLong("_nativeGeneration"),epoch=body.optLong("epoch",-1L);
    if(android.os.Looper.myLooper()==android.os.Looper.getMainLooper())throw new SecurityException("output_thread_invalid");
    java.util.concurrent.CountDownLatch l=new java.util.concurrent.CountDownLatch(1);
    java.util.concurrent.atomic.AtomicBoolean ok=new java.util.concurrent.atomic.AtomicBoolean(false);
    runOnUiThread(new AccessCheck(this, expected, l, id, epoch, ok));
    if(!l.await(5,java.util.concurrent.TimeUnit.SECONDS)||!ok.get())throw new SecurityException("output_context_changed");

  }

  /**
   * The context is checked once before the server call and again after it, because the activity
   * can be destroyed while the request is in flight. For scope "42" and operation "print", the
   * reply must be status 200 with allowed true, account_id 42, the same app and "print".
   */
  public final void authorizeOutput(String operation,JSONObject body)throws InterruptedException,org.json.JSONException{
    awaitOutputContext(body);String id=body.getString("scope");UpdateVerifier.requireAccountId(id);
    JSONObject proof=body.getJSONObject("outputAuthorization");String receipt=proof.getString("receipt");
    String token=proof.getString("token"),app=proof.optString("app");UpdateVerifier.requireAccountId(id);
    if(!"mustamsakati".equals(app)||!receipt.matches("[a-f0-9]{64}")||!token.matches("[a-f0-9]{64}")||!java.util.Arrays.asList("save","share","print").contains(operation))throw new SecurityException("output_authorization_required");
    JSONObject response=callApi(new JSONObject().put("route","exports/native-delivery").put("method","POST").put("token",token).put("body",new JSONObject().put("receipt",receipt).put("app","mustamsakati").put("account_id",Long.parseLong(id)).put("operation",operation)));
    JSONObject data=response.optJSONObject("body");
    if(response.optInt("status")!=200||data==null||!data.optBoolean("allowed"))throw new SecurityException("output_authorization_denied");
    long accountId=data.optLong("account_id");String scope=body.getString("scope");UpdateVerifier.requireAccountId(scope);
    if(accountId!=Long.parseLong(scope)||!"mustamsakati".equals(data.optString("app"))||!operation.equals(data.optString("operation")))throw new SecurityException("output_authorization_denied");
    awaitOutputContext(body);

  }

  /**
   * The body is copied through its JSON text, so the caller's object is never changed. The copy
   * carries the current generation and is checked at once.
   */
  public final JSONObject stampGeneration(JSONObject body)throws InterruptedException,org.json.JSONException{
    JSONObject copy=new JSONObject(body.toString());UpdateVerifier.requireAccountId(copy.getString("scope"));
    copy.put("_nativeGeneration",generation);awaitOutputContext(copy);return copy;

  }

  /**
   * Safe to call from any thread, because delivery always happens on the UI thread.
   */
  public final void deliverResult(String id,Object data,String error){runOnUiThread(new ResultDelivery(this, id, data, error));}

  public static void requireAllowedKey(MainActivity activity,String key){
    // Only these nine storage names may be used as keys for secure values.
    if(!"auth".equals(key)&&!"installation".equals(key)&&!"registration-device".equals(key)&&!"guest".equals(key)&&!"demo".equals(key)&&!"demo-member".equals(key)&&!"drive-auth".equals(key)&&!"native-auth".equals(key)&&!"pending".equals(key))throw new SecurityException("invalid_key");
  
}

  /**
   * Locks the same monitor as the synchronized saveSecureValue, so reads and writes never
   * interleave. The stored form is a 12-byte IV followed by the ciphertext and its 128-bit tag.
   * The key name is the AAD, so a value moved under another name fails to decrypt. Any failure
   * removes the entry and returns null.
   */
  public static String readSecureValue(MainActivity activity,String key){
    synchronized(activity){
    String encoded=activity.getSharedPreferences("secure",MODE_PRIVATE).getString(key,null);if(encoded==null)return null;
    try{byte[] data=Base64.decode(encoded, Base64.NO_WRAP);Cipher c=Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE,getSecretKey(),new GCMParameterSpec(128,java.util.Arrays.copyOf(data,12)));c.updateAAD(key.getBytes(StandardCharsets.UTF_8));return new String(c.doFinal(java.util.Arrays.copyOfRange(data,12,data.length)),StandardCharsets.UTF_8);}catch(Exception e){
      activity.getSharedPreferences("secure",MODE_PRIVATE).edit().remove(key).commit();return null;}
    }

  }

  /**
   * A null value removes the key. Values over 65536 characters are refused. The cipher makes a
   * fresh IV, which is prefixed to the output in the layout readSecureValue expects.
   */
  public final synchronized void saveSecureValue(String key,String value)throws IOException,java.security.InvalidAlgorithmParameterException,java.security.InvalidKeyException,java.security.KeyStoreException,java.security.NoSuchAlgorithmException,java.security.NoSuchProviderException,java.security.UnrecoverableKeyException,java.security.cert.CertificateException,javax.crypto.BadPaddingException,javax.crypto.IllegalBlockSizeException,javax.crypto.NoSuchPaddingException{
    SharedPreferences.Editor editor=getSharedPreferences("secure",MODE_PRIVATE).edit();
    if(value==null)editor.remove(key);
    else{if(value.length()>65536)throw new SecurityException("secure_value_limit");
    Cipher c=Cipher.getInstance("AES/GCM/NoPadding");c.init(Cipher.ENCRYPT_MODE,getSecretKey());c.updateAAD(key.getBytes(StandardCharsets.UTF_8));
    ByteArrayOutputStream bytes=new ByteArrayOutputStream();bytes.write(c.getIV());bytes.write(c.doFinal(value.getBytes(StandardCharsets.UTF_8)));editor.putString(key,Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));}
    if(!editor.commit())throw new IOException("secure_write_failed");

  }

  public static SecretKey getSecretKey()throws IOException,java.security.InvalidAlgorithmParameterException,java.security.KeyStoreException,java.security.NoSuchAlgorithmException,java.security.NoSuchProviderException,java.security.UnrecoverableKeyException,java.security.cert.CertificateException{
    java.security.KeyStore ks=java.security.KeyStore.getInstance("AndroidKeyStore");ks.load(null);String alias="mustamsakati-v1";
    // On first use an AES-GCM key without padding is generated inside the Android keystore under
    // the fixed alias. Later calls load that same key.
    if(!ks.containsAlias(alias)){javax.crypto.KeyGenerator g=javax.crypto.KeyGenerator.getInstance("AES","AndroidKeyStore");g.init(new android.security.keystore.KeyGenParameterSpec.Builder(alias,android.security.keystore.KeyProperties.PURPOSE_ENCRYPT|android.security.keystore.KeyProperties.PURPOSE_DECRYPT).setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE).build());g.generateKey();}
    return (SecretKey)ks.getKey(alias,null);

  }

  public final void linkAccount(JSONObject account){
    // native-auth is stored first and auth and pending are then cleared, so a failure partway can
    // leave the old entries in place. Any failure is rethrown as account_link_failed.
    try{saveSecureValue("native-auth",account.toString());saveSecureValue("auth",null);saveSecureValue("pending",null);}catch(Exception e){throw new IllegalStateException("account_link_failed",e);}
  
}

  public static String deviceHash(MainActivity a)throws java.security.NoSuchAlgorithmException{
    // The result is the 64-character lowercase hex SHA-256 of a fixed prefix plus ANDROID_ID. It
    // throws if no ID is available.
    String id=android.provider.Settings.Secure.getString(a.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);if(id==null||id.isEmpty())throw new SecurityException("device_identity_unavailable");
    byte[] digest=MessageDigest.getInstance("SHA-256").digest(("com.calrinor.mustamsakati:android:"+id).getBytes(StandardCharsets.UTF_8));StringBuilder out=new StringBuilder();
    // Masking with 255 gives negative bytes two hex digits, so -1 becomes "ff".
    for(byte x:digest)out.append(String.format(Locale.ROOT,"%02x",x&255));return out.toString();

  }

  public final JSONObject readAuthorizedLaunch(){
    try{Intent i=getIntent();
    // The launch must carry the exact action, come from a fixed caller package, and match this
    // app's signature. getCallingPackage is set only for launches that expect a result.
    if(!AUTH_ACTION.equals(i.getAction())||!"com.calrinor.suite".equals(getCallingPackage())||getPackageManager().checkSignatures(getCallingPackage(),getPackageName())!=android.content.pm.PackageManager.SIGNATURE_MATCH)return null;
    // The extra is removed from the intent so that it is used only once. Payloads over 1024
    // characters are ignored.
    String payload=i.getStringExtra("mrtech_authorization");i.removeExtra("mrtech_authorization");if(payload==null||payload.length()>1024)return null;JSONObject a=new JSONObject(payload);
    // expires_at is in milliseconds and must fall within the next 120 s, so now+60000 passes and
    // now+180000 is rejected. Any parse error also yields null.
    long expires=a.optLong("expires_at");if(!"mustamsakati-android".equals(a.optString("client_id"))||!a.optString("request_code").matches("[a-f0-9]{64}")||!a.optString("code_verifier").matches("[A-Za-z0-9_-]{43,128}")||expires<=System.currentTimeMillis()||expires>System.currentTimeMillis()+120000L)return null;return a;}catch(Exception e){return null;}

  }

  public static String validateExternalUrl(MainActivity a,String value)throws java.net.URISyntaxException{
    // Two exact contact URIs are returned as given. Everything else is parsed, and a parse failure
    // throws URISyntaxException.
    if("tel:+15555550100".equals(value)||"mailto:info@company.example".equals(value))return value;java.net.URI u=new java.net.URI(value);String h=u.getHost();
    // Strict https forms, with no port and no user info, are checked first: the authorize page
    // with a request hash, a single-text chat link of at most 4096 characters, and the browser
    // entry with a 64-hex fragment.
    if("https".equals(u.getScheme())&&u.getPort()==-1&&u.getUserInfo()==null){
      if(HOST.equals(h)&&"/BuildYourBusiness/native-authorize.php".equals(u.getPath())&&u.getFragment()==null&&u.getRawQuery()!=null&&u.getRawQuery().matches("request=[a-f0-9]{64}(?:&return=app-link-v1)?"))return u.toASCIIString();
      if("wa.me".equals(h)&&"/15555550100".equals(u.getPath())&&u.getFragment()==null&&u.getRawQuery()!=null&&u.getRawQuery().startsWith("text=")&&!u.getRawQuery().contains("&")&&value.length()<=4096)return u.toASCIIString();
      if("www.company.example".equals(h)&&"/BuildYourBusiness/browser-entry.php".equals(u.getPath())&&u.getQuery()==null&&u.getFragment()!=null&&u.getFragment().matches("[a-f0-9]{64}"))return u.toASCIIString();}
    if(!"https".equalsIgnoreCase(u.getScheme())||u.getRawUserInfo()!=null||u.getPort()!=-1||h==null||!java.util.Arrays.asList("company.example","www.company.example","instagram.com","www.instagram.com").contains(h.toLowerCase(Locale.ROOT)))throw new SecurityException("external_url_denied");return u.toASCIIString();

  }

}
