package io.nekohasekai.sfa.ui;

import android.content.DialogInterface;

import go.Seq;

import io.nekohasekai.libbox.ImportRemoteProfile;
import io.nekohasekai.libbox.ProfileContent;

/**
 * One listener serves two import dialogs, and mode must match the runtime type of payload.
 */
public final class ProfileImportClickListener implements DialogInterface.OnClickListener {
   // Selects which import handler onClick() dispatches to.
   public final int mode;
   public final MainActivity activity;
   public final Seq.Proxy payload;

   public ProfileImportClickListener(MainActivity activity, Seq.Proxy payload, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.payload = payload;   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Mode 0 expects an ImportRemoteProfile; every other mode casts to ProfileContent, so a
      // mismatched pair throws ClassCastException only at click time.
      switch(this.mode) {
         case 0:
            MainActivity.onImportRemoteProfileClick(this.activity, (ImportRemoteProfile)this.payload, dialog, which);
            break;
         default:
            MainActivity.onImportProfileContentClick(this.activity, (ProfileContent)this.payload, dialog, which);
      }
   }
}
