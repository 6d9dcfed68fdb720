/*
 * Applies the page's light or dark theme to the window and must run on the UI thread. The same
 * color goes to the status bar, the navigation bar, the WebView and its parent. The light-bar
 * flags are set only in light mode, so system icons stay readable against the light background.
 */
package app.bridge;

import android.view.View;

import com.calrinor.mustamsakati.MainActivity;

public final class ThemeApplyTask implements Runnable {
    public final JsBridge bridge;
    public final boolean dark;

    public ThemeApplyTask(JsBridge bridge, boolean dark) {
        this.bridge = bridge;
        this.dark = dark;
    }

    @Override
    public void run() {
        MainActivity m = bridge.activity;
        int color = dark ? 0xff0c1424 : 0xfff1f4fa;
        m.getWindow().setStatusBarColor(color);
        m.getWindow().setNavigationBarColor(color);
        m.webView.setBackgroundColor(color);
        ((View) m.webView.getParent()).setBackgroundColor(color);
        m.getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        dark
                                ? 0
                                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
