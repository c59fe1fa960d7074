/*
 * Dialog click listener that forwards the dialog and the clicked button index to one of four
 * MainActivity handlers, chosen by mode.
 */
package io.nekohasekai.sfa.ui;

import android.content.DialogInterface;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
   // Selects which dialog handler onClick() dispatches to.
   public final int mode;
   public final MainActivity activity;

   public MainDialogClickListener(MainActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.mode) {
         case 0:
            MainActivity.onNotificationPermissionDialogClick(this.activity, dialog, which);
            break;
         case 1:
            MainActivity.onLocationPermissionDialogClick(this.activity, dialog, which);
            break;
         case 2:
            MainActivity.onBackgroundLocationPermissionDialogClick(this.activity, dialog, which);
            break;
         // Modes other than 0, 1 and 2, for example 3, go to the service alert handler.
         default:
            MainActivity.onServiceAlertDialogClick(this.activity, dialog, which);
      }
   }
}
