package app.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JsPromptResult;

import com.calrinor.mustamsakati.MainActivity;

/** Dialog button handler: opens install settings, cancels a download, or cancels a JavaScript prompt. */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * Modes 0 and 1 expect an UpdateChecker target; any other mode expects a JsPromptResult. A
     * mismatched target fails the cast on click.
     */
    public final int mode;
    public final Object target;

    /**
     * Retains this listener's mode and target.
     * @param target update checker or prompt result
     * @param mode   which action to run
     */
    public DialogActionListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                /** Routes only this app to Android's own unknown-source approval page. */
                UpdateChecker checker = (UpdateChecker) target;
                MainActivity activity = checker.activity;
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception unavailable) {
                    checker.showMessage(checker.pick("Android settings are unavailable.", "تعذر فتح إعدادات Android."));
                }
                return;
            case 1:
                ((UpdateChecker) target).cancelled = true;
                return;
            default:
                ((JsPromptResult) target).cancel();
        }
    }
}
