/*
 * Binds the view_dashboard_group layout, a LinearLayout root holding two image buttons, two text
 * views, a TextInputLayout and a RecyclerView, into typed fields. Callers inflate through either
 * inflate overload or pass an existing root to bind. bind resolves the six children by id in a
 * fixed order and builds the binding only when every one is present. The first absent id aborts
 * with a NullPointerException naming that resource.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sfa.R;

import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

public final class ViewDashboardGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton expandButton;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final TextInputLayout groupSelected;

  @NonNull
  public final TextView groupType;

  /**
   * A RecyclerView reference only; no adapter or layout manager is set here, so whatever uses this
   * binding must attach them.
   */
  @NonNull
  public final RecyclerView itemList;

  @NonNull
  public final ImageButton urlTestButton;

  private ViewDashboardGroupBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton expandButton, @NonNull TextView groupName,
      @NonNull TextInputLayout groupSelected, @NonNull TextView groupType,
      @NonNull RecyclerView itemList, @NonNull ImageButton urlTestButton) {
    this.rootView = rootView;
    this.expandButton = expandButton;
    this.groupName = groupName;
    this.groupSelected = groupSelected;
    this.groupType = groupType;
    this.itemList = itemList;
    this.urlTestButton = urlTestButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDashboardGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDashboardGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params without attaching the root. Attachment is left to the addView
    // below, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_dashboard_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDashboardGroupBinding bind(@NonNull View rootView) {
    // Keeps the id of the lookup in progress, so after a break it names the child that was not
    // found.
    int id;
    missingId: {
      // Lookups run as expandButton, groupName, group_selected, groupType, itemList,
      // urlTestButton. If groupType and urlTestButton were both absent, only groupType would be
      // reported.
      id = R.id.expandButton;
      ImageButton expandButton = ViewBindings.findChildViewById(rootView, id);
      if (expandButton == null) {
        break missingId;
      }

      id = R.id.groupName;
      TextView groupName = ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      // group_selected is the one snake_case id among camelCase ones, so a layout rename must
      // match this exact R.id constant.
      id = R.id.group_selected;
      TextInputLayout groupSelected = ViewBindings.findChildViewById(rootView, id);
      if (groupSelected == null) {
        break missingId;
      }

      id = R.id.groupType;
      TextView groupType = ViewBindings.findChildViewById(rootView, id);
      if (groupType == null) {
        break missingId;
      }

      id = R.id.itemList;
      RecyclerView itemList = ViewBindings.findChildViewById(rootView, id);
      if (itemList == null) {
        break missingId;
      }

      id = R.id.urlTestButton;
      ImageButton urlTestButton = ViewBindings.findChildViewById(rootView, id);
      if (urlTestButton == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; otherwise a ClassCastException is
      // thrown instead of the missing-view error.
      return new ViewDashboardGroupBinding((LinearLayout) rootView, expandButton, groupName,
          groupSelected, groupType, itemList, urlTestButton);
    }
    // getResourceName maps the failed numeric id to its full resource name so the exception
    // message points at the exact view missing from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
