/*
 * Popup menu listener that keeps the profile, its holder and the anchor view, and returns the
 * holder's onProfileMenuItemClick result as the flag saying whether the item click was handled.
 */
package io.nekohasekai.sfa.ui.main;

import android.view.MenuItem;
import android.view.View;

import io.nekohasekai.sfa.database.Profile;

import androidx.appcompat.widget.PopupMenu;

public final class ProfileMenuItemListener implements PopupMenu.OnMenuItemClickListener {
   public final ConfigurationFragment.Holder holder;
   public final Profile profile;
   public final View view;

   public ProfileMenuItemListener(Profile profile, ConfigurationFragment.Holder holder, View view) { this.holder = holder;this.profile = profile;this.view = view; }

   @Override
   public final boolean onMenuItemClick(MenuItem item) { return ConfigurationFragment.Holder.onProfileMenuItemClick(this.holder, this.profile, this.view, item); }
}
