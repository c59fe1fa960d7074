/*
 * Binds the fragment_log layout: a CoordinatorLayout root with a FloatingActionButton, a
 * RecyclerView named logView and a status TextView. The inflate overloads inflate detached, attach
 * on request and delegate to bind. bind resolves fab, logView and statusText in that order, then
 * returns the holder or throws for the first missing view.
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.nekohasekai.sfa.R;

import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

public final class FragmentLogBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final RecyclerView logView;

  @NonNull
  public final TextView statusText;

  private FragmentLogBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton fab, @NonNull RecyclerView logView,
      @NonNull TextView statusText) {
    this.rootView = rootView;
    this.fab = fab;
    this.logView = logView;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps root as the layout's own CoordinatorLayout. With attachToParent
    // true, parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.fragment_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogBinding bind(@NonNull View rootView) {
    // id always holds the ID of the lookup in progress. For example, if fab is found but logView
    // is not, the exception names R.id.logView.
    int id;
    missingId: {
      id = R.id.fab;
      // R.id.fab is bound as an ExtendedFloatingActionButton in the configuration binding but as a
      // plain FloatingActionButton here. The widget in each layout must match its binding, or the
      // assignment throws ClassCastException.
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.logView;
      RecyclerView logView = ViewBindings.findChildViewById(rootView, id);
      if (logView == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Runs only after all three lookups succeed. The root must be a CoordinatorLayout for the
      // cast to pass.
      return new FragmentLogBinding((CoordinatorLayout) rootView, fab, logView, statusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
