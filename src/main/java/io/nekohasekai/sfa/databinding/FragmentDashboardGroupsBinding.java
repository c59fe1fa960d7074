/*
 * Binds the fragment_dashboard_groups layout: a CoordinatorLayout root with a RecyclerView named
 * container and a status TextView. The inflate overloads create the root detached, optionally
 * attach it, and hand it to bind. bind looks up container, then statusText, and builds the holder
 * only when both exist.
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

import io.nekohasekai.sfa.R;

import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

public final class FragmentDashboardGroupsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView container;

  @NonNull
  public final TextView statusText;

  private FragmentDashboardGroupsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView container, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.container = container;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardGroupsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns the layout root and not parent. When
    // attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_dashboard_groups, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardGroupsBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path. id then holds the
    // last ID tried; for example, a missing statusText leaves R.id.statusText there.
    missingId: {
      id = R.id.container;
      // Other layouts bind the same R.id.container to a different class. Here it must be a
      // RecyclerView, or the inferred-type assignment throws ClassCastException.
      RecyclerView container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      return new FragmentDashboardGroupsBinding((CoordinatorLayout) rootView, container,
          statusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
