/*
 * Click listener shared by two fragments; mode decides both which handler runs and how the stored
 * Fragment is cast.
 */
package io.nekohasekai.sfa.ui.main;

import android.view.View;

import androidx.fragment.app.Fragment;

public final class ConfigurationClickListener implements View.OnClickListener {
   // Selects which fragment handler onClick() dispatches to.
   public final int mode;
   public final Fragment fragment;

   public ConfigurationClickListener(Fragment fragment, int mode) {
      this.mode = mode;
      this.fragment = fragment;   }

   @Override
   public final void onClick(View view) {
      switch(this.mode) {
         case 0:
            ConfigurationFragment.onAddProfileClick((ConfigurationFragment)this.fragment, view);
            break;
         // Any non-zero mode needs the fragment to be a MyFragment; otherwise the cast throws
         // ClassCastException.
         default:
            MyFragment.openCrispChat((MyFragment)this.fragment, view);
      }
   }
}
