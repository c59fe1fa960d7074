/*
 * Binds the view_configutation_item layout, a MaterialCardView root holding a button and two text
 * views, into typed fields. Both inflate overloads inflate the layout and pass the root to bind.
 * bind resolves the three children by id and creates the binding only if all exist. Otherwise it
 * throws a NullPointerException naming the first missing resource.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sfa.R;

import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

public final class ViewConfigutationItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final Button moreButton;

  @NonNull
  public final TextView profileLastUpdated;

  @NonNull
  public final TextView profileName;

  private ViewConfigutationItemBinding(@NonNull MaterialCardView rootView,
      @NonNull Button moreButton, @NonNull TextView profileLastUpdated,
      @NonNull TextView profileName) {
    this.rootView = rootView;
    this.moreButton = moreButton;
    this.profileLastUpdated = profileLastUpdated;
    this.profileName = profileName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewConfigutationItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewConfigutationItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params for the root without attaching it. The addView below attaches
    // it only when asked, and requires a non-null parent in that case.
    View root = inflater.inflate(R.layout.view_configutation_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewConfigutationItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The ids in this layout mix styles, moreButton in camelCase and profile_last_updated and
      // profile_name in snake_case, so each lookup must use the exact R.id constant.
      id = R.id.moreButton;
      Button moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.profile_last_updated;
      TextView profileLastUpdated = ViewBindings.findChildViewById(rootView, id);
      if (profileLastUpdated == null) {
        break missingId;
      }

      id = R.id.profile_name;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      // The cast assumes the layout root is a MaterialCardView; any other root throws a
      // ClassCastException here.
      return new ViewConfigutationItemBinding((MaterialCardView) rootView, moreButton,
          profileLastUpdated, profileName);
    }
    // For example, if profile_name is absent, the message carries a resource name ending in
    // id/profile_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
