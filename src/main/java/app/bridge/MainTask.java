/*
 * Runs one of three UI actions on a target chosen by kind: it hands a pending suite launch to the
 * loaded web page, clears an activity's capture state, or dismisses an update checker's progress
 * dialog. The caller must pair each kind with a target of the matching type before the task runs.
 */
package app.bridge;

import android.app.Dialog;
import android.widget.Toast;

import app.update.UpdateChecker;

import com.calrinor.mustamsakati.MainActivity;

public final class MainTask implements Runnable {
    /**
     * The runtime type of target must match kind: a MainActivity for 0 and 1, and an UpdateChecker
     * for any other value. A mismatch throws ClassCastException inside run.
     */
    public final int kind; public final Object target;
    public MainTask(Object target, int kind) { this.kind = kind; this.target = target; }
    @Override public void run() {
        switch (kind) {
            case 0 -> {
                MainActivity activity = (MainActivity) target;
                // The page can only accept a suite launch once it has finished loading.
                if (!activity.ready || activity.webView == null) {
                    // Clearing the pending link discards this launch request rather than leaving
                    // it queued.
                    activity.pendingAccountLink = null;
                    Toast.makeText(activity, "أعد فتح التطبيق من Nova Hub بعد اكتمال التحميل. / Open again from Nova Hub after loading.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The script waits for the page to prepare to leave before it requests the launch.
                // Any rejection, including a missing lifecycle object, shows an in-page error
                // instead.
                activity.webView.evaluateJavascript("(async()=>{try{if(!window.MSKLifecycle)throw Error('loading');await MSKLifecycle.prepareLeave();await MSKBridge.request('acceptSuiteLaunch');}catch(e){window.MSKPro?.message('تعذر تبديل الحساب. احفظ عملك ثم أعد الفتح من Nova Hub. / Save your work and reopen from Nova Hub.',true);}})()", null);
            }
            case 1 -> ((MainActivity) target).clearCaptureState();
            default -> {
                Dialog d = ((UpdateChecker) target).progressDialog;
                if (d != null) d.dismiss();
            }
        }
    }
}
