/*
 * Adapts the platform back-invoked callback by calling the held activity's onBackPressed each time
 * it fires.
 */
package app.bridge;

import android.window.OnBackInvokedCallback;

import com.calrinor.mustamsakati.MainActivity;

public final class BackCallback implements OnBackInvokedCallback { public final MainActivity activity; public BackCallback(MainActivity value) { activity = value; } @Override public void onBackInvoked() { activity.onBackPressed(); } }
