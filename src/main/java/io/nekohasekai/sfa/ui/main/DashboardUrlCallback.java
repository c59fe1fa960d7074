/*
 * Receives a WebView JavaScript result, casts it to String, and passes it to
 * DashboardFragment.onJavascriptResult.
 */
package io.nekohasekai.sfa.ui.main;

import android.webkit.ValueCallback;

public final class DashboardUrlCallback implements ValueCallback {
   @Override
   public final void onReceiveValue(Object value) { DashboardFragment.onJavascriptResult((String)value); }
}
