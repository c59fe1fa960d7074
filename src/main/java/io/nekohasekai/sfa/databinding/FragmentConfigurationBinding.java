/*
 * Binds the fragment_configuration layout, whose CoordinatorLayout root holds an
 * ExtendedFloatingActionButton, a RecyclerView and a status TextView. Callers reach bind either
 * through inflate, which inflates detached and optionally adds the root to a parent, or directly
 * with a root they already have. bind checks the three children in the order fab, profileList,
 * statusText. Only when all are present does it construct the holder; otherwise it throws for the
 * first one missing.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import io.nekohasekai.sfa.R;

import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

public final class FragmentConfigurationBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton fab;

  @NonNull
  public final RecyclerView profileList;

  @NonNull
  public final TextView statusText;

  private FragmentConfigurationBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ExtendedFloatingActionButton fab, @NonNull RecyclerView profileList,
      @NonNull TextView statusText) {
    this.rootView = rootView;
    this.fab = fab;
    this.profileList = profileList;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConfigurationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfigurationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so root is the CoordinatorLayout itself and
    // not parent. parent may be null only when attachToParent is false.
    View root = inflater.inflate(R.layout.fragment_configuration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConfigurationBinding bind(@NonNull View rootView) {
    // id tracks the lookup in progress. If fab and profileList resolve but statusText is absent,
    // the break leaves id equal to R.id.statusText, and that resource name appears in the
    // exception.
    int id;
    missingId: {
      id = R.id.fab;
      // The lookup's return type is inferred from the variable, so a view with this ID that is not
      // an ExtendedFloatingActionButton throws ClassCastException on assignment.
      ExtendedFloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.profileList;
      RecyclerView profileList = ViewBindings.findChildViewById(rootView, id);
      if (profileList == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The root must be a CoordinatorLayout or this
      // cast fails.
      return new FragmentConfigurationBinding((CoordinatorLayout) rootView, fab, profileList,
          statusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
