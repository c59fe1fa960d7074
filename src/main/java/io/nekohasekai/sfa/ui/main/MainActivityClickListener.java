/*
 * Click listener that forwards the activity and the clicked view to a handler in LogFragment or
 * SettingsFragment, chosen by mode.
 */
package io.nekohasekai.sfa.ui.main;

import android.view.View;

import io.nekohasekai.sfa.ui.MainActivity;

public final class MainActivityClickListener implements View.OnClickListener {
   public final MainActivity activity;
   // Selects which handler onClick() dispatches to.
   public final int mode;

   public MainActivityClickListener(MainActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;   }

   @Override
   public final void onClick(View view) {
      switch(this.mode) {
         case 0:
            LogFragment.onLogButtonClick(this.activity, view);
            return;
         case 1:
            SettingsFragment.onDontKillMyAppClick(this.activity, view);
            return;
         case 2:
            SettingsFragment.onPrivacyPolicyClick(this.activity, view);
            return;
         // Modes other than 0, 1 and 2, for example 3, run the sponsor handler.
         default:
            SettingsFragment.onSponsorClick(this.activity, view);
      }
   }
}
