/*
 * Routes a boolean permission-request result to one of three MainActivity handlers, chosen by the
 * mode fixed at construction.
 */
package io.nekohasekai.sfa.ui;

import androidx.activity.result.ActivityResultCallback;

public final class MainActivityResultCallback implements ActivityResultCallback {
   // Selects which permission result handler is called.
   public final int mode;
   public final MainActivity activity;

   public MainActivityResultCallback(MainActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;   }

   @Override
   public final void onActivityResult(Object value) {
      // The value is unboxed from Boolean, so a null or non-Boolean value throws here before any
      // handler runs.
      boolean result = (Boolean)value;
      switch(this.mode) {
         case 0:
            MainActivity.onNotificationPermissionResult(this.activity, result);
            return;
         case 1:
            MainActivity.onLocationPermissionResult(this.activity, result);
            return;
         // Any mode other than 0 or 1, for example 2, goes to the background location handler.
         default:
            MainActivity.onBackgroundLocationPermissionResult(this.activity, result);
      }
   }
}
