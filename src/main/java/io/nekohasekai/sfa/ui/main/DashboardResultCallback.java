package io.nekohasekai.sfa.ui.main;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.Fragment;

/**
 * Mode 0 passes the node selection result to a DashboardFragment; any other mode passes a settings
 * result to a SettingsFragment.
 */
public final class DashboardResultCallback implements ActivityResultCallback {
   // Selects which fragment receives the result.
   public final int mode;
   public final Fragment fragment;

   public DashboardResultCallback(Fragment fragment, int mode) {
      this.mode = mode;
      this.fragment = fragment;   }

   @Override
   public final void onActivityResult(Object value) {
      switch(this.mode) {
         case 0:
            DashboardFragment.onNodeSelectionResult((DashboardFragment)this.fragment, (ActivityResult)value);
            return;
         default:
            SettingsFragment.onBackgroundPermissionResult((SettingsFragment)this.fragment, (ActivityResult)value);
      }
   }
}
