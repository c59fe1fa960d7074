/*
 * Click listener for the add-profile dialog that forwards the clicked view to one of three
 * AddProfileDialog handlers, chosen by mode.
 */
package io.nekohasekai.sfa.ui.main;

import android.view.View;

public final class AddProfileClickListener implements View.OnClickListener {
   // Selects which dialog handler onClick() dispatches to.
   public final int mode;
   public final ConfigurationFragment.AddProfileDialog dialog;

   public AddProfileClickListener(ConfigurationFragment.AddProfileDialog dialog, int mode) {
      this.mode = mode;
      this.dialog = dialog;   }

   @Override
   public final void onClick(View view) {
      switch(this.mode) {
         case 0:
            ConfigurationFragment.AddProfileDialog.onImportFromFileClick(this.dialog, view);
            return;
         case 1:
            ConfigurationFragment.AddProfileDialog.onScanQrCodeClick(this.dialog, view);
            return;
         // Any mode other than 0 or 1, for example 2, takes the manual-creation path.
         default:
            ConfigurationFragment.AddProfileDialog.onCreateManuallyClick(this.dialog, view);
      }
   }
}
