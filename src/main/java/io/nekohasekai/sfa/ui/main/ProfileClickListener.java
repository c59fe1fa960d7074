/*
 * Click listener serving both profile rows and the update check. Modes 0 and 1 treat holder and
 * profile as a ConfigurationFragment.Holder and a Profile; any other mode reinterprets them as a
 * SettingsFragment and a MainActivity.
 */
package io.nekohasekai.sfa.ui.main;

import android.view.View;

import io.nekohasekai.sfa.database.Profile;
import io.nekohasekai.sfa.ui.MainActivity;

public final class ProfileClickListener implements View.OnClickListener {
   // Selects which handler onClick() dispatches to.
   public final int mode;
   public final Object holder;
   public final Object profile;

   public ProfileClickListener(int mode, Object holder, Object profile) {
      this.mode = mode;
      this.holder = holder;
      this.profile = profile;   }

   /**
    * The typed form fixes mode 1, which runs the more-options click for the profile's row.
    */
   public ProfileClickListener(Profile profile, ConfigurationFragment.Holder holder) {
      this.mode = 1;
      this.profile = profile;
      this.holder = holder;
   }

   @Override
   public final void onClick(View view) {
      switch(this.mode) {
         case 0:
            ConfigurationFragment.Holder.onProfileClick((Profile)this.profile, (ConfigurationFragment.Holder)this.holder, view);
            return;
         case 1:
            ConfigurationFragment.Holder.onProfileMoreClick((Profile)this.profile, (ConfigurationFragment.Holder)this.holder, view);
            return;
         // Here holder must be a SettingsFragment and profile a MainActivity, or the casts throw
         // ClassCastException.
         default:
            SettingsFragment.onCheckUpdateClick((SettingsFragment)this.holder, (MainActivity)this.profile, view);
      }
   }
}
